package com.alvitra.mf.agent.sdo;

import com.alvitra.sdo.CloneableDataObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A table sent as data: a column count and rows of Object[], with no column labels. The rows
 * argument of the constructor is only the initial capacity; compact trims the storage to the rows
 * added. The target process type and id name the process the rows describe, when there is one.
 */
public class RedSquareRowSet extends CloneableDataObject {

    private int columns;
    private ArrayList<Object[]> rows;
    private String targetProcessType = null;
    private String targetProcessId = null;

    public RedSquareRowSet() {
        this.rows = new ArrayList<Object[]>();
    }

    public RedSquareRowSet(int columns, int rows) {
        this.columns = columns;
        this.rows = new ArrayList<Object[]>(rows);
    }

    /**
     * Keeps the array itself, not a copy.
     */
    public void addRow(Object[] row) {
        rows.add(row);
    }

    public void compact() {
        rows.trimToSize();
    }

    public int getColumns() {
        return columns;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    public void setTargetProcessType(String targetProcessType) {
        this.targetProcessType = targetProcessType;
    }

    public String getTargetProcessType() {
        return targetProcessType;
    }

    public void setTargetProcessId(String targetProcessId) {
        this.targetProcessId = targetProcessId;
    }

    public String getTargetProcessId() {
        return targetProcessId;
    }
}
