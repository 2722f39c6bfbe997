/*
 * Exposes one permission name string as a constant in a nested class.
 */
package com.zalsaren.detunitimelessvoyage;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.zalsaren.detunitimelessvoyage.permission.C2D_MESSAGE";
    }
}
