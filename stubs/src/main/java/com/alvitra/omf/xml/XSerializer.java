// Stand-in for the absent event fabric: object <-> XML serializer of the node.
package com.alvitra.omf.xml;

import com.alvitra.omf.serializer.SerializerException;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.security.AnyTypePermission;

/** Reads only XML written on this node, so every type is allowed. */
public class XSerializer {

    private final String name;
    private final XStream xstream = new XStream();

    XSerializer(String name) {
        this.name = name;
        xstream.addPermission(AnyTypePermission.ANY);
        xstream.setClassLoader(XSerializer.class.getClassLoader());
    }

    /** Writes (and reads) the system attribute (e.g. "class") under the alias (e.g. "SemanticType"). */
    public void mapAttribute(String alias, String systemAttribute) {
        xstream.aliasSystemAttribute(alias, systemAttribute);
    }

    public String serialize(Object object) {
        try {
            return xstream.toXML(object);
        } catch (XStreamException e) {
            throw new SerializerException(name + ": cannot serialize " + object.getClass().getName() + ": " + e.getMessage(), e);
        }
    }

    /** root: the name the caller gives the document; the document's own root element decides its type. */
    public Object deserialize(String root, String xml) {
        try {
            return xstream.fromXML(xml);
        } catch (XStreamException e) {
            throw new SerializerException(name + ": cannot read '" + root + "': " + e.getMessage(), e);
        }
    }
}
