// Stand-in for the absent event fabric: malformed event selector of a consumer.
package com.alvitra.sef;

public class EventSelectorFormatException extends RuntimeException {
}
