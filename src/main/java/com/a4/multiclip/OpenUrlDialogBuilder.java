/*
 * Builds an AlertDialog that asks for a URL, using an inflated layout that holds a prompt text
 * view and a url edit field. The constructor inflates the view at once, and the setters fill it
 * and pick the UrlHandler. build or buildDialogBulder then wraps it in a dialog whose OK button
 * passes the field text to that handler.
 */
package com.a4.multiclip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.R;

/**
 * Dialog builder for open URL.
 *
 */
public class OpenUrlDialogBuilder {

    private Context context;
    private View contentView;
    private UrlHandler urlHandler;
    private EditText textField;
    private TextView promptView;

    public OpenUrlDialogBuilder(LayoutInflater inflater) {
        setup(inflater, R.layout.open_url);
    }

    public OpenUrlDialogBuilder(LayoutInflater inflater, int layoutResId) {
        setup(inflater, layoutResId);
    }

    private void setup(LayoutInflater inflater, int layoutResId) {
        context = inflater.getContext();
        // Inflated with no parent, so the view is attached only when the dialog sets it as its
        // content. Any custom layout must still contain views with ids prompt and url.
        contentView = inflater.inflate(layoutResId, null, false);
        promptView = (TextView) contentView.findViewById(R.id.prompt);
        textField = (EditText) contentView.findViewById(R.id.url);
    }

    public OpenUrlDialogBuilder setPrompt(int resid) {
        promptView.setText(resid);
        return this;
    }

    public OpenUrlDialogBuilder setInitialUrl(CharSequence url) {
        textField.setText(url);
        // A null url clears the field and skips moving the cursor.
        if (url != null) {
            // カーソルを末尾に移動する
            textField.setSelection(url.length());
        }
        return this;
    }

    public OpenUrlDialogBuilder setUrlHandler(UrlHandler urlhandler) {
        // The OK listener reads this field at click time, so setting it after build still takes
        // effect.
        this.urlHandler = urlhandler;
        return this;
    }

    /**
     * Unlike a dialog from buildDialogBulder alone, this one is also cancelled by a touch outside
     * it.
     */
    public AlertDialog build() {
        AlertDialog dialog = buildDialogBulder().create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    public AlertDialog.Builder buildDialogBulder() {
        // Each call makes a new builder around the same content view; a view can have only one
        // parent, so turn it into one dialog only.
        return new AlertDialog.Builder(context)
        .setPositiveButton(context.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is passed exactly as typed, without trimming or checks; any validation
                // is up to the handler.
                String url = textField.getText().toString();
                urlHandler.handleUrl(url);
            }
        })
        .setNegativeButton(context.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing.
            }
        })
        .setTitle(R.string.clipbox__url_dialog_title)
        .setView(contentView)
        .setCancelable(true);
    }


    public static interface UrlHandler {
        void handleUrl(String url);
    }
}
