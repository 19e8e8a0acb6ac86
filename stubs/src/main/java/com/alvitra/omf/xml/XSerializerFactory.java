// Stand-in for the absent event fabric: hands out XML serializers.
package com.alvitra.omf.xml;

public class XSerializerFactory {

    public XSerializer createSerializer(String name) {
        return new XSerializer(name);
    }
}
