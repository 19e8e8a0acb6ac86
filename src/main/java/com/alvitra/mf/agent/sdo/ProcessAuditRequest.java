package com.alvitra.mf.agent.sdo;

import com.alvitra.mf.agent.enums.AuditTypeEnum;
import com.alvitra.sdo.CloneableDataObject;

/**
 * Selects audit entries of one process. step and auditId pick a single entry; a null type means
 * the process audit.
 */
public class ProcessAuditRequest extends CloneableDataObject {

    private String processId = null;
    private String step = null;
    private String processType = null;
    private Long auditId = null;
    private AuditTypeEnum type = null;

    public String getProcessId() {
        return processId;
    }

    public String getStep() {
        return step;
    }

    public String getProcessType() {
        return processType;
    }

    public Long getAuditId() {
        return auditId;
    }

    public AuditTypeEnum getType() {
        return type;
    }
}
