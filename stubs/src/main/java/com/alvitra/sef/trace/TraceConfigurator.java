// Stand-in for the absent event fabric: where the trace log goes and whether it is broadcast.
package com.alvitra.sef.trace;

import java.io.File;

public final class TraceConfigurator {

    private static final TraceConfigurator INSTANCE = new TraceConfigurator();

    private volatile File logFile;

    private volatile boolean broadcastAll;

    private TraceConfigurator() {
    }

    public static TraceConfigurator getInstance() {
        return INSTANCE;
    }

    /** The file Trace appends to; null when the node has none. */
    public File getLogFile() {
        return logFile;
    }

    public void setLogFile(File logFile) {
        this.logFile = logFile;
    }

    /** When on, every trace record is also raised as the event event.log.Trace. */
    public void setBroadcastAll(boolean broadcastAll) {
        this.broadcastAll = broadcastAll;
    }

    public boolean isBroadcastAll() {
        return broadcastAll;
    }
}
