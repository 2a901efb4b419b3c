/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.elretro.ap7;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.elretro.ap7.permission.C2D_MESSAGE";
    }
}
