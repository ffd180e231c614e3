package se.hj.jumobile;

public final class Manifest {

    /**
     * Custom permissions declared by the application.
     */
    public static final class permission {
        /**
         * The app's own C2D_MESSAGE permission name, prefixed with the package name.
         */
        public static final String C2D_MESSAGE = "se.hj.jumobile.permission.C2D_MESSAGE";
    }
}
