/*
 * Marker type with no members; VimeoHandler implements it and casts it back to its own class.
 */
package com.common.android.filefinder;

public interface FindOptions {
}
