package com.mivorio.dev341420.app596037;

/**
 * State of the player. Mixed case, as the STATE extra carries name() and receivers call valueOf.
 */
public enum PlayerState {
	Stopped, Preparing, Playing, Paused
}
