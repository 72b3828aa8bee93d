/*
 * Reads the running application's version code and name from PackageManager, looking up the
 * context's own package name. A failed lookup returns -1 or null instead of throwing.
 */
package com.common.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

public class ApplicationVersionUtil {

	/**
	 * @return	Version code of given context's application.
	 **/
	public static int getApplicationVersionCode(Context context) {
		PackageManager packageManager = context.getPackageManager();
		// -1 is what callers get when the lookup throws NameNotFoundException.
		int result = -1;
		try {
			// Flags 0 requests only the basic PackageInfo fields, which include versionCode and
			// versionName.
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			result = packageInfo.versionCode;
		} catch (NameNotFoundException e) {
			// swallow
		}
		return result;
	}

	public static String getApplicationVersionName(Context context) {
		PackageManager packageManager = context.getPackageManager();
		String versionName = null;
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (NameNotFoundException e) {
			// swallow
		}
		return versionName;
	}
}
