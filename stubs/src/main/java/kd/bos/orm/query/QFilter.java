// Stand-in for the host platform: a condition "property cp value", joined to others with and/or.
// The store evaluates it for real (kd.bos.host.Filters); joins are applied left to right.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.host.Expressions;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;
    public static final String AND = "AND";
    public static final String OR = "OR";

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    /** A condition written as text, e.g. "validstart is null" or "1=2"; ? takes the next parameter. */
    public static QFilter of(String expression, Object... params) {
        return Expressions.parse(expression, params);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(AND, filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(OR, filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** The filters joined to this one; with includeChild, also those joined to them. */
    public List<QFilterNest> getNests(boolean includeChild) {
        if (!includeChild) {
            return new ArrayList<>(nests);
        }
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest nest : nests) {
            all.add(nest);
            all.addAll(nest.getFilter().getNests(true));
        }
        return all;
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        nests.forEach(n -> copy.nests.add(new QFilterNest(n.getOp(), n.getFilter().copy())));
        return copy;
    }

    /** The filter as text that travels in a form's parameters (Java serialisation, Base64). */
    public String toSerializedString() {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + (value == null ? "" : " " + text(value)));
        for (QFilterNest nest : nests) {
            text.insert(0, "(").append(" ").append(nest.getOp()).append(" ").append(nest.getFilter()).append(")");
        }
        return text.toString();
    }

    /** A value as a condition text reads it: texts quoted, a list of values in brackets. */
    private static String text(Object value) {
        if (value instanceof java.util.Collection || value instanceof Object[]) {
            java.util.Collection<?> values = value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : (java.util.Collection<?>) value;
            return values.stream().map(QFilter::text).collect(java.util.stream.Collectors.joining(", ", "(", ")"));
        }
        return value instanceof String ? "'" + ((String) value).replace("'", "''") + "'" : String.valueOf(value);
    }

    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }

        public boolean isAnd() {
            return AND.equals(op);
        }
    }

    /** Whether the value names another field (an expression); the filters built here take values. */
    public boolean isExpressValue() {
        return false;
    }

    /** A contains-match: the value anywhere in the property's text. */
    public static QFilter like(String property, String value) {
        return new QFilter(property, "like", "%" + value + "%");
    }

    /** The filter back from its serialised text (toSerializedString). */
    public static QFilter fromSerializedString(String text) {
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(
                new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(text)))) {
            return (QFilter) in.readObject();
        } catch (java.io.IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The "=" operator under the host's constant name. */
    public static final String equals = "=";

    /** The filter as a list's fast filter takes it from the user: "field#value". */
    public Object getOriginValue() {
        return getProperty() + "#" + getValue();
    }
}
