/*
 * Inflates a layout resource into the frame itself and forwards every Checkable call to one child
 * found by id. This lets the whole frame act as a checkable row. Subclasses pass in the layout and
 * child ids, and can reach the inflated views through the protected getters.
 */
package com.common.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;

public abstract class AbsCheckableFrameLayout extends FrameLayout implements Checkable {
	
	private Checkable checkable;
	private View view;

	public AbsCheckableFrameLayout(Context context, int layout, int checkable) {
		super(context);
		init(context, layout, checkable);
	}

	public AbsCheckableFrameLayout(Context context, int layout, int checkable, AttributeSet attrs) {
		super(context, attrs);
		init(context, layout, checkable);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public AbsCheckableFrameLayout(Context context, int layout, int checkable, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, layout, checkable);
	}
	
	protected void init(Context context, int layout, int checkable) {
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		// With attachToRoot true, inflate returns the root, so view is this frame itself, not the
		// inflated child.
		view = layoutInflater.inflate(layout, this, true);
		// A child that is not Checkable throws ClassCastException here. A missing id leaves
		// checkable null, so isChecked, setChecked and toggle then throw NullPointerException.
		this.checkable = (Checkable) view.findViewById(checkable);
	}
	
	protected View getView() {
		return view;
	}
	
	protected Checkable getCheckable() {
		return checkable;
	}

	@Override
	public boolean isChecked() {
		return getCheckable().isChecked();
	}

	@Override
	public void setChecked(boolean checked) {
		getCheckable().setChecked(checked);
	}

	@Override
	public void toggle() {
		getCheckable().toggle();
	}

}
