/*
 * Read-only view of a pulled notification: a nullable message and nullable positive and negative
 * button titles, each with a default getter and a variant taking a nullable locale, plus a
 * nullable Uri and a long sequence.
 */
package com.common.android.pullnotification2;

import android.net.Uri;
import android.support.annotation.Nullable;

import java.util.Locale;

public interface Notification {

      public @Nullable
      String  getMessage();

      public @Nullable
      String  getMessageForLocale(@Nullable Locale locale);

      public @Nullable
      String  getPositiveButtonTitle();

      public @Nullable
      String  getPositiveButtonTitleForLocale(@Nullable Locale locale);

      public @Nullable
      String  getNegativeButtonTitle();

      public @Nullable
      String  getNegativeButtonTitleForLocale(@Nullable Locale locale);

      public @Nullable
      Uri     getUri();

      public long  getSequence();

}
