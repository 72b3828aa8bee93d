/*
 * Keeps one process-wide table from zone names to zone ids, created when the class loads and
 * reached through getInstance. The methods pass straight through to a HashMap, so a name maps to
 * at most one id and a later put replaces the earlier one.
 */
package com.mopub.mobileads;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AdColonyZoneIdMap {
    private static AdColonyZoneIdMap instance = new AdColonyZoneIdMap();

    public static AdColonyZoneIdMap getInstance() {
        return instance;
    }

    /**
     * Maps the human-readable zone names (the keys) to their zone ids.
     */
    private Map<String, String> zoneIdMap = new HashMap<String, String>();


    /**
     * Returns the map's live key view, so it reflects later puts and removals.
     */
    public Set<String> names() {
        return zoneIdMap.keySet();
    }

    public String get(String zoneName) {
        return zoneIdMap.get(zoneName);
    }

    /**
     * Returns the id previously stored under the name, or null if there was none.
     */
    public String put(String name, String id) {
        return zoneIdMap.put(name, id);
    }

    public void putAll(Map<? extends String, ? extends String> map) {
        zoneIdMap.putAll(map);
    }

    public String remove(String name) {
        return zoneIdMap.remove(name);
    }

    public void removeAll() {
        zoneIdMap.clear();
    }
}
