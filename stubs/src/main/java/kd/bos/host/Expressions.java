// Host stand-in: reads a condition written as text ("fieldid like '%a%' and (x = 1 or y is null)")
// into a QFilter: comparisons (=, == as =, !=, <>, >, >=, <, <=, like, not like, ftlike, in, not in,
// is null, is not null) joined by and/or (and binds tighter) and grouped by parentheses; values
// are numbers, true/false, 'quoted text', ? (the next parameter) or the name of a named parameter. A number on the left ("1=2") is a constant.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.orm.query.QFilter;

public final class Expressions {

    private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|-?\\d+(?:\\.\\d+)?|[\\w.]+|==|!=|<>|>=|<=|[=<>(),?])");

    private final List<String> tokens = new ArrayList<>();
    private final Object[] params;
    private Map<String, Object> named = Map.of();
    private int position;
    private int param;

    private Expressions(String text, Object[] params) {
        this.params = params;
        Matcher matcher = TOKEN.matcher(text);
        int end = 0;
        while (matcher.lookingAt()) {
            tokens.add(matcher.group(1));
            end = matcher.end();
            matcher.region(end, text.length());
        }
        if (!text.substring(end).isBlank()) {
            throw new IllegalArgumentException("Cannot read condition " + text);
        }
    }

    public static QFilter parse(String text, Object... params) {
        Expressions reader = new Expressions(text, params);
        QFilter filter = reader.or();
        if (reader.position < reader.tokens.size()) {
            throw new IllegalArgumentException("Cannot read condition " + text);
        }
        return filter;
    }

    /** A condition whose values may be named parameters ("id in ids"); a collection given for in is its values. */
    public static QFilter parse(String text, Map<String, Object> named) {
        Expressions reader = new Expressions(text, new Object[0]);
        reader.named = named;
        QFilter filter = reader.or();
        if (reader.position < reader.tokens.size()) {
            throw new IllegalArgumentException("Cannot read condition " + text);
        }
        return filter;
    }

    private String peek() {
        return position < tokens.size() ? tokens.get(position) : "";
    }

    private boolean accept(String word) {
        if (peek().equalsIgnoreCase(word)) {
            position++;
            return true;
        }
        return false;
    }

    private String next() {
        if (position >= tokens.size()) {
            throw new IllegalArgumentException("Condition ends too early: " + String.join(" ", tokens));
        }
        return tokens.get(position++);
    }

    private QFilter or() {
        QFilter filter = and();
        while (accept("or")) {
            filter.or(and());
        }
        return filter;
    }

    private QFilter and() {
        QFilter filter = comparison();
        while (accept("and")) {
            filter.and(comparison());
        }
        return filter;
    }

    private QFilter comparison() {
        if (accept("(")) {
            QFilter group = or();
            if (!accept(")")) {
                throw new IllegalArgumentException("Missing ) in " + String.join(" ", tokens));
            }
            return group;
        }
        String left = next();
        if (accept("is")) {
            boolean not = accept("not");
            if (!accept("null")) {
                throw new IllegalArgumentException("Expected null after is in " + String.join(" ", tokens));
            }
            return new QFilter(left, not ? "is not null" : "is null");
        }
        String not = accept("not") ? "not " : "";
        String cp = next().toLowerCase();
        cp = "==".equals(cp) ? "=" : cp;
        if ("in".equals(cp)) {
            List<Object> values = new ArrayList<>();
            boolean list = accept("(");
            do {
                Object value = value();
                if (value instanceof Collection) {
                    values.addAll((Collection<?>) value);
                } else {
                    values.add(value);
                }
            } while (accept(","));
            if (list) {
                accept(")");
            }
            return new QFilter(left, not + cp, values);
        }
        return new QFilter(left, not + cp, value());
    }

    private Object value() {
        String token = next();
        if ("?".equals(token)) {
            return params[param++];
        }
        if (named.containsKey(token)) {
            return named.get(token);
        }
        if ("null".equalsIgnoreCase(token)) {
            return null;
        }
        if ("true".equalsIgnoreCase(token) || "false".equalsIgnoreCase(token)) {
            return Boolean.valueOf(token);
        }
        if (token.startsWith("'")) {
            return token.substring(1, token.length() - 1).replace("''", "'");
        }
        if (token.matches("-?\\d+")) {
            return Long.valueOf(token);
        }
        if (token.matches("-?\\d+\\.\\d+")) {
            return new BigDecimal(token);
        }
        throw new IllegalArgumentException("Expected a value, found " + token);
    }
}
