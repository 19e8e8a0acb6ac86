// Stand-in for the absent event fabric: repository cache in a state that does not allow the call.
package com.alvitra.repository.cache;

public class IllegalStateException extends RuntimeException {
}
