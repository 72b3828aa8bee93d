/*
 * A list row that can be checked: it gives itself full-width, content-height list layout params
 * before the base class builds its content from the layout and checkable id.
 */
package app.playlist.widget;

import android.content.Context;
import android.widget.AbsListView;

import com.common.android.widget.AbsCheckableFrameLayout;

public class CheckableFrameLayout extends AbsCheckableFrameLayout {


	public CheckableFrameLayout (Context context, int layoutResource, int checkableId) {
		super(context, layoutResource, checkableId);
	}


	@Override
	protected void init (Context context, int layoutResource, int checkableId) {
		setLayoutParams(new AbsListView.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT
		));
		super.init(context, layoutResource, checkableId);
	}

}
