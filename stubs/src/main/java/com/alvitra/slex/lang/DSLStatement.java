// Stand-in for the absent event fabric: the text of one statement of the trigger language.
package com.alvitra.slex.lang;

public class DSLStatement {

    private final String text;

    public DSLStatement(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
