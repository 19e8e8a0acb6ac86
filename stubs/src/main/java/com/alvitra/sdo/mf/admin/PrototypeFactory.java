// Stand-in for the absent event fabric: registers the node's event prototypes.
package com.alvitra.sdo.mf.admin;

import com.alvitra.repository.cache.DatagramPrototypeCache;
import com.alvitra.repository.types.Prototype;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.EventAnnotation;
import com.alvitra.sdo.event.DataEvent;

import java.util.Collections;
import java.util.Map;

public class PrototypeFactory {

    public static boolean existsPrototype(String eventId) {
        return DatagramPrototypeCache.get().lookupPrototype(eventId) != null;
    }

    public static void removePrototype(String eventId) {
        DatagramPrototypeCache.get().removePrototype(eventId);
    }

    /** kind: the simple name of the event class, e.g. "BytesEvent". */
    public static void addEventPrototype(String kind, String eventId) {
        DatagramPrototypeCache.get().addPrototype(new Prototype(eventId, kind, null, Collections.emptyMap()));
    }

    /** sample: the data of the events, or a DataEvent whose data and annotations are taken. */
    public static void addDataEventPrototype(String eventId, Object sample) {
        Object data = sample;
        Map<String, EventAnnotation> annotations = Collections.emptyMap();
        if (sample instanceof DataEvent) {
            data = ((DataEvent) sample).getData();
            annotations = ((DataEvent) sample).getAnnotations();
        }
        DatagramPrototypeCache.get().addPrototype(new Prototype(eventId, "DataEvent", data, annotations));
    }

    public static RuntimeContext getContext() {
        return RuntimeContext.getInstance();
    }
}
