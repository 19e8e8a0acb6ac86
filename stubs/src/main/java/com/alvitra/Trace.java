// Stand-in for the absent event fabric: the trace log of the node.
package com.alvitra;

import com.alvitra.runtime.EventBus;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.MapEvent;
import com.alvitra.sef.trace.LogSplitter;
import com.alvitra.sef.trace.TraceConfigurator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Date;

/**
 * Writes each record as one line to the configured log file:
 * {@code <timestamp> <LEVEL> [<component>] [<entity>] <message>}, the timestamp in
 * {@link LogSplitter#createDateFormat()}, the component the source's class name without its
 * package, the entity the logging thread's name, and in the message backslash, CR and LF written
 * as {@code \\}, {@code \r}, {@code \n}. With broadcast on, each record is also raised as the
 * MapEvent {@code event.log.Trace}.
 */
public final class Trace {

    public enum Level { DEBUG, INFO, ERROR }

    private static final String TRACE_EVENT_ID = "event.log.Trace";

    private static final Object FILE_LOCK = new Object();

    private static final ThreadLocal<Boolean> BROADCASTING = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private Trace() {
    }

    public static void logDebug(Object source, String message) {
        log(Level.DEBUG, source, message);
    }

    public static void logDebug(Object source, String message, Object... args) {
        log(Level.DEBUG, source, format(message, args));
    }

    public static void logInfo(Object source, String message) {
        log(Level.INFO, source, message);
    }

    public static void logError(Object source, String message) {
        log(Level.ERROR, source, message);
    }

    public static void logError(Object source, String message, Object... args) {
        log(Level.ERROR, source, format(message, args));
    }

    public static void logException(Object source, Throwable throwable, boolean printStack) {
        String message;
        if (throwable == null) {
            message = "null";
        } else if (printStack) {
            StringWriter text = new StringWriter();
            throwable.printStackTrace(new PrintWriter(text));
            message = text.toString().stripTrailing();
        } else {
            message = throwable.toString();
        }
        log(Level.ERROR, source, message);
    }

    /** Replaces each "{}" in turn with the next argument. */
    static String format(String message, Object[] args) {
        if (message == null || args == null || args.length == 0) {
            return message;
        }
        StringBuilder out = new StringBuilder();
        int from = 0;
        int next = 0;
        int at;
        while (next < args.length && (at = message.indexOf("{}", from)) >= 0) {
            out.append(message, from, at).append(String.valueOf(args[next++]));
            from = at + 2;
        }
        return out.append(message.substring(from)).toString();
    }

    private static void log(Level level, Object source, String message) {
        long timestamp = System.currentTimeMillis();
        String component = componentOf(source);
        String entity = Thread.currentThread().getName();
        String text = message == null ? "null" : message;
        TraceConfigurator config = TraceConfigurator.getInstance();
        write(config.getLogFile(), timestamp, level, component, entity, text);
        if (config.isBroadcastAll() && !BROADCASTING.get()) {
            BROADCASTING.set(Boolean.TRUE);
            try {
                MapEvent event = (MapEvent) EventDatagramFactory.getInstance().createEvent(TRACE_EVENT_ID);
                event.setEventProperty("logTimestamp", timestamp);
                event.setEventProperty("level", level.toString());
                event.setEventProperty("message", text);
                event.setEventProperty("component", component);
                event.setEventProperty("entity", entity);
                EventBus.get().raise(event);
            } catch (RuntimeException ex) {
                write(config.getLogFile(), System.currentTimeMillis(), Level.ERROR, componentOf(Trace.class), entity,
                        "Unable to broadcast a trace record: " + ex);
            } finally {
                BROADCASTING.set(Boolean.FALSE);
            }
        }
    }

    private static String componentOf(Object source) {
        if (source == null) {
            return "";
        }
        String name = source instanceof Class ? ((Class<?>) source).getName() : source.getClass().getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    private static void write(File file, long timestamp, Level level, String component, String entity, String message) {
        if (file == null) {
            return;
        }
        String line = LogSplitter.createDateFormat().format(new Date(timestamp)) + " " + level + " ["
                + field(component) + "] [" + field(entity) + "] " + escape(message) + "\n";
        byte[] bytes = line.getBytes(Charset.defaultCharset());
        synchronized (FILE_LOCK) {
            try (OutputStream out = new FileOutputStream(file, true)) {
                out.write(bytes);
            } catch (IOException ex) {
                // a log file that cannot be written loses the record
            }
        }
    }

    /** Component and entity must not end their bracket early nor break the line. */
    private static String field(String value) {
        return value.replace(']', ')').replace('\r', ' ').replace('\n', ' ');
    }

    private static String escape(String message) {
        return message.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
    }
}
