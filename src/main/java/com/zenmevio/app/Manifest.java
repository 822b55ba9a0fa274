/*
 * Exposes one custom permission name as a string constant, reachable as
 * Manifest.permission.C2D_MESSAGE.
 */
package com.zenmevio.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.gbr_huddle.app.permission.C2D_MESSAGE";
    }
}
