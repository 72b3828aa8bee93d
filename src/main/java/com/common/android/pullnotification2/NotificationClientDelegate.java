/*
 * Callback pair for a NotificationClient: one method receives the client and a new non-null
 * Notification, the other receives the client and an int error type.
 */
package com.common.android.pullnotification2;

import android.support.annotation.NonNull;

public interface NotificationClientDelegate {

      public void notificationClientDidFinish(@NonNull NotificationClient notificationClient,
                                              @NonNull Notification newNotification);

      public void notificationClientDidFinishWithError(@NonNull NotificationClient notificationClient,
                                                       int errorType);

}
