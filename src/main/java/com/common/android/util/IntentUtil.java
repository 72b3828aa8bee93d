package com.common.android.util;

import android.content.Intent;
import android.os.Bundle;

public class IntentUtil {

	public static boolean isSafeIntent(Intent intent) {

		// A simple way to figure out if "intent" is from a safe or unsafe source:
		//	reading its extras throws if they cannot be accessed.
		boolean isSafeIntent = false;
		// Touching a key forces the extras to be unpacked, which throws if they cannot be read. An
		// intent without extras returns true.
		try {
			Bundle bundle = intent.getExtras();
			if (bundle != null)
				bundle.containsKey(null);
			isSafeIntent = true;
		}
		catch (Exception e) {
			// ignore
		}

		return isSafeIntent;
	}
}
