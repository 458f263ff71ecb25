/*
 * Holds one permission name as a constant in a nested class.
 */
package com.ralvenia.shaver.shaver;

public final class Manifest {
    public static final class permission {
        /**
         * The name starts with this file's package name.
         */
        public static final String C2D_MESSAGE = "com.ralvenia.shaver.shaver.permission.C2D_MESSAGE";
    }
}
