/*
 * Holds the name of the app's own C2D_MESSAGE permission as a constant.
 */
package com.eldevan.genesis.app;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.eldevan.genesis.app.permission.C2D_MESSAGE";
    }
}
