package com.alvitra.mf.agent.sdo;

import com.alvitra.mf.agent.enums.ProcessesRetrievalStrategy;
import com.alvitra.sdo.CloneableDataObject;

/**
 * Asks for the processes of one process type. processNumber is how many to return (the page size
 * for PAGING) and pageNumber counts from 1. A null order or filter leaves the defaults in place.
 */
public class ProcessListRequest extends CloneableDataObject {

    private String processType = null;
    private String order = null;
    private String filter = null;
    private ProcessesRetrievalStrategy strategy = null;
    private int processNumber;
    private int pageNumber;

    public String getProcessType() {
        return processType;
    }

    public String getOrder() {
        return order;
    }

    public String getFilter() {
        return filter;
    }

    public ProcessesRetrievalStrategy getStrategy() {
        return strategy;
    }

    public int getProcessNumber() {
        return processNumber;
    }

    public int getPageNumber() {
        return pageNumber;
    }
}
