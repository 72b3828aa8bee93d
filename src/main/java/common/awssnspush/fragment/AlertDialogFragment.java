/*
 * Builds an alert for a push message from values that newInstance packs into the fragment
 * arguments, so the dialog can be rebuilt from them alone after the fragment is recreated. OK
 * reads the stored click intent only when pressed and starts it if present. Cancel has no click
 * listener, so pressing it only closes the dialog. After any close, onDismiss calls back into the
 * host activity when that activity implements OnDialogFinishedListener.
 */
package common.awssnspush.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.common.android.app.ResUtil;

/**
 * Shows a push message. OK starts the message's click intent, if any; the block button is shown on
 * request. Any way the dialog closes tells the host activity
 * through {@link OnDialogFinishedListener}.
 */
public class AlertDialogFragment extends DialogFragment {

    public interface OnDialogFinishedListener {
        void onDialogFinished();
    }

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_MESSAGE_ID = "messageId";
    private static final String ARG_SHOW_BLOCK_BUTTON = "showBlockButton";
    private static final String ARG_ONCLICK_INTENT = "onClickIntent";

    /**
     * Every value goes into the arguments bundle rather than into fields, because a recreated
     * fragment keeps its arguments. onClickIntent may be null and is then stored as null.
     */
    public static AlertDialogFragment newInstance(String title, String message, String messageId, boolean showBlockButton, Intent onClickIntent) {
        AlertDialogFragment f = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_MESSAGE_ID, messageId);
        args.putBoolean(ARG_SHOW_BLOCK_BUTTON, showBlockButton);
        args.putParcelable(ARG_ONCLICK_INTENT, onClickIntent);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final Context context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getString(ARG_MESSAGE))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Read at click time. A null intent, which GcmMessageListenerService
                        // passes for a message without a link, makes OK a plain close.
                        Intent intent = args.getParcelable(ARG_ONCLICK_INTENT);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                });
        // getBoolean returns false for a missing key, so the neutral button appears only when
        // newInstance was given true.
        if (args.getBoolean(ARG_SHOW_BLOCK_BUTTON)) {
            builder.setNeutralButton(ResUtil.getString(context, "push__block", "Block"), null);
        }
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Back presses and outside taps also end in onDismiss, so the callback fires for every way
        // the dialog closes. getActivity() is null after detach, instanceof then fails, and
        // nothing is called.
        super.onDismiss(dialog);
        if (getActivity() instanceof OnDialogFinishedListener) {
            ((OnDialogFinishedListener) getActivity()).onDialogFinished();
        }
    }
}
