/*
 * Lets a subclass supply a content view and a DialogBuilder, and puts the two together when the
 * fragment asks for its dialog.
 */
package com.common.android.app;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A DialogFragment whose dialog is made by the subclass's DialogBuilder around the view that the
 * subclass creates.
 */
public abstract class CustomDialogFragment extends DialogFragment {

    public interface DialogBuilder {
        Dialog createCustomDialog(View view);
    }

    protected abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    protected abstract DialogBuilder getDialogBuilder();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // There is no parent view yet, so null is passed as the container.
        View view = createView(LayoutInflater.from(getActivity()), null, savedInstanceState);
        // The builder is fetched on every call, so a subclass can return a different one each
        // time.
        return getDialogBuilder().createCustomDialog(view);
    }
}
