// Stand-in for the absent event fabric: an in-memory table with a cursor, e.g. a copy of a query result.
package com.alvitra.sdo.rowset;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** Columns count from 1; absolute(n) counts rows from 0. Labels match without regard to case. */
public class RowSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private final RowMetaData metaData;
    private final List<Object[]> rows = new ArrayList<>();
    private int cursor = -1;

    public RowSet() {
        this(new RowMetaData());
    }

    public RowSet(RowMetaData metaData) {
        this.metaData = metaData;
    }

    public RowSet(String... columnLabels) {
        this(new RowMetaData(columnLabels));
    }

    /** Copies every remaining row of the result set. */
    public static RowSet fromResultSet(ResultSet resultSet) throws SQLException {
        ResultSetMetaData meta = resultSet.getMetaData();
        String[] labels = new String[meta.getColumnCount()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = meta.getColumnLabel(i + 1);
        }
        RowSet rowSet = new RowSet(labels);
        while (resultSet.next()) {
            Object[] row = new Object[labels.length];
            for (int i = 0; i < labels.length; i++) {
                row[i] = resultSet.getObject(i + 1);
            }
            rowSet.addRow(row);
        }
        return rowSet;
    }

    public RowMetaData getRowMetaData() {
        return metaData;
    }

    public void addRow(Object[] row) {
        rows.add(row);
    }

    public List<Object[]> getRows() {
        return rows;
    }

    public int getRowCount() {
        return rows.size();
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public boolean next() throws SQLException {
        if (cursor < rows.size()) {
            cursor++;
        }
        return cursor < rows.size();
    }

    public boolean first() throws SQLException {
        cursor = 0;
        return !rows.isEmpty();
    }

    public void beforeFirst() throws SQLException {
        cursor = -1;
    }

    /** row: 0-based; false (and no current row) when out of range. */
    public boolean absolute(int row) throws SQLException {
        cursor = row < 0 ? -1 : Math.min(row, rows.size());
        return row >= 0 && row < rows.size();
    }

    /** column: 1-based. */
    public Object getObject(int column) throws SQLException {
        if (cursor < 0 || cursor >= rows.size()) {
            throw new SQLException("No current row.");
        }
        Object[] row = rows.get(cursor);
        if (column < 1 || column > row.length) {
            throw new SQLException("No column " + column + ".");
        }
        return row[column - 1];
    }

    public Object getObject(String label) throws SQLException {
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            if (metaData.getColumnLabel(i).equalsIgnoreCase(label)) {
                return getObject(i);
            }
        }
        throw new SQLException("No column '" + label + "'.");
    }

    public String getString(int column) throws SQLException {
        Object value = getObject(column);
        return value == null ? null : value.toString();
    }

    public String getString(String label) throws SQLException {
        Object value = getObject(label);
        return value == null ? null : value.toString();
    }

    /** 0 for null. */
    public int getInt(int column) throws SQLException {
        Object value = getObject(column);
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new SQLException("Column " + column + " is not a number: " + value, e);
        }
    }
}
