// Stand-in for the absent event fabric: shortcuts for data events.
package com.alvitra.sdo.utils;

import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.mf.admin.PrototypeFactory;

public class SDOUtils {

    /** A DataEvent of that id (with its prototype's annotations, if any) carrying data. */
    public static DataEvent createDataEvent(String eventId, Object data) {
        EventDatagram created = EventDatagramFactory.getInstance().createEvent(eventId);
        DataEvent event;
        if (created instanceof DataEvent) {
            event = (DataEvent) created;
        } else {
            event = (DataEvent) EventDatagramFactory.getInstance().newEventInstance("DataEvent");
            event.setEventId(eventId);
        }
        event.setData(data);
        return event;
    }

    public static void addDataEventPrototype(String eventId, DataEvent sample) {
        PrototypeFactory.addDataEventPrototype(eventId, sample);
    }
}
