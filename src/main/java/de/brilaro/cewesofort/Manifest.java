/*
 * Exposes the package's C2D_MESSAGE permission name as a string constant.
 */
package de.brilaro.cewesofort;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "de.brilaro.cewesofort.permission.C2D_MESSAGE";
    }
}
