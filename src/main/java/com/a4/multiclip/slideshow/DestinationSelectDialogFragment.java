/*
 * Dialog that lets the user pick a destination list from a cursor supplied by a delegate,
 * optionally offering an entry to create a new list. The choice goes to the delegate as a row _id,
 * or as CANCELLED or CREATE, together with the caller info Bundle kept in the arguments. The
 * delegate is looked up from the target fragment first, then the activity.
 */
package com.a4.multiclip.slideshow;

import android.database.Cursor;
import android.os.Bundle;

import app.R;
import app.widget.AbsGenericSelectDialogFragment;

public class DestinationSelectDialogFragment extends AbsGenericSelectDialogFragment {
	public interface Delegate {
		void onSelect(DestinationSelectDialogFragment fragment, long id,
				Bundle callerInfo);

		Cursor openCursor(DestinationSelectDialogFragment fragment,
				Bundle callerInfo);
	}

	public interface DelegateProvider {
		Delegate getDelegate(DestinationSelectDialogFragment fragment);
	}

	/**
	 * Negative values passed to onSelect in place of a row id.
	 */
	public static final long CANCELLED = -1;
	public static final long CREATE = -2;

	public static final String ARG_CREATE_ALLOWED = "createAllowed";
	public static final String ARG_CALLER_INFO = "callerInfo";

	public static DestinationSelectDialogFragment newInstance(
			boolean createAllowed, Bundle callerInfo) {
		final Bundle args = new Bundle();
		args.putBoolean(ARG_CREATE_ALLOWED, createAllowed);
		args.putBundle(ARG_CALLER_INFO, callerInfo);

		DestinationSelectDialogFragment f = new DestinationSelectDialogFragment();
		f.setArguments(args);
		return f;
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

	protected Delegate getDelegate() {
		return getDelegateProvider().getDelegate(this);
	}

	private Bundle getCallerInfo() {
		return getArguments().getBundle(ARG_CALLER_INFO);
	}

	/**
	 * which is either a sentinel or a cursor position; a position is turned into that row's _id,
	 * so which 2 reads _id from the third row.
	 */
	protected void onSelectItem(final int which) {
		if (which == CANCELLED) {
			getDelegate().onSelect(this, CANCELLED, getCallerInfo());
		} else if (which == CREATE) {
			getDelegate().onSelect(this, CREATE, getCallerInfo());
		} else {
			final Cursor cursor = getCursor();
			cursor.moveToPosition(which);
			long id = cursor.getLong(cursor
					.getColumnIndex("_id"));
			getDelegate().onSelect(this, id, getCallerInfo());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(true);
	}

	/**
	 * Defaults to false when the argument is absent, and then getCreateButtonTitle returns null.
	 */
	protected boolean isCreateAllowed() {
		return getArguments().getBoolean(ARG_CREATE_ALLOWED, false);
	}

	@Override
	protected Cursor openCursor() {
		return getDelegate().openCursor(this, getCallerInfo());
	}

	@Override
	protected String getCursorLabelColumn() {
		return "name";
	}

	@Override
	protected CharSequence getCancelButtonTitle() {
		return getString(R.string.slideshow__cancel);
	}

	@Override
	protected CharSequence getCreateButtonTitle() {
		return (isCreateAllowed() ? getString(R.string.slideshow__new_list)
				: null);
	}

	@Override
	protected CharSequence getDialogTitle() {
		return getString(R.string.slideshow__select_list);
	}
}
