/*
 * Holds one shared EmptyToken, created when this class is initialized.
 */
package com.mivorio.dev341420.app596037;

final class EmptyTokenHolder {
    public static final EmptyToken instance;

    static {
        instance = new EmptyToken((byte) 0);
    }
}
