package com.evnorix.epviewer;

/*  This class implements
    public final class permission (permissions declared by the application)
 */

@SuppressWarnings("ALL")
public final class Manifest {

    /**
     * Mirrors the nested permission class Android generates for declared permissions.
     */
    public static final class permission {
        // Permission used to receive push messages
        public static final String C2D_MESSAGE ="example.mipade.permission.C2D_MESSAGE";
    }
}
