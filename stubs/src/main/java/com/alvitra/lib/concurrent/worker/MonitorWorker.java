// Stand-in for the absent event fabric: a thread that runs a task at a fixed interval.
package com.alvitra.lib.concurrent.worker;

import com.alvitra.Trace;
import com.alvitra.sef.FabricException;

/**
 * start() runs doExecute() every interval (the first time one interval after start) on a daemon
 * thread until stop(), which waits for a running doExecute() to end and then calls doStop(). An
 * exception from doExecute() is logged and the next run still comes.
 */
public abstract class MonitorWorker {

    private static final long STOP_WAIT_MILLIS = 5000;

    private final String name;

    private final String description;

    private final long interval;

    private final Object lock = new Object();

    /** The thread running the loop; null once stopped. */
    private Thread thread;

    protected MonitorWorker(String name, String description, long interval) {
        this.name = name;
        this.description = description;
        this.interval = interval;
    }

    protected abstract void doExecute() throws FabricException;

    protected void doStop() {
    }

    public void start() {
        synchronized (lock) {
            thread = new Thread(this::loop, name);
            thread.setDaemon(true);
            thread.start();
        }
    }

    public void stop() {
        Thread worker;
        synchronized (lock) {
            worker = thread;
            thread = null;
            lock.notifyAll();
        }
        if (worker != null && worker != Thread.currentThread()) {
            try {
                worker.join(STOP_WAIT_MILLIS);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        doStop();
    }

    private void loop() {
        Trace.logDebug(this, "Worker {} started: {}", name, description);
        while (waitInterval()) {
            try {
                doExecute();
            } catch (Exception ex) {
                Trace.logError(this, "Worker {} failed a run.", name);
                Trace.logException(this, ex, true);
            }
        }
        Trace.logDebug(this, "Worker {} stopped.", name);
    }

    /** Waits one interval; false once the worker is stopped. */
    private boolean waitInterval() {
        synchronized (lock) {
            long end = System.currentTimeMillis() + interval;
            long left = interval;
            while (thread == Thread.currentThread() && left > 0) {
                try {
                    lock.wait(left);
                } catch (InterruptedException ex) {
                    return false;
                }
                left = end - System.currentTimeMillis();
            }
            return thread == Thread.currentThread();
        }
    }
}
