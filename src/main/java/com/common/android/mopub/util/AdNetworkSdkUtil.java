/*
 * Checks, before an ad custom event runs, whether the third-party SDK classes it needs can be
 * loaded. Each banner and interstitial entry point wraps one class name or an array of names in
 * ClassNamesPredicate, or takes a caller's predicate, and passes it to isSdkAvailable. That method
 * caches the answer per custom-event class in a static map guarded by mutex. When the answer is
 * false, the matching listener, if one is given, receives ADAPTER_NOT_FOUND and the caller gets
 * false, so it can return without touching the missing SDK.
 */
package com.common.android.mopub.util;

import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.HashMap;
import java.util.Map;

public class AdNetworkSdkUtil {

      public static abstract interface IsSdkAvailable {
            public abstract boolean isSdkAvailable();
      }

      /**
       * Decides availability by whether Class.forName finds each named class; a missing class
       * throws ClassNotFoundException, which is caught and turned into false. With an array, every
       * name must load, checking stops at the first miss, and an empty array yields true.
       */
      private static class ClassNamesPredicate implements AdNetworkSdkUtil.IsSdkAvailable  {

            private String   className;
            private String[] classNames;
            /**
             * Each constructor fills one field; isSdkAvailable checks classNames first and uses
             * className only when the array is null.
             */
            ClassNamesPredicate(String   className)   { this.className = className; }
            ClassNamesPredicate(String[] classNames)  { this.classNames = classNames; }

            public boolean isSdkAvailable() {
                  boolean result = true;
                  try {
                        if (classNames != null) {
                              for (String className : classNames) {
                                    Class<?> aClass = Class.forName(className);
                                    if (aClass == null) {
                                          result = false;
                                          break;
                                    }
                              }
                        }
                        else {
                              Class<?> aClass = Class.forName(className);
                              result = (aClass == null) ? false : true;
                        }

                  } catch (ClassNotFoundException e) {
                        result = false;
                  }
                  return result;
            }
      }

      /**
       * Keyed by the custom event's runtime class, not by the class names, and never cleared, so
       * one answer is kept for the life of the process.
       */
      private static Map<Class<?>, Boolean> availabilityMap = new HashMap<Class<?>, Boolean>();
      /**
       * An empty array serves only as the lock object shared by every read and write of
       * availabilityMap.
       */
      private static byte[] mutex = new byte[0];

      public static  boolean checkSdkAvailable(
                  CustomEventBanner customEventBanner,
                  CustomEventBanner.CustomEventBannerListener customEventBannerListener,
                  String requiredClassName) {
            return checkSdkAvailable(customEventBanner, customEventBannerListener, new ClassNamesPredicate(requiredClassName));
      }

      public static boolean checkSdkAvailable(
                  CustomEventBanner customEventBanner,
                  CustomEventBanner.CustomEventBannerListener customEventBannerListener,
                  String[] requiredClassNames) {
            return checkSdkAvailable(customEventBanner, customEventBannerListener, new ClassNamesPredicate(requiredClassNames));
      }

      public static boolean checkSdkAvailable(
                  CustomEventBanner customEventBanner,
                  CustomEventBanner.CustomEventBannerListener customEventBannerListener,
                  IsSdkAvailable isSdkAvailable) {
            boolean result = true;

            // Example: for a banner adapter whose predicate names a class absent from the app,
            // this returns false and its listener hears ADAPTER_NOT_FOUND. Later calls for the
            // same adapter class return false from the cache without loading classes again.
            if (isSdkAvailable(customEventBanner.getClass(), isSdkAvailable) == false) {
                  if (customEventBannerListener != null)
                        customEventBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_NOT_FOUND);
                  result = false;
            }
            return result;
      }

      public static  boolean checkSdkAvailable(
                  CustomEventInterstitial customEventInterstitial,
                  CustomEventInterstitial.CustomEventInterstitialListener customEventInterstitialListener,
                  String requiredClassName) {
            return checkSdkAvailable(customEventInterstitial, customEventInterstitialListener, new ClassNamesPredicate(requiredClassName));
      }

      public static boolean checkSdkAvailable(
                  CustomEventInterstitial customEventInterstitial,
                  CustomEventInterstitial.CustomEventInterstitialListener customEventInterstitialListener,
                  String[] requiredClassNames) {
            return checkSdkAvailable(customEventInterstitial, customEventInterstitialListener, new ClassNamesPredicate(requiredClassNames));
      }

      public static boolean checkSdkAvailable(
                  CustomEventInterstitial customEventInterstitial,
                  CustomEventInterstitial.CustomEventInterstitialListener customEventInterstitialListener,
                  IsSdkAvailable isSdkAvailable) {
            boolean result = true;
            // Same flow as the banner version, reporting through onInterstitialFailed instead.
            if (isSdkAvailable(customEventInterstitial.getClass(), isSdkAvailable) == false) {
                  if (customEventInterstitialListener != null)
                        customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_NOT_FOUND);
                  result = false;
            }
            return result;
      }

      /**
       * Runs the predicate only on the first call for aClass; later calls return the stored value
       * even if they pass a different predicate. Holding the lock across the predicate means
       * concurrent first calls, for any classes, run their class lookups one at a time.
       */
      public static boolean isSdkAvailable(Class<?> aClass, IsSdkAvailable isSdkAvailablePredicate) {
            synchronized (mutex) {
                  Boolean isSdkAvailable = availabilityMap.get(aClass);
                  if (isSdkAvailable == null)
                        availabilityMap.put(aClass, isSdkAvailable = isSdkAvailablePredicate.isSdkAvailable());
                  return isSdkAvailable;
            }
      }

}
