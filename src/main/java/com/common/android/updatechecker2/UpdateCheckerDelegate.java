/*
 * Callback pair for an UpdateChecker: one method receives a VersionInfo result, the other an int
 * error code.
 */
package com.common.android.updatechecker2;

import android.support.annotation.NonNull;

public interface UpdateCheckerDelegate {

	public void updateCheckerDidFinish(@NonNull UpdateChecker updateChecker, @NonNull VersionInfo versionInfo);

	public void updateCheckerDidFinishWithError(@NonNull UpdateChecker updateChecker, int errorCode);
}
