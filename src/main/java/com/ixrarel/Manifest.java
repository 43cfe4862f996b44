/*
 * Holds the name of the app's custom RECEIVER permission as a constant.
 */
package com.ixrarel;

public final class Manifest {
    public static final class permission {
        public static final String RECEIVER="com.ixrarel.RECEIVER";
    }
}
