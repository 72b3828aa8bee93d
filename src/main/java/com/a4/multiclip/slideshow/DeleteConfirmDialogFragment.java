/*
 * Confirmation dialog for deleting, with fixed title and button labels and a message supplied by
 * the caller. The caller's info Bundle travels in the fragment arguments and is handed back on
 * confirmation to a delegate found through the target fragment or, failing that, the activity.
 */
package com.a4.multiclip.slideshow;

import android.content.Context;
import android.os.Bundle;

import app.R;
import app.widget.AbsGenericConfirmDialogFragment;

public class DeleteConfirmDialogFragment extends AbsGenericConfirmDialogFragment {
    public interface Delegate {
	void onDeleteConfirmed(DeleteConfirmDialogFragment fragment,
		Bundle callerInfo);
    }

    public interface DelegateProvider {
	Delegate getDelegate(DeleteConfirmDialogFragment fragment);
    }

    /**
     * The target fragment is checked before the activity; returns null when neither implements
     * DelegateProvider.
     */
    protected DelegateProvider getDelegateProvider() {
	return (getTargetFragment() instanceof DelegateProvider) ? (DelegateProvider) getTargetFragment()
		: ((getActivity() instanceof DelegateProvider) ? (DelegateProvider) getActivity()
			: null);
    }

    /**
     * Looked up on each call, so it follows the current target fragment and activity.
     */
    protected Delegate getDelegate() {
	return getDelegateProvider().getDelegate(this);
    }

    /**
     * Resolves the message resource to text and delegates to the CharSequence overload.
     */
    public static DeleteConfirmDialogFragment newInstance(Context ctx,
	    int messageResourceId, Bundle callerInfo) {
	CharSequence message = ctx.getText(messageResourceId);
	return newInstance(ctx, message, callerInfo);
    }

    public static DeleteConfirmDialogFragment newInstance(Context ctx,
	    CharSequence message, Bundle callerInfo) {
	final CharSequence title = ctx
		.getText(R.string.slideshow__delete_confirm_dialog_title);
	final CharSequence confirmTitle = ctx
		.getText(R.string.slideshow__delete_confirm_button_title);
	final CharSequence cancelTitle = ctx
		.getText(R.string.playlist__cancel);
	final Bundle args = newBundleForFragmentArguments(title, message,
		confirmTitle, cancelTitle, callerInfo);

	DeleteConfirmDialogFragment f = new DeleteConfirmDialogFragment();
	f.setArguments(args);
	return f;
    }

    @Override
    protected void onFinish(int buttonType) {
	switch (buttonType) {
	// Only button type 1 reaches the delegate; any other button type does nothing here.
	case 1:
	    getDelegate().onDeleteConfirmed(this, getCallerInfo());
	    break;

	}
    }
}
