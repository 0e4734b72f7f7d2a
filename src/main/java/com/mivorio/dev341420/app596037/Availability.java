/*
 * Declares one method that implementers use to report whether something is available.
 */
package com.mivorio.dev341420.app596037;

public abstract interface Availability {
	public abstract boolean isAvailable();
}
