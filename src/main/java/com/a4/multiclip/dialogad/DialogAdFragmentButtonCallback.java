/*
 * Callback that receives the index of a clicked dialog-ad button.
 */
package com.a4.multiclip.dialogad;

public interface DialogAdFragmentButtonCallback {
    public void onButtonClick(int buttonIndex);
}
