package com.a4.multiclip;

import com.common.android.app.ComponentClassMap;

/**
 * Maps each shared base class to the component of the same simple name that the manifest
 * declares in {@link #getPackageName()}, e.g. com.a4.multiclip.MainActivity to app.MainActivity.
 */
public abstract class AbstractClassMap implements ClassMapInterface {

    /**
     * @return the Java package that holds the app's components
     */
    protected abstract String getPackageName();

    @Override
    public void registerClasses(ComponentClassMap map) {
        final String packageName = getPackageName();
        for (Class<?> component : map.getComponentClasses()) {
            // The check needs an exact package match, so with "app", app.MainActivity is kept but
            // app.sub.MainActivity is skipped.
            if (!component.getName().equals(packageName + "." + component.getSimpleName())) {
                continue;
            }
            // Every same-named ancestor in the chain is mapped straight to the leaf component, not
            // only the direct parent.
            for (Class<?> c = component.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (c.getSimpleName().equals(component.getSimpleName())) {
                    map.register(c, component);
                }
            }
        }
    }
}
