/*
 * One queued icon load: the array index to read and the callback to receive it.
 */
package com.mivorio.dev341420.app596037;

final class IconRequest {
    //Declare variables
    public int iconId;
    public DrawableCallback callback;
    final IconCache owner;

    private IconRequest(IconCache owner) {
        this.owner = owner;
    }

    IconRequest(IconCache owner, byte b) {
        this(owner);
    }
}
