// Stand-in for the absent event fabric: helpers of the HTTP server.
package com.alvitra.sef.network.http.server.utils;

import com.alvitra.omf.json.jackson.JSONSerializer;

public class HTTPUtils {

    private static final JSONSerializer JSON = new JSONSerializer();

    public static JSONSerializer getJsonSerializerForFabric() {
        return JSON;
    }
}
