// Stand-in for the absent event fabric: an audit record raised as an event.
package com.alvitra.sdo.event;

import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.enums.Severity;

public class AuditEvent implements EventDatagram {

    private static final long serialVersionUID = 1L;

    private final Header header = new Header();

    @Override
    public Header header() {
        return header;
    }

    public enum ContentType { TEXT }

    private String auditData;
    private Severity severity;
    private ContentType contentType;

    public String getAuditData() {
        return auditData;
    }

    public void setAuditData(String auditData) {
        this.auditData = auditData;
    }

    public Severity getSeverity() {
        return severity;
    }

    public void setSeverity(Severity severity) {
        this.severity = severity;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }
}
