/*
 * Clears the holder's parent and then loads it again, in that order.
 */
package com.mivorio.dev341420.app596037;

final class ReloadRunnable
    implements Runnable {

    final EpisodeHolder owner;

    ReloadRunnable(EpisodeHolder holder) {
        super();
        owner = holder;
    }

    public final void run() {
        owner.parent.clear();
        owner.parent.load();
    }
}
