/*
 * Shows a push message as a dialog hosted by a bare activity. createIntent packs the title, body,
 * message id, block-button flag and optional click intent into extras. onCreate reads them back
 * under the same keys and hands them to AlertDialogFragment. The activity closes itself when the
 * fragment reports back through onDialogFinished.
 */
package common.awssnspush.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import common.awssnspush.fragment.AlertDialogFragment;
import common.awssnspush.util.Logger;

public class PushDialogActivity extends FragmentActivity implements AlertDialogFragment.OnDialogFinishedListener {

    public static final String EXTRA_KEY_TITLE = "title";
    public static final String EXTRA_KEY_BODY = "body";
    public static final String EXTRA_MESSAGE_ID = "message_id";
    public static final String EXTRA_SHOW_BLOCK_BUTTON = "show_block_button";
    public static final String EXTRA_KEY_ONCLICK_INTENT = "onClickIntent";

    public static Intent createIntent(Context context, String title, String message, String messageId, boolean showBlockButton, Intent onClickIntent) {
        Intent intent = new Intent(context, PushDialogActivity.class);
        // NEW_TASK lets the intent be started from a non-activity context such as a service or
        // receiver. Combined with MULTIPLE_TASK, a launch can open a separate task instead of
        // reusing an existing one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.putExtra(EXTRA_KEY_TITLE, title);
        intent.putExtra(EXTRA_KEY_BODY, message);
        intent.putExtra(EXTRA_MESSAGE_ID, messageId);
        intent.putExtra(EXTRA_SHOW_BLOCK_BUTTON, showBlockButton);
        // The click intent is optional; when it is absent, getParcelable in onCreate returns null
        // for it.
        if (onClickIntent != null) {
            intent.putExtra(EXTRA_KEY_ONCLICK_INTENT, onClickIntent);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expects the extras set by createIntent. The block-button flag falls back to false if it
        // is missing.
        final Bundle bundle = getIntent().getExtras();

        String title = bundle.getString(EXTRA_KEY_TITLE);
        String message = bundle.getString(EXTRA_KEY_BODY);
        String messageId = bundle.getString(EXTRA_MESSAGE_ID);
        boolean showBlockButton = bundle.getBoolean(EXTRA_SHOW_BLOCK_BUTTON, false);
        Intent onClickIntent = bundle.getParcelable(EXTRA_KEY_ONCLICK_INTENT);
        AlertDialogFragment f = AlertDialogFragment.newInstance(title, message, messageId, showBlockButton, onClickIntent);
        Logger.d("f=%s", f);
        f.show(getSupportFragmentManager(), "dialog");
    }

    @Override
    public void onDialogFinished() {
        // Ends the host activity once the dialog is done, so no empty screen is left behind.
        finish();
    }


}
