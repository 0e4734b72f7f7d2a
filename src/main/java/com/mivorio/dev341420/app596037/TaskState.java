package com.mivorio.dev341420.app596037;

/**
 * State of a PlaylistStore or PlaylistExpander task.
 */
public enum TaskState {
	PENDING, RUNNING, FINISHED, FAILED, CANCELLED
}
