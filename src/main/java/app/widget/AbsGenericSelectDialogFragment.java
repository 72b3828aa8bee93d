/*
 * Shows the rows of a subclass-supplied cursor as a dialog list and reports every choice through a
 * single onSelectItem call. The fragment owns the cursor: each onCreateDialog closes the previous
 * one and opens a new one, and onDestroy closes the last. Subclasses read the chosen row through
 * getCursor.
 */
package app.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A list dialog over a cursor's label column, with a cancel and an optional create button. Every
 * choice reaches onSelectItem: a row as its position, cancel as DialogInterface.BUTTON_POSITIVE
 * (-1), create as DialogInterface.BUTTON_NEGATIVE (-2).
 */
public abstract class AbsGenericSelectDialogFragment extends DialogFragment {

    /**
     * Null until the first onCreateDialog, and stays open while the dialog may still show it.
     */
    private Cursor cursor;

    /**
     * The cursor must hold an _id column.
     */
    protected abstract Cursor openCursor();

    protected abstract String getCursorLabelColumn();

    protected abstract CharSequence getCancelButtonTitle();

    /**
     * Null shows no create button.
     */
    protected abstract CharSequence getCreateButtonTitle();

    protected abstract CharSequence getDialogTitle();

    protected abstract void onSelectItem(int which);

    /**
     * The cursor the list shows, open until the fragment is destroyed.
     */
    protected Cursor getCursor() {
        return cursor;
    }

    private DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // List rows arrive as positions 0 and up, while the buttons arrive as negative
            // constants, so the two ranges never collide.
            onSelectItem(which);
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog can be created again on the same fragment, so the old cursor is closed first
        // to keep only one open.
        if (cursor != null) {
            cursor.close();
        }
        // The list is backed by a CursorAdapter, which needs the _id column the abstract method
        // asks for.
        cursor = openCursor();
        // A button whose title is empty is not shown.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getDialogTitle())
                .setCursor(cursor, clickListener, getCursorLabelColumn())
                .setPositiveButton(getCancelButtonTitle(), clickListener)
                .setNegativeButton(getCreateButtonTitle(), clickListener)
                .create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a fragment destroyed before any dialog was created.
        if (cursor != null) {
            cursor.close();
        }
    }
}
