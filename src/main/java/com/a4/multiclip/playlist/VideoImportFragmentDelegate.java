/*
 * Shows the dialog ad for a tapped video, titling its secondary button as add-to-playlist and
 * passing the button callback through to the activity.
 */
package com.a4.multiclip.playlist;

import app.R;

import com.a4.multiclip.BaseFragmentActivity;
import com.a4.multiclip.dialogad.DialogAdFragmentButtonCallback;
import com.a4.multiclip.dialogad.DialogAdFragmentDialogSpec;

public class VideoImportFragmentDelegate implements VideoImportFragment.Delegate {
    private BaseFragmentActivity activity;
    public VideoImportFragmentDelegate(BaseFragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void showDialogAd(DialogAdFragmentButtonCallback callback) {
        CharSequence secondaryButtonTitle = activity.getText(R.string.playlist__add_to_playlist);
        DialogAdFragmentDialogSpec dialogSpec = new DialogAdFragmentDialogSpec(activity, secondaryButtonTitle);
        activity.showDialogAd(dialogSpec, callback);
    }
}
