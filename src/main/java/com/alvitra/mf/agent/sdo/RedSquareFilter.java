/*
 * Holds a record limit and a selector string that are fixed at construction. There are no setters,
 * so neither value can change afterwards.
 */
package com.alvitra.mf.agent.sdo;

import com.alvitra.sdo.CloneableDataObject;

public class RedSquareFilter extends CloneableDataObject {
    

    private int maxRecordsNumber;
    private String selector;


    public RedSquareFilter(int maxRecordsNumber, String selector) {
        this.maxRecordsNumber = maxRecordsNumber;
        this.selector = selector;
    }

    public int getMaxRecordsNumber() {
        return maxRecordsNumber;
    }

    public String getSelector() {
        return selector;
    }

}
