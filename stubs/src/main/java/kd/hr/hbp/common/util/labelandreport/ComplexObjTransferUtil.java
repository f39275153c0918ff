// Stand-in for the host's HR layer: turns the designer's joined entities, query fields and
// relations into a complex-object query (fields read by their alias "<entity alias>.<path>", the main
// entity's "id" always among them).
package kd.hr.hbp.common.util.labelandreport;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.complexobj.labelandreport.EntityRelationCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinConditionBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

public class ComplexObjTransferUtil {

    private ComplexObjTransferUtil() {
    }

    public static HRComplexObjContext transferToComplexObjContext(List<JoinEntityCommonBo> entities, List<QueryFieldCommonBo> fields,
            List<EntityRelationCommonBo> relations, List<QFilter> filters) {
        HRComplexObjContext context = new HRComplexObjContext();
        for (JoinEntityCommonBo entity : entities) {
            if ("main".equals(entity.getType())) {
                context.setEntityNumber(entity.getEntityNumber());
            }
        }
        if (context.getEntityNumber() == null && !entities.isEmpty()) {
            context.setEntityNumber(entities.get(0).getEntityNumber());
        }
        List<HRComplexObjFieldInfo> fieldInfos = new ArrayList<>();
        for (QueryFieldCommonBo field : fields) {
            fieldInfos.add(new HRComplexObjFieldInfo(field.getFieldAlias(), "1", field.getFieldAlias()));
        }
        if (fieldInfos.stream().noneMatch(info -> "id".equals(info.getFieldAlias()))) {
            // Every row carries the main entity's id.
            fieldInfos.add(new HRComplexObjFieldInfo("id", "1", "id"));
        }
        context.setComplexObjFieldInfoList(fieldInfos);
        List<HRComplexObjJoinRelation> joins = new ArrayList<>();
        for (EntityRelationCommonBo relation : relations) {
            HRComplexObjJoinRelation join = new HRComplexObjJoinRelation(relation.getEntityNumber(), relation.getEntityAlias(),
                    relation.getJoinEntityNumber(), relation.getJoinEntityAlias(), relation.getJoinType());
            List<HRComplexObjConditionRow> rows = new ArrayList<>();
            for (JoinConditionBo condition : relation.getConditions()) {
                boolean field = "field".equals(condition.getRightPropType());
                HRComplexObjConditionRow row = new HRComplexObjConditionRow(condition.getLeftProp(),
                        field ? condition.getRightProp() : condition.getRightPropVal());
                row.setRightFieldItem(field);
                row.setCompareOp(condition.getCompareType());
                row.setLogicOp(condition.getLogicType());
                rows.add(row);
            }
            join.setCondition(rows);
            joins.add(join);
        }
        context.setJoinRelationList(joins);
        List<QFilter> filterList = new ArrayList<>();
        if (filters != null) {
            filterList.addAll(filters);
        }
        context.setQfilterList(filterList);
        return context;
    }
}
