// Stand-in for the absent event fabric: a persistent event queue.
package com.alvitra.cli.ds.collection;

public class EventQueue extends Queue {

    public EventQueue(String name, String constraintEvent) {
        super(name, constraintEvent);
    }
}
