// Stand-in for the absent event fabric: general fabric failure.
package com.alvitra.sef;

public class FabricException extends RuntimeException {

    public FabricException(String message) {
        super(message);
    }
}
