// Stand-in for the host's HR layer: the complex-object query, run over the store. The main entity's
// rows are joined to each joined entity's rows that meet the join conditions (a left join keeps a
// row without a match, other joins drop it; several matches give several rows). A path or filter
// property "<alias>.<path>" (or "<entity number>.<path>") is read from that entity's row, any other
// from the main row. Each output row maps the fields' aliases to their values.
package kd.hr.hbp.business.service.complexobj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Filters;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;

public class ReportQueryService {

    private final HRComplexObjContext context;

    public ReportQueryService(HRComplexObjContext context) {
        this.context = context;
    }

    public List<Map<String, Object>> queryMap() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, DynamicObject> joined : joinedRows()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (HRComplexObjFieldInfo field : context.getComplexObjFieldInfoList()) {
                row.put(field.getFieldAlias(), value(joined, field.getFieldPath()));
            }
            rows.add(row);
        }
        return rows;
    }

    /** The rows from start (inclusive) to end (exclusive). */
    public List<Map<String, Object>> queryMap(int start, int end) {
        List<Map<String, Object>> rows = queryMap();
        return new ArrayList<>(rows.subList(Math.min(Math.max(start, 0), rows.size()), Math.min(end < 0 ? rows.size() : end, rows.size())));
    }

    /** The number of rows (start and end of -1: all). */
    public long queryDataCount(int start, int end) {
        return queryMap(start, end).size();
    }

    private List<Map<String, DynamicObject>> joinedRows() {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        // Each joined entity's rows, read from the store once per query, when first joined to a row.
        Map<String, List<DynamicObject>> joinRows = new HashMap<>();
        for (DynamicObject main : Store.query(context.getEntityNumber())) {
            List<Map<String, DynamicObject>> rows = new ArrayList<>();
            Map<String, DynamicObject> first = new LinkedHashMap<>();
            first.put("", main);
            first.put(context.getEntityNumber(), main);
            for (HRComplexObjJoinRelation relation : context.getJoinRelationList()) {
                if (context.getEntityNumber().equals(relation.getEntityNumber())) {
                    first.put(relation.getEntityAlias(), main);
                }
            }
            rows.add(first);
            for (HRComplexObjJoinRelation relation : context.getJoinRelationList()) {
                if (rows.isEmpty()) {
                    break;
                }
                rows = join(rows, relation, joinRows.computeIfAbsent(relation.getJoinEntityNumber(), Store::query));
            }
            for (Map<String, DynamicObject> row : rows) {
                if (context.getQfilterList().stream().allMatch(filter -> filter == null
                        || Filters.matches(path -> value(row, path), filter))) {
                    result.add(row);
                }
            }
        }
        return result;
    }

    private List<Map<String, DynamicObject>> join(List<Map<String, DynamicObject>> rows, HRComplexObjJoinRelation relation,
            List<DynamicObject> candidates) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        for (Map<String, DynamicObject> row : rows) {
            List<DynamicObject> matches = new ArrayList<>();
            for (DynamicObject candidate : candidates) {
                Map<String, DynamicObject> probe = new LinkedHashMap<>(row);
                probe.put(relation.getJoinEntityAlias(), candidate);
                if (meets(probe, relation.getCondition())) {
                    matches.add(candidate);
                }
            }
            if (matches.isEmpty() && "left".equalsIgnoreCase(relation.getJoinType())) {
                matches = Collections.singletonList(null);
            }
            for (DynamicObject match : matches) {
                Map<String, DynamicObject> joined = new LinkedHashMap<>(row);
                joined.put(relation.getJoinEntityAlias(), match);
                result.add(joined);
            }
        }
        return result;
    }

    /** The conditions joined left to right by their logic ("and" unless "or"). */
    private boolean meets(Map<String, DynamicObject> row, List<HRComplexObjConditionRow> conditions) {
        Boolean result = null;
        String logic = "and";
        for (HRComplexObjConditionRow condition : conditions) {
            Object right = condition.getRightFieldItem() ? value(row, condition.getRight()) : condition.getRight();
            String op = condition.getCompareOp() == null || condition.getCompareOp().isEmpty() ? "=" : condition.getCompareOp();
            boolean met = Filters.matches(path -> value(row, path), new QFilter(condition.getLeftField(), op, right));
            result = result == null ? met : "or".equalsIgnoreCase(logic) ? result || met : result && met;
            logic = condition.getLogicOp();
        }
        return result == null || result;
    }

    private static Object value(Map<String, DynamicObject> row, String path) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? null : path.substring(0, dot);
        DynamicObject target = row.get("");
        String rest = path;
        if (head != null && row.containsKey(head)) {
            target = row.get(head);
            rest = path.substring(dot + 1);
        }
        if (target == null) {
            return null;
        }
        List<Object> values = Filters.resolve(target, rest, Collections.emptyMap());
        return values.isEmpty() ? null : values.get(0);
    }
}
