// Stand-in for the host platform: a join of a query entity's designer metadata: the entity on the
// left, the related one on the right, the join type and the conditions.
package kd.bos.entity.mulentities;

import java.util.ArrayList;
import java.util.List;

public class QuerySourceJoinRelation {

    private String id;
    private String entityNumber;
    private String relEntityNumber;
    private String joinType;
    private List<QSConditionRow> condition = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getRelEntityNumber() {
        return relEntityNumber;
    }

    public void setRelEntityNumber(String relEntityNumber) {
        this.relEntityNumber = relEntityNumber;
    }

    public String getJoinType() {
        return joinType;
    }

    public void setJoinType(String joinType) {
        this.joinType = joinType;
    }

    public List<QSConditionRow> getCondition() {
        return condition;
    }

    public void setCondition(List<QSConditionRow> condition) {
        this.condition = condition;
    }
}
