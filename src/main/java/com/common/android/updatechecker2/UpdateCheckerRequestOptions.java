/*
 * Builder-style options for an update request. Every setter returns a non-null
 * UpdateCheckerRequestOptions, so calls can be chained, and copy returns another options instance.
 */
package com.common.android.updatechecker2;

import android.net.Uri;
import android.support.annotation.NonNull;

import java.util.Locale;

public interface UpdateCheckerRequestOptions {

	@NonNull
	public UpdateCheckerRequestOptions company(String company);

	@NonNull
	public UpdateCheckerRequestOptions host(String host);

	@NonNull
	public UpdateCheckerRequestOptions locale(Locale locale);

	@NonNull
	public UpdateCheckerRequestOptions packageId(String packageId);

	@NonNull
	public UpdateCheckerRequestOptions platform(String platform);

	@NonNull
	public UpdateCheckerRequestOptions timeout(int timeout);

	@NonNull
	public UpdateCheckerRequestOptions uri(Uri uri);

	/**
	 * Takes a boxed Boolean, so null is a legal argument distinct from true and false.
	 */
	@NonNull
	public UpdateCheckerRequestOptions useSSL(Boolean value);

	@NonNull
	public UpdateCheckerRequestOptions versionCode(int versionCode);

	@NonNull
	public UpdateCheckerRequestOptions copy();
}
