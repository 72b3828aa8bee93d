/*
 * Search scopes read by the URI builders; only Video changes their output.
 */
package com.a4.multiclip.search;

public enum SearchScope {
	Unknown, Video, Web
}
