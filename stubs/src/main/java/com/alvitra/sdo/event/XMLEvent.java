// Stand-in for the absent event fabric: a data event whose data is read as XML.
package com.alvitra.sdo.event;

import com.alvitra.omf.xml.XSerializer;
import com.alvitra.omf.xml.XSerializerFactory;

public class XMLEvent extends DataEvent {

    private static final long serialVersionUID = 1L;

    private static XSerializer serializer;

    /** The data itself when it is a String, else its XML. */
    public String getXML() {
        Object data = getData();
        if (data == null || data instanceof String) {
            return (String) data;
        }
        return serializer().serialize(data);
    }

    private static synchronized XSerializer serializer() {
        if (serializer == null) {
            serializer = new XSerializerFactory().createSerializer("XMLEvent");
            serializer.mapAttribute("SemanticType", "class");
        }
        return serializer;
    }
}
