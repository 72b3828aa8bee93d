/*
 * Contract for a client that runs a notification request described by
 * NotificationClientRequestOptions, optionally on a given Executor, and reports through a settable
 * delegate. The ERROR_ constants name int codes, with 0 meaning none; cancel returns a boolean.
 */
package com.common.android.pullnotification2;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.Executor;

public interface NotificationClient {

      public static final int  ERROR_NONE       = 0;
      public static final int  ERROR_MISC       = 1;
      public static final int  ERROR_CANCELLED  = 2;
      public static final int  ERROR_UNEXPECTED_RESPONSE = 3;

      public Context getContext();

      public void setDelegate(NotificationClientDelegate delegate);
      public NotificationClientDelegate getDelegate();

      public void run(@NonNull NotificationClientRequestOptions options);
      public void run(@Nullable Executor executor, @NonNull NotificationClientRequestOptions options);

      public boolean cancel();

}
