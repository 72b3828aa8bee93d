/*
 * Asks for a list name in a dialog and hands the result back through a Delegate. The static
 * factories store three arguments: the create-or-rename flag, the old name and an opaque caller
 * bundle. onCreateDialog chooses the layout, title and button text from that flag. Each button
 * calls the delegate, passing the typed name or null on cancel. The delegate comes from the target
 * fragment if it is a DelegateProvider, otherwise from the hosting activity.
 */
package com.a4.multiclip.slideshow;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import app.R;

public class NameDialogFragment extends DialogFragment {

    public static final String ARG_IS_UPDATE = "isUpdate";
    public static final String ARG_CURRENT_NAME = "currentName";
    public static final String ARG_CALLER_INFO = "callerInfo";
    private EditText listNameField;


    public static NameDialogFragment newInstance(Bundle callerInfo) {
        return newInstance(false, null, callerInfo);
    }

    public static NameDialogFragment newInstance(String oldName, Bundle callerInfo) {
        return newInstance(true, oldName, callerInfo);
    }

    /**
     * Everything goes into the arguments bundle so it survives fragment recreation; oldName is
     * null when creating a new list.
     */
    private static NameDialogFragment newInstance(boolean isUpdate, String oldName, Bundle callerInfo) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_UPDATE, isUpdate);
        args.putString(ARG_CURRENT_NAME, oldName);
        args.putBundle(ARG_CALLER_INFO, callerInfo);

        NameDialogFragment dialog = new NameDialogFragment();
        dialog.setArguments(args);
        return dialog;
    }

    protected DelegateProvider getDelegateProvider() {
        // The target fragment takes priority over the activity; the result is null when neither
        // implements DelegateProvider.
        if (getTargetFragment() instanceof DelegateProvider) {
            return (DelegateProvider) getTargetFragment();
        } else if (getActivity() instanceof DelegateProvider) {
            return (DelegateProvider) getActivity();
        } else {
            return null;
        }
    }

    protected Bundle getCallerInfo() {
        return getArguments().getBundle(ARG_CALLER_INFO);
    }

    protected Delegate getDelegate() {
        // Assumes getDelegateProvider found a provider; the caller bundle and this dialog are what
        // the delegate later receives.
        return getDelegateProvider().getDelegate(this);
    }

    private CharSequence getCurrentName() {
        return getArguments().getString(ARG_CURRENT_NAME);
    }

    private boolean isUpdate() {
        return getArguments().getBoolean(ARG_IS_UPDATE, false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Build layout
        int layoutId;
        int positiveButtonTitleId;
        int titleId;

        if (isUpdate()) {
            layoutId = R.layout.playlist__dialog_playlist_rename;
            positiveButtonTitleId = R.string.slideshow__rename;
            titleId = R.string.slideshow__enter_list_name;
        } else {
            layoutId = R.layout.playlist__dialog_playlist_create;
            positiveButtonTitleId = R.string.slideshow__create ;
            titleId = R.string.slideshow__new_list;
        }

        // The root is null because the AlertDialog supplies the parent through setView.
        View view = getActivity().getLayoutInflater().inflate(layoutId, null, false);

        listNameField = (EditText) view.findViewById(R.id.playlist_name);
        listNameField.setHint(R.string.slideshow__enter_list_name);

        // Only a rename pre-fills the field with the old name; create starts empty and shows the
        // hint.
        if (isUpdate()) {
            listNameField.setText(getCurrentName());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(titleId)
                .setPositiveButton(positiveButtonTitleId, createButtonClickListener)
                .setNegativeButton(R.string.slideshow__cancel, cancelButtonClickListener)
                .setView(view)
                .setCancelable(true);

        return  builder.create();
    }

    private DialogInterface.OnClickListener cancelButtonClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // Call back the caller
            getDelegate().onReceiveName(NameDialogFragment.this, null, getCallerInfo());
        }
    };

    private DialogInterface.OnClickListener createButtonClickListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {

            String name = listNameField.getText().toString();

            // An empty name sets an error on the field and skips the callback, so the delegate
            // never receives an empty string.
            if (TextUtils.isEmpty(name)) {
                listNameField.setError(getString(R.string.slideshow__enter_list_name));
            } else {
                // Call back the caller
                getDelegate().onReceiveName(NameDialogFragment.this, name, getCallerInfo());
            }
        }
    };

    /**
     * Receives the entered name, or null on cancel, together with the bundle given to the factory,
     * so one delegate can tell several callers apart.
     */
    public interface Delegate {
        public void onReceiveName(NameDialogFragment dialog, String name, Bundle callerInfo);
    }

    public interface DelegateProvider {
        public Delegate getDelegate(NameDialogFragment dialog);
    }

}
