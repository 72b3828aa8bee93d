/*
 * Hook for update-checker setup; its initialize method does nothing.
 */
package com.a4.multiclip.optional;

import android.content.Context;

public class UpdateCheckerInitializer {
    public static void initialize(Context applicationContext) {
    }
}
