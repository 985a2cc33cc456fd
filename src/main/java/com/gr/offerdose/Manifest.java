/*
 * Holds two permission name strings as constants in a nested permission class.
 */
package com.gr.offerdose;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.gr.offerdose.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.gr.offerdose.permission.MAPS_RECEIVE";
    }
}
