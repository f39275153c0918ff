// Stand-in for the host's designer: what a field tree of an entity is built from.
package kd.bos.designer.query;

import kd.bos.entity.MainEntityType;

public class QueryEntityTreeBuildParameter {

    private final MainEntityType entityType;
    private boolean includePKField;

    public QueryEntityTreeBuildParameter(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    private boolean dynamicText;
    private java.util.List<QueryEntityTreeNode> queryEntityList;
    private kd.bos.dataentity.metadata.IDataEntityProperty matchedProperty;
    private Class<?> matchedClassType;

    public MainEntityType getMainType() {
        return entityType;
    }

    public boolean isDynamicText() {
        return dynamicText;
    }

    public void setDynamicText(boolean dynamicText) {
        this.dynamicText = dynamicText;
    }

    /** The join tree of the query entity whose fields are listed, null for a plain entity. */
    public java.util.List<QueryEntityTreeNode> getQueryEntityList() {
        return queryEntityList;
    }

    public void setQueryEntityList(java.util.List<QueryEntityTreeNode> queryEntityList) {
        this.queryEntityList = queryEntityList;
    }

    /** Only fields of this kind are listed (a base-data field: of the same base data); null lists all. */
    public kd.bos.dataentity.metadata.IDataEntityProperty getMatchedProperty() {
        return matchedProperty;
    }

    public void setMatchedProperty(kd.bos.dataentity.metadata.IDataEntityProperty matchedProperty) {
        this.matchedProperty = matchedProperty;
    }

    public Class<?> getMatchedClassType() {
        return matchedClassType;
    }

    public void setMatchedClassType(Class<?> matchedClassType) {
        this.matchedClassType = matchedClassType;
    }
}
