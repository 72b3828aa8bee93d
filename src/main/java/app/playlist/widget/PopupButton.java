/*
 * A Button subclass with no behaviour of its own; its three constructors pass straight to Button,
 * so it can be built from code or from XML layouts.
 */
package app.playlist.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class PopupButton extends Button {
	
	public PopupButton (Context context) {
		super(context);
	}
	
	public PopupButton (Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public PopupButton (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
