/*
 * Marker type with no state; outside code creates it only through the byte constructor.
 */
package com.mivorio.dev341420.app596037;

public final class NullToken {
	private NullToken() {

	}

	NullToken(byte b) {
		this();
	}
}
