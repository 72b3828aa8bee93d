/*
 * Derives a reversed two-part company name from a package id, after dropping any leading "test."
 * prefix.
 */
package com.common.android.util;

import android.content.Context;

import java.util.regex.Pattern;

public class CompanyUtil {

	private static String RX_QUOTED_PERIOD = Pattern.quote(".");

	public static String companyFromPackageId(String packageId) {
		if (packageId.startsWith("test.")) {
			packageId = packageId.substring(5);
		}
		String company = null;
		// Limit 3 keeps the rest as one element: "test.com.acme.app" becomes "com.acme.app",
		// splits to [com, acme, app] and yields "acme.com". Ids with fewer than three parts return
		// null.
		String[] components = packageId.split(RX_QUOTED_PERIOD, 3);
		if (components.length > 2) {
			company = components[1] + "." + components[0];
		}
		return company;
	}

	public static String companyOfCurrentApplication(Context context) {
		return companyFromPackageId(context.getPackageName());
	}
}
