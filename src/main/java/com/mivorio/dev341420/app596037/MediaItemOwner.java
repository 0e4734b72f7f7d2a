package com.mivorio.dev341420.app596037;

/**
 * Stand-in: the owner type of MediaItemInfo, which nothing in the app creates or uses. Empty, so
 * that MediaItemInfo compiles.
 */
interface MediaItemOwner {
}
