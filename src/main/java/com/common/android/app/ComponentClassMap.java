/*
 * Collects the app's declared activities and services by simple name, and keeps the
 * base-to-subclass mapping that CCM reads when choosing a class to start. setup fills the
 * component table from the package manager and has to run before getComponentClasses or
 * getActivityClass return anything. Registrars such as AbstractClassMap then read that table and
 * call register. Both maps live in one process-wide instance.
 */
package com.common.android.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The activities and services that the manifest declares, by simple name, and the mapping of
 * shared base classes to the app's subclasses that start in their place.
 */
public class ComponentClassMap {
    /**
     * A single instance is shared by setup, the registrars and CCM, so they all see the same
     * tables.
     */
    private static ComponentClassMap instance = new ComponentClassMap();

    public static ComponentClassMap getInstance() {
        return instance;
    }

    /**
     * Keyed by simple name only, so when two kept classes share a simple name, the later one
     * replaces the earlier.
     */
    private final Map<String, Class<?>> components = new HashMap<String, Class<?>>();
    /**
     * Holds one subclass per base class, and registering the same base again overwrites the
     * earlier entry.
     */
    private final Map<Class<?>, Class<?>> mappings = new HashMap<Class<?>, Class<?>>();

    /**
     * Reads the declared activities and services of the application's own package (that of its
     * Application class, and below) and of the packages matching additionalPackages.
     */
    public void setup(Context context, Pattern[] additionalPackages) throws PackageManager.NameNotFoundException {
        // Only the activity and service arrays are requested, so receivers and providers never
        // enter the table.
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES);
        // The code package comes from the Application class, which can differ from the application
        // id that getPackageName returns.
        String ownPackage = context.getApplicationContext().getClass().getPackage().getName();

        List<ComponentInfo> declared = new ArrayList<ComponentInfo>();
        // The package manager leaves these arrays null when the manifest declares none of that
        // kind.
        if (info.activities != null) {
            Collections.addAll(declared, info.activities);
        }
        if (info.services != null) {
            Collections.addAll(declared, info.services);
        }

        for (ComponentInfo component : declared) {
            String name = component.name;
            // For "app.MainActivity" this gives "app". A name with no dot gives "", because
            // lastIndexOf returns -1 and is clamped to 0.
            String packageName = name.substring(0, Math.max(0, name.lastIndexOf('.')));
            // The added "." stops an unrelated package such as "apple" from matching "app".
            boolean wanted = packageName.equals(ownPackage) || packageName.startsWith(ownPackage + ".");
            for (Pattern pattern : additionalPackages) {
                // matches() needs the whole package name to match, not just part of it.
                wanted |= pattern.matcher(packageName).matches();
            }
            if (!wanted) {
                continue;
            }
            try {
                // Loading the class here also runs its static initializers.
                Class<?> clazz = Class.forName(name);
                components.put(clazz.getSimpleName(), clazz);
            } catch (ClassNotFoundException e) {
                // declared but not in this build
            }
        }
    }

    /**
     * A live view of the map's values, in no particular order.
     */
    public Collection<Class<?>> getComponentClasses() {
        return components.values();
    }

    /**
     * Starts subclass wherever baseClass is asked for.
     */
    public void register(Class<?> baseClass, Class<?> subclass) {
        mappings.put(baseClass, subclass);
    }

    /**
     * @return the mapped subclass, or null when none is registered
     */
    public Class<?> getMappedClass(Class<?> baseClass) {
        return mappings.get(baseClass);
    }

    /**
     * @return the declared activity of that simple name, or null
     */
    @SuppressWarnings("unchecked")
    public Class<? extends Activity> getActivityClass(String simpleName) {
        Class<?> clazz = components.get(simpleName);
        // Services and unknown names both give null.
        return clazz != null && Activity.class.isAssignableFrom(clazz) ? (Class<? extends Activity>) clazz : null;
    }
}
