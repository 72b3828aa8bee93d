/*
 * Read-only description of a version: its code, name, download and detail URIs, a message that may
 * vary by locale, and comparisons against an int version code.
 */
package com.common.android.updatechecker2;

import android.net.Uri;

import java.util.Locale;

public interface VersionInfo {

	public int getVersionCode();

	public String getVersionName();

	public Uri getDownloadUri();

	public Uri getDetailUri();

	public String getMessage();

	public String getMessageForLocale(Locale locale);

	public boolean isUpdateAvailable();

	public boolean isNewerThan(int versionCode);
}
