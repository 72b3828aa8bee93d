/*
 * Resolves which activity or service class to launch by looking up the registered mapping for a
 * shared base class.
 */
package com.common.android.app;

import android.app.Activity;
import android.app.Service;

/**
 * Component Class Manager: the class to start for a component, i.e. the subclass that
 * ComponentClassMap maps it to, or the class itself when none is mapped.
 */
public class CCM {

    @SuppressWarnings("unchecked")
    public static Class<? extends Activity> activity(Class<? extends Activity> activityClass) {
        // The cast is unchecked; it relies on register having been given a subclass of the base
        // class.
        return (Class<? extends Activity>) mapped(activityClass);
    }

    @SuppressWarnings("unchecked")
    public static Class<? extends Service> service(Class<? extends Service> serviceClass) {
        return (Class<? extends Service>) mapped(serviceClass);
    }

    private static Class<?> mapped(Class<?> clazz) {
        Class<?> subclass = ComponentClassMap.getInstance().getMappedClass(clazz);
        // An unmapped class is returned as it is, so callers can always pass the base class.
        return subclass != null ? subclass : clazz;
    }
}
