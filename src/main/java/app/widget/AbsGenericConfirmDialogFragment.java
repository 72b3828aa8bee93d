/*
 * Builds a two-button alert dialog from its fragment arguments and turns a button click into a
 * single integer sent to the subclass. A caller packs the texts and an optional callerInfo bundle
 * with newBundleForFragmentArguments, then sets that bundle as the fragment's arguments before
 * showing it. Because everything lives in the arguments, the dialog can be rebuilt after the
 * fragment is recreated. The subclass reads callerInfo back to learn which action was confirmed.
 */
package app.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A confirm / cancel dialog whose texts and caller info come from the arguments built by
 * newBundleForFragmentArguments. onFinish gets 1 for confirm and 0 for cancel.
 */
public abstract class AbsGenericConfirmDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_CONFIRM_TITLE = "confirmTitle";
    private static final String ARG_CANCEL_TITLE = "cancelTitle";
    private static final String ARG_CALLER_INFO = "callerInfo";

    /**
     * callerInfo may be null, and getCallerInfo then returns null as well.
     */
    public static Bundle newBundleForFragmentArguments(CharSequence title, CharSequence message,
            CharSequence confirmTitle, CharSequence cancelTitle, Bundle callerInfo) {
        Bundle args = new Bundle();
        args.putCharSequence(ARG_TITLE, title);
        args.putCharSequence(ARG_MESSAGE, message);
        args.putCharSequence(ARG_CONFIRM_TITLE, confirmTitle);
        args.putCharSequence(ARG_CANCEL_TITLE, cancelTitle);
        args.putBundle(ARG_CALLER_INFO, callerInfo);
        return args;
    }

    protected Bundle getCallerInfo() {
        return getArguments().getBundle(ARG_CALLER_INFO);
    }

    protected abstract void onFinish(int buttonType);

    /**
     * Both buttons share this one listener, so the button is told apart by the which value alone.
     */
    private DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // BUTTON_POSITIVE (-1) gives 1 and BUTTON_NEGATIVE (-2) gives 0. Dismissing the dialog
            // without a button, for example with back, goes through no click listener, so onFinish
            // is not called.
            onFinish(which == DialogInterface.BUTTON_POSITIVE ? 1 : 0);
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getCharSequence(ARG_TITLE))
                .setMessage(args.getCharSequence(ARG_MESSAGE))
                .setPositiveButton(args.getCharSequence(ARG_CONFIRM_TITLE), clickListener)
                .setNegativeButton(args.getCharSequence(ARG_CANCEL_TITLE), clickListener)
                .create();
    }
}
