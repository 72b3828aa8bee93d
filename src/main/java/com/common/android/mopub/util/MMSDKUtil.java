/*
 * Initializes MMSDK once per process using the application context; the lock and flag make repeat
 * calls no-ops, and if initialize throws the flag stays false so a later call retries.
 */
package com.common.android.mopub.util;

import android.content.Context;

import com.millennialmedia.android.MMSDK;

public class MMSDKUtil {

      private static boolean initialized;
      private static byte[] mutex = new byte[0];

      public static void initialize(Context context) {
            synchronized(mutex) {
                  if (!initialized) {
                        MMSDK.initialize(context.getApplicationContext());
                        initialized = true;
                  }
            }
      }

}
