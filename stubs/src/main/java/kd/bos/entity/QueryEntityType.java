// Stand-in for the host platform: a query entity, an entity whose metadata file joins other
// entities to it ("type": "query", "joins": [entity numbers]).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.list.JoinEntity;

public class QueryEntityType extends MainEntityType {

    private final List<JoinEntity> joinEntitys = new ArrayList<>();

    public QueryEntityType(String name) {
        super(name);
    }

    public List<JoinEntity> getJoinEntitys() {
        return joinEntitys;
    }

    public List<MainEntityType> getAllJoinEntityType() {
        List<MainEntityType> types = new ArrayList<>();
        joinEntitys.forEach(join -> types.add(EntityMetadataCache.getDataEntityType(join.getEntityName())));
        return types;
    }

    /** The main entity of the query. */
    private String entityName;
    /** The fields the query selects. */
    private final List<kd.bos.entity.mulentities.QuerySelectField> selectFields = new ArrayList<>();

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public List<kd.bos.entity.mulentities.QuerySelectField> getSelectFields() {
        return selectFields;
    }

    /** The type of the query's main entity ("entity" of its metadata). */
    public MainEntityType getMainEntityType() {
        return EntityMetadataCache.getDataEntityType(entityName);
    }
}
