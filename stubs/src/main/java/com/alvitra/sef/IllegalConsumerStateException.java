// Stand-in for the absent event fabric: consumer used in a state that does not allow it.
package com.alvitra.sef;

public class IllegalConsumerStateException extends RuntimeException {
}
