// Stand-in for the host platform: the designer metadata of a query entity: its number (key), its
// main entity, the entities joined to it and the fields it selects. The designer keeps it as JSON.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;

public class QueryEntity {

    private String key;
    private String entityName;
    private List<JoinEntity> joinEntitys = new ArrayList<>();
    private List<QuerySelectField> selectFields = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public List<JoinEntity> getJoinEntitys() {
        return joinEntitys;
    }

    public void setJoinEntitys(List<JoinEntity> joinEntitys) {
        this.joinEntitys = joinEntitys;
    }

    public List<QuerySelectField> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(List<QuerySelectField> selectFields) {
        this.selectFields = selectFields;
    }

    private kd.bos.dataentity.entity.LocaleString name;
    private String entityAlias;
    private List<kd.bos.entity.mulentities.QuerySourceJoinRelation> joinRelations = new ArrayList<>();

    public kd.bos.dataentity.entity.LocaleString getName() {
        return name;
    }

    public void setName(String name) {
        this.name = new kd.bos.dataentity.entity.LocaleString(name);
    }

    /** The main entity's alias in the query (its number when none is given). */
    public String getEntityAlias() {
        return entityAlias == null ? entityName : entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    public List<kd.bos.entity.mulentities.QuerySourceJoinRelation> getJoinRelations() {
        return joinRelations;
    }

    public void setJoinRelations(List<kd.bos.entity.mulentities.QuerySourceJoinRelation> joinRelations) {
        this.joinRelations = joinRelations;
    }
}
