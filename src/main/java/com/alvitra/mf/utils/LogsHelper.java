/*
 * Reads the tail of a trace file in fixed-size chunks, splits the text into trace records and
 * trims them to chosen levels and a date window; it also builds single records from map events.
 * getLogTraceRecords drives the flow: each chunk goes through LogSplitter, then filterByLevel and
 * filterByTimestamp run only over records added since the previous chunk, tracked by a running
 * count. Dates become epoch milliseconds, where 0 means that bound is not applied.
 */
package com.alvitra.mf.utils;

import com.alvitra.Trace;
import com.alvitra.Trace.Level;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.event.MapEvent;
import com.alvitra.sef.trace.LogSplitter;
import com.alvitra.sef.trace.TraceRecord;
import com.alvitra.tools.tailer.impl.FileTailerInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.stream.Collectors;

public class LogsHelper {

    /**
     * Returns records from the last countLines lines of traceFile; a failure while opening or
     * processing the file is logged, and the records gathered so far are returned.
     */
    public static List<TraceRecord> getLogTraceRecords(File traceFile, int countLines, List<Level> logLevels,  String startDate, String stopDate) {
        List<TraceRecord> records = new ArrayList<>();

        try (FileTailerInputStream ins = new FileTailerInputStream(traceFile.toPath(), countLines, null)) {
            LogSplitter splitter = new LogSplitter();
            long startTimestamp = convertDateToTimestamp("startDate", startDate);
            long stopTimestamp = convertDateToTimestamp("stopDate", stopDate);
            // Level names are upper-cased, so the matching in filterByLevel ignores case on both
            // sides.
            Set<String> setLevelString = logLevels.stream().map(i -> i.toString().toUpperCase()).collect(Collectors.toSet());

            int dataLen = 0;
            int previousRecordsCount = 0;
            byte[] bufferData = new byte[8192];
            BufferedInputStream buffer = new BufferedInputStream(ins);
            try {
                while ((dataLen = buffer.read(bufferData, 0, bufferData.length)) > 0){
                    splitter.split(new String(bufferData, 0, dataLen), records);
                    // Checked on the newest raw record before filtering: once a record is past the
                    // stop date, the loop ends after this chunk is filtered.
                    boolean stopReading = records.size() > 0 && stopTimestamp > 0 && records.get(records.size()-1).getTimestamp() > stopTimestamp;
                    records = filterByLevel(records, previousRecordsCount, setLevelString);
                    records = filterByTimestamp(records, previousRecordsCount, startTimestamp, stopTimestamp);
                    // Records below this index are already filtered, so the next pass only handles
                    // what the splitter appends after them.
                    previousRecordsCount = records.size();
                    if (stopReading){
                        break;
                    }
                }

            } catch (Exception e) {
                // a read error ends reading; what was read so far is still processed below
            }

            // A final split with null input runs after reading, and its output is filtered from
            // the same index as the last chunk's output.
            splitter.split(null, records);
            records = filterByLevel(records, previousRecordsCount, setLevelString);
            records = filterByTimestamp(records, previousRecordsCount, startTimestamp, stopTimestamp);

        } catch (Exception ex) {
            Trace.logException(LogsHelper.class, ex, true);
        }
        return records;
    }

    /**
     * Filter list by log levels
     * @param startIndex start index in records array
     */
    private static List<TraceRecord> filterByLevel(List<TraceRecord> records, int startIndex, Set<String> setLevelString) {
        // With no levels given, or with DEBUG, ERROR and INFO all chosen, every record is kept
        // without scanning.
        if (setLevelString.size() == 0 || (setLevelString.contains(Level.DEBUG.toString()) && setLevelString.contains(Level.ERROR.toString()) && setLevelString.contains(Level.INFO.toString()))){
            return records;
        }
        if (startIndex >= records.size()){
            return records;
        }

        ListIterator<TraceRecord> itr = records.listIterator(startIndex);
        while (itr.hasNext()){
            TraceRecord record = itr.next();
            if (!setLevelString.contains(record.getLevel().toUpperCase())){
                itr.remove();
            }
        }
        return records;
    }

    /**
     * Filter list by timestamp
     * @param startTimestamp start date timestamp (can be 0)
     * @param stopTimestamp stop date timestamp (can be 0)
     * @param startIndex index to start filtering in records array
     */
    private static List<TraceRecord> filterByTimestamp(List<TraceRecord> records, int startIndex, long startTimestamp, long stopTimestamp) {
        // Keeps the run between the last record earlier than the start and the first record later
        // than the stop, which suits records in time order. For example, timestamps 5, 10, 15, 20
        // with start 8 and stop 17 give startRecordIndex 1 and stopRecordIndex 3, leaving 10 and
        // 15.
        if (startTimestamp > 0 || stopTimestamp > 0){
            int startRecordIndex = 0, stopRecordIndex = records.size();
            for (int i = startIndex; i < records.size(); i ++){
                TraceRecord r = records.get(i);

                if (startTimestamp > 0 && r.getTimestamp() < startTimestamp){
                    startRecordIndex = i + 1;
                    continue;
                }

                if (stopTimestamp > 0 && r.getTimestamp() > stopTimestamp){
                    stopRecordIndex = i;
                    break;
                }
            }

            if (startRecordIndex != startIndex || stopRecordIndex != records.size()){
                // subList is a view over the same backing list, so later appends and removals go
                // through it.
                records = records.subList(startRecordIndex, stopRecordIndex);
            }
        }
        return records;
    }

    /**
     * Null, blank or unparsable input yields 0, which the filters treat as no bound; a parse
     * failure is also logged with the parameter name.
     */
    private static long convertDateToTimestamp(String name, String dt) {
        if (dt != null && dt.trim().length() > 0) {
            try {
                return LogSplitter.createDateFormat().parse(dt).getTime();
            } catch (ParseException ex) {
                Trace.logError(LogsHelper.class, "Invalid {} date format {}.", new Object[]{name, dt});
                Trace.logException(LogsHelper.class, ex, true);
                return 0;
            }
        } 
        return 0;
    }
    
    /**
     * Copies five event properties into a new record; returns null if reading any of them throws
     * SDOException.
     */
    public static TraceRecord createTraceRecordFromTraceLogMapEvent(MapEvent mapEvent) {
        try {
            TraceRecord rec = new TraceRecord();
            rec.setTimestamp(mapEvent.getEventLongProperty("logTimestamp"));
            rec.setLevel(mapEvent.getEventStringProperty("level"));
            rec.setMessage(mapEvent.getEventStringProperty("message"));
            rec.setComponent(mapEvent.getEventStringProperty("component"));
            rec.setEntity(mapEvent.getEventStringProperty("entity"));
            return rec;
        } catch (SDOException ex) {
            return null;
        }
    }

}
