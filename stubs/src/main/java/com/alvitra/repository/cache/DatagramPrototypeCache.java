// Stand-in for the absent event fabric: the node's registry of event prototypes, by event id.
package com.alvitra.repository.cache;

import com.alvitra.repository.types.Prototype;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DatagramPrototypeCache {

    private static final DatagramPrototypeCache INSTANCE = new DatagramPrototypeCache();

    private final Map<String, Prototype> prototypes = new LinkedHashMap<>();

    private DatagramPrototypeCache() {
    }

    public static DatagramPrototypeCache get() {
        return INSTANCE;
    }

    /** null if none. */
    public synchronized Prototype lookupPrototype(String eventId) {
        return prototypes.get(eventId);
    }

    public synchronized List<String> listEventIds() {
        return new ArrayList<>(prototypes.keySet());
    }

    public synchronized void addPrototype(Prototype prototype) {
        prototypes.put(prototype.getEventId(), prototype);
    }

    public synchronized void removePrototype(String eventId) {
        prototypes.remove(eventId);
    }
}
