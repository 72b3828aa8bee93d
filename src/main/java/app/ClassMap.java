package app;

import com.a4.multiclip.AbstractClassMap;

public class ClassMap extends AbstractClassMap {

    /**
     * @return the package of this class map
     */
    @Override
    protected String getPackageName() {
        // Taken from the runtime class, so a subclass elsewhere reports its own package.
        return getClass().getPackage().getName();
    }
}
