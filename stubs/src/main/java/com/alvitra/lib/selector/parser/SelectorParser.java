// Stand-in for the absent event fabric: parser of selectors over event properties and header fields.
package com.alvitra.lib.selector.parser;

import com.alvitra.lib.selector.SelectorExpression;
import com.alvitra.lib.selector.SelectorFormatException;
import com.alvitra.sdo.ImmutableEventDatagram;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Grammar, keywords without regard to case:
 *   or := and (OR and)*;  and := not (AND not)*;  not := NOT not | '(' or ')' | operand op operand
 *   operand := identifier | 'string' ('' inside is a quote) | number;  op := = <> < > <= >=
 * An identifier names an event property; else a header field (eventId, eventSource, correlationId,
 * eventGroupId, eventKey); else nothing, and a comparison with nothing is false.
 * Numbers (and numeric text compared with a number) compare as numbers, the rest as text.
 */
public class SelectorParser {

    private static final SelectorExpression ALL = new SelectorExpression() {
        @Override
        public boolean matches(ImmutableEventDatagram event) {
            return true;
        }
    };

    private final String text;
    private final List<String> tokens;
    private int position;

    private SelectorParser(String text) {
        this.text = text;
        this.tokens = tokenize(text);
    }

    /** Null or blank text matches every event. */
    public static SelectorExpression parse(String text) throws SelectorFormatException {
        if (text == null || text.isBlank()) {
            return ALL;
        }
        SelectorParser parser = new SelectorParser(text);
        SelectorExpression expression = parser.or();
        if (parser.position < parser.tokens.size()) {
            throw parser.error("unexpected '" + parser.tokens.get(parser.position) + "'");
        }
        return expression;
    }

    private SelectorExpression or() {
        SelectorExpression left = and();
        while (accept("OR")) {
            SelectorExpression a = left;
            SelectorExpression b = and();
            left = new SelectorExpression() {
                @Override
                public boolean matches(ImmutableEventDatagram event) {
                    return a.matches(event) || b.matches(event);
                }
            };
        }
        return left;
    }

    private SelectorExpression and() {
        SelectorExpression left = not();
        while (accept("AND")) {
            SelectorExpression a = left;
            SelectorExpression b = not();
            left = new SelectorExpression() {
                @Override
                public boolean matches(ImmutableEventDatagram event) {
                    return a.matches(event) && b.matches(event);
                }
            };
        }
        return left;
    }

    private SelectorExpression not() {
        if (accept("NOT")) {
            SelectorExpression inner = not();
            return new SelectorExpression() {
                @Override
                public boolean matches(ImmutableEventDatagram event) {
                    return !inner.matches(event);
                }
            };
        }
        if (accept("(")) {
            SelectorExpression inner = or();
            if (!accept(")")) {
                throw error("missing ')'");
            }
            return inner;
        }
        String left = operand();
        String op = next();
        if (!List.of("=", "<>", "<", ">", "<=", ">=").contains(op)) {
            throw error("expected a comparison instead of '" + op + "'");
        }
        return new Comparison(left, op, operand());
    }

    private String operand() {
        String token = next();
        char c = token.charAt(0);
        if (Character.isDigit(c) || c == '-' || c == '.') {
            try {
                new BigDecimal(token);
            } catch (NumberFormatException e) {
                throw error("bad number '" + token + "'");
            }
            return token;
        }
        if (c == '\'' || isIdentifierStart(c) && !isKeyword(token)) {
            return token;
        }
        throw error("expected a name or a value instead of '" + token + "'");
    }

    private boolean accept(String token) {
        if (position < tokens.size() && tokens.get(position).equalsIgnoreCase(token)) {
            position++;
            return true;
        }
        return false;
    }

    private String next() {
        if (position >= tokens.size()) {
            throw error("unexpected end");
        }
        return tokens.get(position++);
    }

    private SelectorFormatException error(String reason) {
        return new SelectorFormatException("Invalid selector \"" + text + "\": " + reason + ".");
    }

    private List<String> tokenize(String s) {
        List<String> result = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (c == '\'') {
                i++;
                while (true) {
                    if (i >= s.length()) {
                        throw error("unterminated string");
                    }
                    if (s.charAt(i) == '\'') {
                        if (i + 1 < s.length() && s.charAt(i + 1) == '\'') {
                            i += 2;
                            continue;
                        }
                        i++;
                        break;
                    }
                    i++;
                }
            } else if (Character.isDigit(c) || (c == '-' || c == '.') && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1))) {
                i++;
                while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    i++;
                }
            } else if (isIdentifierStart(c)) {
                while (i < s.length() && (Character.isJavaIdentifierPart(s.charAt(i)) || s.charAt(i) == '.')) {
                    i++;
                }
            } else if (c == '<' && i + 1 < s.length() && (s.charAt(i + 1) == '>' || s.charAt(i + 1) == '=')
                    || c == '>' && i + 1 < s.length() && s.charAt(i + 1) == '=') {
                i += 2;
            } else if ("=<>()".indexOf(c) >= 0) {
                i++;
            } else {
                throw error("unexpected character '" + c + "'");
            }
            result.add(s.substring(start, i));
        }
        return result;
    }

    private static boolean isIdentifierStart(char c) {
        return Character.isJavaIdentifierStart(c);
    }

    private static boolean isKeyword(String token) {
        return token.equalsIgnoreCase("AND") || token.equalsIgnoreCase("OR") || token.equalsIgnoreCase("NOT");
    }

    /** operand op operand; an operand is kept as its token. */
    private static final class Comparison extends SelectorExpression {

        private final String left;
        private final String op;
        private final String right;

        Comparison(String left, String op, String right) {
            this.left = left;
            this.op = op;
            this.right = right;
        }

        @Override
        public boolean matches(ImmutableEventDatagram event) {
            Object a = value(left, event);
            Object b = value(right, event);
            if (a == null || b == null) {
                return false;
            }
            int order;
            BigDecimal x = number(a, b);
            BigDecimal y = number(b, a);
            if (x != null && y != null) {
                order = x.compareTo(y);
            } else {
                order = a.toString().compareTo(b.toString());
            }
            switch (op) {
                case "=":
                    return order == 0;
                case "<>":
                    return order != 0;
                case "<":
                    return order < 0;
                case ">":
                    return order > 0;
                case "<=":
                    return order <= 0;
                default:
                    return order >= 0;
            }
        }

        /** value as a number when it is one, or numeric text compared with a number; else null. */
        private static BigDecimal number(Object value, Object other) {
            if (!(value instanceof Number) && !(other instanceof Number)) {
                return null;
            }
            try {
                return new BigDecimal(value.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }

        private static Object value(String token, ImmutableEventDatagram event) {
            char c = token.charAt(0);
            if (c == '\'') {
                return token.substring(1, token.length() - 1).replace("''", "'");
            }
            if (Character.isDigit(c) || c == '-' || c == '.') {
                return new BigDecimal(token);
            }
            return resolve(token, event);
        }

        private static Object resolve(String name, ImmutableEventDatagram event) {
            for (Map.Entry<String, Object> property : event.getEventProperties().entrySet()) {
                if (property.getKey().equalsIgnoreCase(name)) {
                    return property.getValue();
                }
            }
            switch (name.toLowerCase()) {
                case "eventid":
                    return event.getEventId();
                case "eventsource":
                    return event.getEventSource();
                case "correlationid":
                    return event.getCorrelationId();
                case "eventgroupid":
                    return event.getEventGroupId();
                case "eventkey":
                    return event.getEventKey();
                default:
                    return null;
            }
        }
    }
}
