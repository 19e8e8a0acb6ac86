// Stand-in for the absent event fabric: the node's runtime context (node-wide state, one named view per service).
package com.alvitra.runtime;

import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.repository.cache.DatagramPrototypeCache;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.dataspace.DataspaceManager;
import com.alvitra.sef.enums.ComponentState;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.moderator.Moderator;
import com.alvitra.sef.network.AcceptorManager;
import com.alvitra.sef.network.LinkAddress;
import com.alvitra.sef.network.LinkProtocol;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptor;
import com.alvitra.sef.security.SecurityManager;
import com.alvitra.sef.service.ServiceContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** getName() is the node's name on getInstance() and the service's name on a service's view. */
public class RuntimeContext {

    private static final List<ServiceContext> services = new CopyOnWriteArrayList<>();
    private static volatile RuntimeContext node;
    private static volatile Moderator moderator;
    private static volatile AcceptorManager acceptorManager;
    private static volatile SecurityManager securityManager;

    static {
        reset("node", "http://127.0.0.1:8080", new SecurityManager());
    }

    private final String name;

    /** Stand-in own: a view named after a service. */
    public RuntimeContext(String name) {
        this.name = name;
    }

    public static RuntimeContext getInstance() {
        return node;
    }

    /** Stand-in own: a new node with no services, its HTTP acceptor "Default" and its security manager. */
    public static void reset(String nodeName, String httpAddress, SecurityManager security) {
        services.clear();
        node = new RuntimeContext(nodeName);
        acceptorManager = new AcceptorManager();
        acceptorManager.addAcceptor("HTTPAcceptorFactory", "Default", new HTTPAcceptor());
        moderator = new Moderator(new FabricNodeReference(nodeName, List.of(new LinkAddress(LinkProtocol.HTTP, httpAddress))));
        securityManager = security;
    }

    /** Stand-in own: hosts a service on the node. */
    public static void addService(ServiceContext service) {
        services.add(service);
    }

    /** Stand-in own: the hosted services, in boot order. */
    public List<ServiceContext> getServices() {
        return services;
    }

    /** Stand-in own: a hosted service by {@code <node>//<type>.<name>} or {@code <type>.<name>}, else null. */
    public ServiceContext lookupService(String name) {
        for (ServiceContext service : services) {
            if (service.getFQName().equals(name) || (service.getType() + "." + service.getName()).equals(name)) {
                return service;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public DataspaceManager getDataspaceManager() {
        return DataspaceManager.get();
    }

    public AcceptorManager getAcceptorManager() {
        return acceptorManager;
    }

    public XSerializerFactory getXSerializerFactory() {
        return new XSerializerFactory();
    }

    public EventDatagramFactory getEventDatagramFactory() {
        return EventDatagramFactory.getInstance();
    }

    public DatagramPrototypeCache getDatagramPrototypeCache() {
        return DatagramPrototypeCache.get();
    }

    public Moderator getModerator() {
        return moderator;
    }

    public SecurityManager getSecurityManager() {
        return securityManager;
    }

    /** The hosted services. */
    public List<FabricComponent> getBoundComponents() {
        return new ArrayList<>(services);
    }

    public FabricComponent lookupComponentByFQName(String name) {
        return lookupService(name);
    }

    public ServiceManager getServiceManager() {
        return new ServiceManager();
    }

    /** The states of the hosted services. */
    public class ServiceManager {

        /** The state of the service {@code <type>.<name>}, or null if the node does not host it. */
        public ComponentState getServiceState(String name) {
            ServiceContext service = lookupService(name);
            return service == null ? null : service.getState();
        }
    }
}
