// Stand-in for the host platform: turns a filter grid condition into a QFilter on an entity.
// Every field must be a path of the entity and every compare type an operator; brackets group
// rows; "and" binds before "or".
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.host.Filters;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private static final List<String> OPERATORS = List.of("=", "!=", "<>", ">", ">=", "<", "<=", "like", "in", "not in",
            "is null", "is not null");

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;
    private List<Object> tokens;
    private int next;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter() {
        tokens = new ArrayList<>();
        List<SimpleFilterRow> rows = condition == null ? List.of() : condition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            brackets(row.getLeftBracket());
            tokens.add(filter(row));
            brackets(row.getRightBracket());
            if (i < rows.size() - 1) {
                tokens.add("1".equals(row.getLogic()) || "or".equalsIgnoreCase(row.getLogic()) ? "or" : "and");
            }
        }
        next = 0;
        qFilter = tokens.isEmpty() ? null : or();
        if (next != tokens.size()) {
            throw new KDBizException("Unbalanced brackets in the condition");
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    private void brackets(String text) {
        if (text != null) {
            text.trim().chars().forEach(c -> tokens.add(String.valueOf((char) c)));
        }
    }

    private QFilter filter(SimpleFilterRow row) {
        String field = row.getFieldName();
        if (field == null || !Filters.resolvable(entityType, field)) {
            throw new KDBizException("Field " + field + " is not in " + entityType.getName());
        }
        String cp = row.getCompareType() == null ? "" : row.getCompareType().trim().toLowerCase();
        if (!OPERATORS.contains(cp)) {
            throw new KDBizException("Unknown compare type " + row.getCompareType());
        }
        List<Object> values = row.getValue().stream().map(FilterValue::getValue).collect(Collectors.toList());
        Object value = cp.endsWith("in") ? values : values.isEmpty() ? null : values.get(0);
        return new QFilter(field, cp, value);
    }

    private QFilter or() {
        QFilter left = and();
        while (next < tokens.size() && "or".equals(tokens.get(next))) {
            next++;
            left = left.or(and());
        }
        return left;
    }

    private QFilter and() {
        QFilter left = primary();
        while (next < tokens.size() && "and".equals(tokens.get(next))) {
            next++;
            left = left.and(primary());
        }
        return left;
    }

    private QFilter primary() {
        Object token = next < tokens.size() ? tokens.get(next++) : null;
        if ("(".equals(token)) {
            QFilter inner = or();
            if (next >= tokens.size() || !")".equals(tokens.get(next++))) {
                throw new KDBizException("Unbalanced brackets in the condition");
            }
            return inner;
        }
        if (token instanceof QFilter) {
            return (QFilter) token;
        }
        throw new KDBizException("Unbalanced brackets in the condition");
    }

    /** The user service the build takes the current user's values from. */
    public void setUserService(kd.bos.servicehelper.user.UserService userService) {
    }
}
