// Stand-in for the absent event fabric: failure of a serializer.
package com.alvitra.omf.serializer;

public class SerializerException extends RuntimeException {

    public SerializerException(String message, Throwable cause) {
        super(message, cause);
    }
}
