// Stand-in for the host platform: how a joined entity is joined (entity, joined entity, join type and conditions).
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EntityRelationCommonBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String entityId;
    private String entityNumber;
    private String entityAlias;
    private String joinEntityId;
    private String joinEntityNumber;
    private String joinEntityAlias;
    private String joinType;
    private String relationType;
    private kd.bos.dataentity.entity.LocaleString displayName;
    private List<JoinConditionBo> conditions = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    public String getJoinEntityId() {
        return joinEntityId;
    }

    public void setJoinEntityId(String joinEntityId) {
        this.joinEntityId = joinEntityId;
    }

    public String getJoinEntityNumber() {
        return joinEntityNumber;
    }

    public void setJoinEntityNumber(String joinEntityNumber) {
        this.joinEntityNumber = joinEntityNumber;
    }

    public String getJoinEntityAlias() {
        return joinEntityAlias;
    }

    public void setJoinEntityAlias(String joinEntityAlias) {
        this.joinEntityAlias = joinEntityAlias;
    }

    public String getJoinType() {
        return joinType;
    }

    public void setJoinType(String joinType) {
        this.joinType = joinType;
    }

    public String getRelationType() {
        return relationType;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(kd.bos.dataentity.entity.LocaleString displayName) {
        this.displayName = displayName;
    }

    public List<JoinConditionBo> getConditions() {
        return conditions;
    }

    public void setConditions(List<JoinConditionBo> conditions) {
        this.conditions = conditions;
    }

}
