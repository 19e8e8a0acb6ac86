// Stand-in for the absent event fabric: failure of the event dispatcher.
package com.alvitra.sef;

public class FabricEventDispatcherException extends RuntimeException {
}
