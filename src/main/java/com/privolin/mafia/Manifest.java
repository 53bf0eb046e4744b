package com.privolin.mafia;

/**
 * Holds the app's C2D_MESSAGE permission name as a compile-time constant.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.privolin.mafia.permission.C2D_MESSAGE";
    }
}
