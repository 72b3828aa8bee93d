/*
 * Describes a dialog ad for DialogAdFragment: the app name as the title, fixed content and button
 * layouts, and a list of button titles. The shorter constructors always put the play label first,
 * optionally followed by one secondary title.
 */
package com.a4.multiclip.dialogad;

import android.content.Context;

import app.R;

import com.common.android.app.ex.dialogad.DialogAdFragment;

public class DialogAdFragmentDialogSpec implements DialogAdFragment.DialogSpec {
    private Context context;
    private CharSequence[] buttonTitles;

    public DialogAdFragmentDialogSpec(Context context) {
        this(context, new CharSequence[]{context.getString(R.string.playlist__play)});
    }

    public DialogAdFragmentDialogSpec(Context context, CharSequence secondaryButtonTitle) {
        this(context, new CharSequence[]{
                context.getString(R.string.playlist__play),
                secondaryButtonTitle
        });
    }

    /**
     * The array is kept by reference, so later changes to it show up here; a null array makes
     * getNumberOfButtons throw.
     */
    public DialogAdFragmentDialogSpec(Context context, CharSequence[] buttonTitles) {
        this.context = context;
        this.buttonTitles = buttonTitles;
    }

    protected Context getContext() {
        return context;
    }

    @Override
    public int getNumberOfButtons() {
        return buttonTitles.length;
    }

    @Override
    public CharSequence getDialogTitle() {
        return context.getString(R.string.app_name);
    }

    @Override
    public int getDialogLayoutId() {
        return R.layout.dialog_ad__content_default;
    }

    @Override
    public CharSequence getButtonTitle(int buttonIndex) {
        // An index out of range, such as -1, or 2 when there are two titles, returns null instead
        // of throwing.
        return (buttonIndex >= 0 && buttonIndex < buttonTitles.length)
                ? buttonTitles[buttonIndex]
                : null;
    }

    @Override
    public int getActionButtonsLayoutId() {
        return R.layout.dialog_ad__action_buttons;
    }
}
