// Stand-in for the absent event fabric: string helpers.
package com.alvitra.lib.utils;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {

    /** Every piece between separators, empty ones included; none for null. */
    public static List<String> split(String text, char separator) {
        List<String> pieces = new ArrayList<>();
        if (text == null) {
            return pieces;
        }
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == separator) {
                pieces.add(text.substring(start, i));
                start = i + 1;
            }
        }
        pieces.add(text.substring(start));
        return pieces;
    }
}
