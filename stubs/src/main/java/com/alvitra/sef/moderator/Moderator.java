// Stand-in for the absent event fabric: this node and the components it knows.
package com.alvitra.sef.moderator;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.dataspace.Dataspace;
import com.alvitra.sef.dataspace.DataspaceManager;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.service.ServiceContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class Moderator {

    private final FabricNodeReference node;
    private final Set<String> clients = new CopyOnWriteArraySet<>();

    public Moderator(FabricNodeReference node) {
        this.node = node;
    }

    public FabricNodeReference getFabricNode() {
        return node;
    }

    public List<FabricNodeReference> getFabricNodes() {
        return List.of(node);
    }

    /** The node, for its own name or the address of one of its components. */
    public FabricNodeReference lookupFabricNode(FabricAddress address) {
        String name = address.getName();
        if (name != null && (name.equals(node.getName()) || name.startsWith(node.getName() + "//"))) {
            return node;
        }
        return null;
    }

    public ComponentReference lookupComponent(FabricAddress address) {
        for (ComponentReference component : components()) {
            if (component.getName().equals(address.getName())) {
                return component;
            }
        }
        return null;
    }

    public List<String> listComponents() {
        List<String> names = new ArrayList<>();
        for (ComponentReference component : components()) {
            names.add(component.getName());
        }
        return names;
    }

    /** Stand-in own: registers a client component, e.g. {@code Client_HTTP.admin@redsquare}. */
    public void registerClient(String name) {
        clients.add(name);
    }

    private List<ComponentReference> components() {
        List<ComponentReference> components = new ArrayList<>();
        for (ServiceContext service : RuntimeContext.getInstance().getServices()) {
            components.add(new ComponentReference(service.getFQName(), ComponentModel.SERVICE));
        }
        for (Dataspace dataspace : DataspaceManager.get().getDataspaces()) {
            components.add(new ComponentReference(node.getName() + "//" + dataspace.getDataspaceType() + "."
                    + dataspace.getName(), ComponentModel.DATASPACE));
        }
        for (String client : clients) {
            components.add(new ComponentReference(client, ComponentModel.CLIENT));
        }
        return components;
    }
}
