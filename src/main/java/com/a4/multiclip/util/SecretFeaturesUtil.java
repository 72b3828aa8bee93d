/*
 * Builds a new SecretFeatures for the given context on each call, using the fixed name "acclog".
 */
package com.a4.multiclip.util;

import android.content.Context;
import android.support.annotation.NonNull;

import com.common.android.app.SecretFeatures;

public class SecretFeaturesUtil {
	@NonNull
	public static SecretFeatures getSecretFeatures(@NonNull Context context) {
		return new SecretFeatures(context, "acclog");
	}
}
