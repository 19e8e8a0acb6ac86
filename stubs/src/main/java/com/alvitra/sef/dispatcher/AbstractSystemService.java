// Stand-in for the absent event fabric: base of a system service hosted by the node.
package com.alvitra.sef.dispatcher;

import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sef.EventAsyncConsumer;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.service.ServiceContext;

public abstract class AbstractSystemService {

    protected ServiceContext ctx;
    protected RuntimeContext context;
    protected ServiceContext.ServiceConfiguration sco;

    /** Called by the node before start(): sets the contexts, then runs doInit. */
    public void init(ServiceContext ctx) throws ServiceFrameworkException {
        this.ctx = ctx;
        this.context = new RuntimeContext(ctx.getName());
        this.sco = ctx.getServiceConfiguration();
        doInit();
    }

    protected abstract void doInit() throws ServiceFrameworkException;

    public abstract void start();

    public abstract void stop();

    public abstract void destroy();

    public EventAsyncConsumer createSystemEventAsyncConsumer(FabricConnection connection, String name,
            FabricEventListener listener, String eventIds, String selector, EventScope scope, boolean flag) {
        return connection.createEventAsyncConsumer(name, listener, eventIds, selector, scope, flag);
    }

    public void dropSystemConsumer(FabricConnection connection, String name) {
        connection.dropEventAsyncConsumer(name);
    }
}
