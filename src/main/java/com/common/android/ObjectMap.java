/*
 * Hands objects between components of one process: put stores an object under a fresh numeric id
 * for an Intent extra, and get removes it by that id.
 */
package com.common.android;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds objects that are handed between components of this process, by an id that travels in an
 * Intent instead of the object.
 */
public class ObjectMap {
	private static ObjectMap instance = new ObjectMap();

	public static ObjectMap getInstance() {
		return instance;
	}

	private final Map<Long, Object> objects = new HashMap<Long, Object>();
	/**
	 * Starts at 0 and is incremented before use, so the first id is 1 and 0 is never handed out.
	 */
	private long lastId;

	public Long put(Object object) {
		Long id = ++lastId;
		objects.put(id, object);
		return id;
	}

	/**
	 * Takes out the object whose id is the intent's long extra: a second call returns null.
	 */
	public Object get(Intent intent, String extraKey) {
		// A missing extra reads as 0, which no put ever returns, so the call returns null.
		return objects.remove(intent.getLongExtra(extraKey, 0));
	}
}
