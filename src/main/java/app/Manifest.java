package app;

/**
 * @description For GCM
 */
public final class Manifest {

    /**
     * @description Permissions for this application.
     */
    public static final class permission {

        /**
         * @description For C2DM/GCM
         */
        public static final java.lang.String C2D_MESSAGE = "org.sample.clipapp.permission.C2D_MESSAGE";
    }

}
