// Stand-in for the absent event fabric: the launcher of one node in this JVM, with its console.
package com.alvitra.runtime;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.mf.agent.sdo.RedSquareRequestWrapper;
import com.alvitra.mf.agent.sdo.RedSquareResponseWrapper;
import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.event.BytesEvent;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dataspace.Dataspace;
import com.alvitra.sef.dataspace.DataspaceManager;
import com.alvitra.sef.dispatcher.AbstractSystemService;
import com.alvitra.sef.enums.ComponentState;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;
import com.alvitra.sef.security.SecurityManager;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.sef.trace.TraceConfigurator;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Boots one node in this JVM from a configuration file and reads console commands, one a line, on
 * standard input; replies go to standard output.
 * mvn -q exec:java [-Dexec.args=<config file>]          (default: stubs/node.properties)
 * prints "READY <node>" once booted; end of input quits.
 *
 * Commands (<service> = <type>.<name> or <name>):
 *   request <service> <user> <request-id> [<json>]
 *       sends event.redsquare.request carrying RedSquareRequestWrapper(request-id, json) (json "{}" if absent)
 *       to that one service through a ServiceAccessor, from the client Client_HTTP.<user>@redsquare;
 *       prints the data of the reply's RedSquareResponseWrapper as JSON.
 *   raise <event-id> [corr=<id>] [group=<id>] [key=<key>] [source=<component>] [<property>=<value> ...] [data=<json>]
 *       raises an event made by EventDatagramFactory.createEvent(event-id) with these header fields and
 *       string properties; source defaults to <node>//Console; data= takes the rest of the line, read as
 *       the class of the prototype's data, else as plain JSON (a BytesEvent gets the text's bytes).
 *       Prints "RAISED <id>".
 *   stop <service>   |   start <service>
 *       changes the service's state (calling its stop() or start()); prints "<type>.<name> <state>".
 *   sql <dataspace> <statement>
 *       runs a language statement on the dataspace; prints the column labels, then one line a row,
 *       cells separated by " | " ("OK" when there is no row set).
 *   quit
 *       stops and destroys the services in reverse order; prints "BYE".
 * A failed command prints "ERROR <reason>". Every event raised on the node prints one line:
 *   EVENT <event-id> <JSON of its data (a DataEvent), its bytes (a BytesEvent), else its properties>
 *
 * Configuration (java.util.Properties; lists are comma separated; <svc> = <type>.<name>):
 *   node.name, node.log.file, node.http.address         node name, trace file, HTTP acceptor "Default"
 *   users = <id>, ...                                   user.<id>.password, .description, .organization,
 *                                                        .groups, .administrator (true: group Administrators),
 *                                                        .fullname, .photo.type, .photo.data (base64): its vCard
 *   dataspaces = <TYPE>.<name>, ...                     created first; dataspace.<TYPE>.<name>.scope
 *                                                        (default OBSERVABLE), .sql.1, .sql.2, ... run in order
 *   services = <svc>, ...                               booted in this order; service.<svc>.class (none: a
 *                                                        plain service with a state only), .state (STARTED,
 *                                                        default, or STOPPED), .service.group, .property.<key>
 */
public class NodeLauncher {

    private static final Pattern DATA = Pattern.compile("(?:^|\\s)data=");

    private final Properties config;
    private final PrintStream out;
    private final List<ServiceContext> services = new ArrayList<>();
    private final JSONSerializer json = HTTPUtils.getJsonSerializerForFabric();
    private boolean quit;

