// Stand-in for the absent event fabric: parser of the trigger language.
package com.alvitra.sef.service.mf.impl;

import com.alvitra.sef.evtrigger.EventTriggerDefinition;
import com.alvitra.sef.evtrigger.EventTriggerDefinition.Action;
import com.alvitra.slex.lang.DSLStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The trigger language, one statement per trigger (keywords in any case):
 * <pre>
 * create event trigger "Name" on [id1, id2] as { action; }
 * action:  this.method(arg)                          call only
 *          raise event this.method(arg) [on [id]]    raise the result (with [id]: a new event id carrying it)
 *          reply event this.method(arg) [on [id]]    answer a request with the result, the same way
 * arg:     event | data | nothing                    the event, its data (bytes of a BytesEvent), no argument
 * </pre>
 */
public class CreateEventTriggerOperationImpl {

    private static final Pattern TRIGGER = Pattern.compile("\\s*create\\s+event\\s+trigger\\s+\"([^\"]+)\"\\s+on\\s+"
            + "\\[([^\\]]*)\\]\\s*as\\s*\\{\\s*(.*?)\\s*;?\\s*\\}\\s*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern ACTION = Pattern.compile("(?:(raise|reply)\\s+event\\s+)?this\\.(\\w+)\\(\\s*(event|data)?"
            + "\\s*\\)(?:\\s+on\\s+\\[\\s*([^\\]\\s]+)\\s*\\])?", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public DSLStatement parseDsl(String text) {
        return new DSLStatement(text);
    }

    public static EventTriggerDefinition parseEventTriggerSlangDefinition(DSLStatement statement) {
        Matcher trigger = TRIGGER.matcher(statement.getText());
        if (!trigger.matches()) {
            throw new IllegalArgumentException("Not a create event trigger statement: " + statement.getText());
        }
        Matcher action = ACTION.matcher(trigger.group(3));
        if (!action.matches()) {
            throw new IllegalArgumentException("Unsupported trigger action: " + trigger.group(3));
        }
        List<String> sources = new ArrayList<>();
        for (String source : trigger.group(2).split(",")) {
            source = source.trim().replace("\"", "");
            if (!source.isEmpty()) {
                sources.add(source);
            }
        }
        Action kind = action.group(1) == null ? Action.CALL : Action.valueOf(action.group(1).toUpperCase());
        String argument = action.group(3) == null ? null : action.group(3).toLowerCase();
        return new EventTriggerDefinition(trigger.group(1), sources, kind, action.group(2), argument, action.group(4));
    }
}
