package com.a4.multiclip;

import android.content.Context;

public interface ExtYTSetup {
	/**
	 * Set up for the customization of extension youtube handler
	 */
	public void setup(Context ctx);
}