    private NodeLauncher(Properties config, PrintStream out) {
        this.config = config;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        NodeLauncher node = boot(Path.of(args.length > 0 ? args[0] : "stubs/node.properties"), System.out);
        System.out.println("READY " + RuntimeContext.getInstance().getName());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!node.quit && (line = in.readLine()) != null) {
            if (!line.isBlank()) {
                System.out.println(node.execute(line));
            }
        }
        node.quit();
        System.exit(0);
    }

    /** Boots the node the configuration describes; the node-wide state is kept statically, so once a JVM. */
    public static NodeLauncher boot(Path configFile, PrintStream out) throws Exception {
        Properties config = new Properties();
        try (Reader reader = Files.newBufferedReader(configFile)) {
            config.load(reader);
        }
        NodeLauncher node = new NodeLauncher(config, out);
        node.start();
        return node;
    }

    private void start() throws Exception {
        File logFile = new File(get("node.log.file", null));
        if (logFile.getAbsoluteFile().getParentFile() != null) {
            logFile.getAbsoluteFile().getParentFile().mkdirs();
        }
        TraceConfigurator.getInstance().setLogFile(logFile);
        TraceConfigurator.getInstance().setBroadcastAll(false);
        SecurityManager security = new SecurityManager();
        RuntimeContext.reset(get("node.name", null), get("node.http.address", null), security);

        for (String user : list("users")) {
            String prefix = "user." + user + ".";
            security.createUser(user, get(prefix + "password", ""), get(prefix + "description", user));
            security.setUserOrganization(user, get(prefix + "organization", ""));
            for (String group : list(prefix + "groups")) {
                security.addUserToGroup(user, group);
            }
            if (Boolean.parseBoolean(get(prefix + "administrator", "false"))) {
                security.addUserToGroup(user, "Administrators");
            }
            security.getVCard(user).setFullName(get(prefix + "fullname", ""));
            security.getVCard(user).getPhoto().set(optional(prefix + "photo.type"), optional(prefix + "photo.data"));
        }
        for (String id : list("dataspaces")) {
            DataspaceType type = DataspaceType.valueOf(id.substring(0, id.indexOf('.')));
            String name = id.substring(id.indexOf('.') + 1);
            DataspaceManager.get().createDataspace(type, name,
                    EventScope.valueOf(get("dataspace." + id + ".scope", "OBSERVABLE")));
            DataspaceAccessor accessor = new DataspaceAccessor(type, name);
            for (int n = 1; config.containsKey("dataspace." + id + ".sql." + n); n++) {
                String statement = get("dataspace." + id + ".sql." + n, null);
                SLResponse response = accessor.invokeLanguageRequest(statement);
                if (!response.isOK()) {
                    throw new IllegalStateException(id + ": '" + statement + "' failed: " + response.getException());
                }
            }
            accessor.close();
        }
        EventBus.get().addSink("console", this::print);

        for (String id : list("services")) {
            String prefix = "service." + id + ".";
            Map<String, String> properties = new LinkedHashMap<>();
            for (String key : config.stringPropertyNames()) {
                if (key.startsWith(prefix + "property.")) {
                    properties.put(key.substring(prefix.length() + "property.".length()), get(key, null));
                }
            }
            String className = optional(prefix + "class");
            ComponentState state = ComponentState.valueOf(get(prefix + "state", "STARTED"));
            AbstractSystemService service = className == null ? null
                    : (AbstractSystemService) Class.forName(className).getDeclaredConstructor().newInstance();
            ServiceContext ctx = new ServiceContext(id.substring(0, id.indexOf('.')), id.substring(id.indexOf('.') + 1),
                    service, properties, optional(prefix + "service.group"), service == null ? state : ComponentState.STOPPED);
            RuntimeContext.addService(ctx);
            services.add(ctx);
            if (service != null) {
                try {
                    ctx.initService();
                } catch (Exception e) {
                    ctx.setState(ComponentState.FAILED);
                    Trace.logException(this, e, true);
                    out.println("ERROR " + id + " failed to initialize: " + e.getMessage());
                    continue;
                }
                if (state == ComponentState.STARTED) {
                    ctx.startService();
                } else {
                    ctx.setState(state);
                }
            }
        }
    }

    /** Runs one console command and returns what the console prints for it. */
    public String execute(String commandLine) {
        String[] words = commandLine.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        try {
            switch (words[0]) {
                case "request":
                    return request(rest.split("\\s+", 4));
                case "raise":
                    return raise(rest);
                case "stop":
                    return stateChange(service(rest), false);
                case "start":
                    return stateChange(service(rest), true);
                case "sql":
                    return sql(rest.split("\\s+", 2));
                case "quit":
                    quit();
                    return "BYE";
                default:
                    return "ERROR unknown command '" + words[0] + "'";
            }
        } catch (Exception e) {
            Trace.logException(this, e, true);
            return "ERROR " + e;
        }
    }

    /** Stops and destroys the hosted services in reverse boot order. */
    public synchronized void quit() {
        if (quit) {
            return;
        }
        quit = true;
        List<ServiceContext> reversed = new ArrayList<>(services);
        Collections.reverse(reversed);
        for (ServiceContext ctx : reversed) {
            try {
                ctx.stopService();
                if (ctx.getService() != null) {
                    ctx.getService().destroy();
                }
            } catch (Exception e) {
                Trace.logException(this, e, true);
            }
        }
        EventBus.get().removeSink("console");
    }

    private String request(String[] args) throws Exception {
        if (args.length < 3) {
            throw new IllegalArgumentException("usage: request <service> <user> <request-id> [<json>]");
        }
        ServiceContext target = service(args[0]);
        String client = "Client_HTTP." + args[1] + "@redsquare";
        RuntimeContext.getInstance().getModerator().registerClient(client);
        DataEvent event = (DataEvent) EventDatagramFactory.getInstance().createEvent("event.redsquare.request");
        event.setEventSource(client);
        event.setData(new RedSquareRequestWrapper(args[2], args.length > 3 ? args[3] : "{}"));
        EventDatagram reply = new FabricConnection()
                .createServiceAccessor(RuntimeContext.getInstance().getName(), target.getType(), target.getName())
                .invokeServiceRequest(event);
        Object data = reply instanceof DataEvent ? ((DataEvent) reply).getData() : null;
        return toJson(data instanceof RedSquareResponseWrapper ? ((RedSquareResponseWrapper) data).getData() : data);
    }

    private String raise(String rest) throws Exception {
        String data = null;
        Matcher matcher = DATA.matcher(rest);
        if (matcher.find()) {
            data = rest.substring(matcher.end());
            rest = rest.substring(0, matcher.start());
        }
        String[] words = rest.trim().split("\\s+");
        EventDatagram event = EventDatagramFactory.getInstance().createEvent(words[0]);
        event.setEventSource(RuntimeContext.getInstance().getName() + "//Console");
        for (int i = 1; i < words.length; i++) {
            String name = words[i].substring(0, Math.max(words[i].indexOf('='), 0));
            String value = words[i].substring(name.length() + 1);
            switch (name) {
                case "corr" -> event.setCorrelationId(value);
                case "group" -> event.setEventGroupId(value);
                case "key" -> event.setEventKey(value);
                case "source" -> event.setEventSource(value);
                case "" -> throw new IllegalArgumentException("expected name=value: " + words[i]);
                default -> event.setEventStringProperty(name, value);
            }
        }
        if (data != null && event instanceof DataEvent) {
            DataEvent dataEvent = (DataEvent) event;
            Class<?> dataClass = dataEvent.getData() != null ? dataEvent.getData().getClass() : Object.class;
            dataEvent.setData(json.deserialize(dataClass, data));
        } else if (data != null && event instanceof BytesEvent) {
            ((BytesEvent) event).setBytes(data.getBytes(StandardCharsets.UTF_8));
        } else if (data != null) {
            throw new IllegalArgumentException(words[0] + " carries no data");
        }
        EventBus.get().raise(event);
        return "RAISED " + words[0];
    }

    private static String stateChange(ServiceContext ctx, boolean start) {
        if (start) {
            ctx.startService();
        } else {
            ctx.stopService();
        }
        return ctx.getType() + "." + ctx.getName() + " " + ctx.getState();
    }

    private String sql(String[] args) throws Exception {
        Dataspace dataspace = DataspaceManager.get().lookup(args[0]);
        if (dataspace == null || args.length < 2) {
            return "ERROR " + (dataspace == null ? "unknown dataspace '" + args[0] + "'" : "no statement");
        }
        DataspaceAccessor accessor = new FabricConnection().createDataspaceAccessor(dataspace.getDataspaceType(), args[0]);
        try {
            SLResponse response = accessor.invokeLanguageRequest(args[1]);
            if (!response.isOK()) {
                Throwable cause = response.getException();
                return ("ERROR " + (cause != null ? cause.getMessage() : response.getText())).replace('\n', ' ');
            }
            RowSet rows = response.getRowSet();
            if (rows == null) {
                return "OK";
            }
            RowMetaData meta = rows.getRowMetaData();
            StringJoiner lines = new StringJoiner("\n");
            StringJoiner labels = new StringJoiner(" | ");
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                labels.add(meta.getColumnLabel(i));
            }
            lines.add(labels.toString());
            for (Object[] row : rows.getRows()) {
                StringJoiner cells = new StringJoiner(" | ");
                for (Object cell : row) {
                    cells.add(String.valueOf(cell));
                }
                lines.add(cells.toString());
            }
            return lines.toString();
        } finally {
            accessor.close();
        }
    }

    private ServiceContext service(String name) {
        ServiceContext found = RuntimeContext.getInstance().lookupService(name);
        for (ServiceContext ctx : services) {
            if (found == null && ctx.getName().equals(name)) {
                found = ctx;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("unknown service '" + name + "'");
        }
        return found;
    }

    private void print(EventDatagram event) {
        Object body = event instanceof DataEvent ? ((DataEvent) event).getData()
                : event instanceof BytesEvent ? ((BytesEvent) event).getBytes() : event.getEventProperties();
        out.println("EVENT " + event.getEventId() + " " + toJson(body));
    }

    private String toJson(Object value) {
        try {
            return json.serialize(value);
        } catch (Exception e) {
            return String.valueOf(value);
        }
    }

    /** The trimmed value, the fallback if absent; a null fallback makes the key required. */
    private String get(String key, String fallback) {
        String value = config.getProperty(key);
        if (value == null && fallback == null) {
            throw new IllegalArgumentException("missing configuration key " + key);
        }
        return value == null ? fallback : value.trim();
    }

    private String optional(String key) {
        return config.containsKey(key) ? get(key, null) : null;
    }

    private List<String> list(String key) {
        List<String> items = new ArrayList<>();
        for (String item : get(key, "").split(",")) {
            if (!item.isBlank()) {
                items.add(item.trim());
            }
        }
        return items;
    }
}
