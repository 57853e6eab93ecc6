/*
 * Holds the custom C2D_MESSAGE permission name as a string constant under Manifest.permission.
 */
package com.daldavel.towerdefenseplus.normal2.freefull.google.global.android.common;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.daldavel.towerdefenseplus.normal2.freefull.google.global.android.common.permission.C2D_MESSAGE";
    }
}
