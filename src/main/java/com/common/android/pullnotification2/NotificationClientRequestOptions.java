/*
 * Fluent builder for a notification request. Each setter returns a non-null
 * NotificationClientRequestOptions, so calls chain; the setters cover host or Uri, an SSL flag,
 * package, company and platform identifiers, locale, a sequence number and a timeout. copy()
 * returns another options object under the same contract.
 */
package com.common.android.pullnotification2;

import android.net.Uri;
import android.support.annotation.NonNull;

import java.util.Locale;

public interface NotificationClientRequestOptions {

      public @NonNull
      NotificationClientRequestOptions host(String host);

      public @NonNull NotificationClientRequestOptions uri(Uri uri);

      public @NonNull NotificationClientRequestOptions useSSL(Boolean useSSL);

      public @NonNull NotificationClientRequestOptions packageId(String packageId);

      public @NonNull NotificationClientRequestOptions company(String company);

      public @NonNull NotificationClientRequestOptions platform(String platform);

      public @NonNull NotificationClientRequestOptions locale(Locale locale);

      public @NonNull NotificationClientRequestOptions sequence(long sequence);

      public @NonNull NotificationClientRequestOptions timeout(int timeout);

      public @NonNull NotificationClientRequestOptions copy();

}
