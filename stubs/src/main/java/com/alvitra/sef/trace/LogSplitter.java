// Stand-in for the absent event fabric: reads trace log text back into records.
package com.alvitra.sef.trace;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Splits text in the line format Trace writes,
 * {@code <timestamp> <LEVEL> [<component>] [<entity>] <message>}, into TraceRecords. Text after
 * the last line end is kept until more text arrives or {@code split(null, ..)} flushes it. Lines
 * not in that format are skipped.
 */
public class LogSplitter {

    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    private final DateFormat dateFormat = createDateFormat();

    private final StringBuilder pending = new StringBuilder();

    public LogSplitter() {
    }

    /** The timestamp format of the trace log, e.g. 2025-01-31 13:45:07.123. */
    public static DateFormat createDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
        format.setLenient(false);
        return format;
    }

    /** Adds the records of every complete line of chunk to out; null flushes the kept text. */
    public void split(String chunk, List<TraceRecord> out) {
        if (chunk == null) {
            String rest = pending.toString();
            pending.setLength(0);
            addRecord(rest, out);
            return;
        }
        pending.append(chunk);
        int start = 0;
        int end;
        while ((end = pending.indexOf("\n", start)) >= 0) {
            addRecord(pending.substring(start, end), out);
            start = end + 1;
        }
        pending.delete(0, start);
    }

    private void addRecord(String line, List<TraceRecord> out) {
        TraceRecord record = parse(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
        if (record != null) {
            out.add(record);
        }
    }

    private TraceRecord parse(String line) {
        ParsePosition position = new ParsePosition(0);
        Date date = dateFormat.parse(line, position);
        int at = position.getIndex();
        if (date == null || !line.startsWith(" ", at)) {
            return null;
        }
        int levelEnd = line.indexOf(" [", at + 1);
        int componentEnd = levelEnd < 0 ? -1 : line.indexOf("] [", levelEnd + 2);
        int entityEnd = componentEnd < 0 ? -1 : line.indexOf("] ", componentEnd + 3);
        if (entityEnd < 0) {
            return null;
        }
        TraceRecord record = new TraceRecord();
        record.setTimestamp(date.getTime());
        record.setLevel(line.substring(at + 1, levelEnd));
        record.setComponent(line.substring(levelEnd + 2, componentEnd));
        record.setEntity(line.substring(componentEnd + 3, entityEnd));
        record.setMessage(unescape(line.substring(entityEnd + 2)));
        return record;
    }

    private static String unescape(String text) {
        if (text.indexOf('\\') < 0) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                char next = text.charAt(++i);
                out.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
