// Stand-in for the absent event fabric: failure of a component accessor.
package com.alvitra.sef.accessor;

public class FabricComponentAccessorException extends RuntimeException {

    public FabricComponentAccessorException(String message) {
        super(message);
    }
}
