// Stand-in for the absent event fabric: the stored trigger syntax of a service (kept by its context).
package com.alvitra.sef.dispatcher;

import com.alvitra.sef.service.ServiceContext;

public class EventTriggerSyntaxStore {

    public static boolean isSyntaxExists(ServiceContext ctx, String name) {
        return ctx.existsEventTrigger(name);
    }
}
