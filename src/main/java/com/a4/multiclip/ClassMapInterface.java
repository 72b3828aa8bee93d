package com.a4.multiclip;

import com.common.android.app.ComponentClassMap;

/**
 * Interface for components that register component class mappings.
 */
public interface ClassMapInterface {
    /**
     * Used for the sub-class to register components to the mapping.
     *
     * @param map The mapping to register sub-map to
     */
    void registerClasses(ComponentClassMap map);
}
