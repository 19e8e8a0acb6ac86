/*
 * Copies every row of a RowSet into a new RedSquareRowSet sized from the source's column and row
 * counts. Timestamp, Integer and Long values are turned into their string forms, and other values
 * pass through unchanged.
 */
package com.alvitra.mf.utils;

import com.alvitra.mf.agent.sdo.RedSquareRowSet;
import com.alvitra.sdo.rowset.RowSet;

import java.sql.SQLException;
import java.sql.Timestamp;

public class RowSetUtils {

    public static RedSquareRowSet initFromRowSet(RowSet rowSet) throws com.alvitra.repository.cache.IllegalStateException, SQLException {
        int columnCount = rowSet.getRowMetaData().getColumnCount();
        int rowCount = rowSet.getRowCount();

        RedSquareRowSet sdoRowSet = new RedSquareRowSet(columnCount, rowCount);

        // Rewinds the cursor so copying starts at the first row, whatever the current position.
        rowSet.beforeFirst();
        while (rowSet.next()) {
            Object[] rowData = new Object[columnCount];
            for (int i = 1; i <= columnCount; i++) {
                Object columnVal = rowSet.getObject(i);
                if (columnVal instanceof Timestamp){
                    columnVal = columnVal.toString();
                }
                if (columnVal instanceof Integer){
                    columnVal = columnVal.toString();
                }
                if (columnVal instanceof Long){
                    columnVal = columnVal.toString();
                }
                // Source columns are 1-based, while the row array is 0-based.
                rowData[i-1] = columnVal;
            }
            sdoRowSet.addRow(rowData);
        }

        sdoRowSet.compact();
        return sdoRowSet;
    }

}
