/*
 * Checkable grid cell that fills its list cell and is measured square.
 */
package com.a4.multiclip.slideshow;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.AbsListView;

import app.R;

import com.common.android.widget.AbsCheckableFrameLayout;

public class CheckableFrameLayout extends AbsCheckableFrameLayout {
	/**
	 * Defaults to the image importer cell layout, with the view whose id is selected as the
	 * checkable part.
	 */
	public CheckableFrameLayout(Context context) {
		this(context, R.layout.image_importer__element_image_cell, R.id.selected);
	}

	public CheckableFrameLayout(Context context, int elementLayoutId,
			int checkableResourceId) {
		super(context, elementLayoutId, checkableResourceId);
	}

	/**
	 * Layout params are set to fill the parent before handing over to the superclass init.
	 */
	protected void init(Context context, int elementLayoutId,
			int checkableResourceId) {
		this.setLayoutParams(new AbsListView.LayoutParams(	ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));

		super.init(context, elementLayoutId, checkableResourceId);
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Passing the width spec for both dimensions makes the height follow the width, so cells
		// come out square in a grid.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
