// Stand-in for the absent event fabric: a persistent audit queue.
package com.alvitra.cli.ds.collection;

public class AuditQueue extends Queue {

    public AuditQueue(String name, String constraintEvent) {
        super(name, constraintEvent);
    }
}
