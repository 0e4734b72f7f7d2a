package com.mivorio.dev341420.app596037;

/**
 * Minimal type named by ActionHandler.isAvailable; nothing implements it.
 */
public interface AdContainer {
}
