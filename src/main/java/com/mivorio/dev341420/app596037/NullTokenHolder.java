/*
 * Holds one shared NullToken, created when this class is initialized.
 */
package com.mivorio.dev341420.app596037;

final class NullTokenHolder {
	public static final NullToken instance;
	
	static {
		instance = new NullToken((byte) 0);
	}
}
