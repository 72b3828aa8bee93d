/*
 * Tracks a notification sequence number: it can be applied to request options, updated from a
 * received Notification, and read as a long.
 */
package com.common.android.pullnotification2.util;

import android.support.annotation.NonNull;

import com.common.android.pullnotification2.Notification;
import com.common.android.pullnotification2.NotificationClientRequestOptions;

public interface NotificationSequenceManager {

      public void applyToRequestOptions(@NonNull NotificationClientRequestOptions options);

      public void updateWithNotification(@NonNull Notification notification);

      public long getCurrentSequence();

}
