// Stand-in for the host platform: an entity joined into a query entity.
package kd.bos.entity.list;

public class JoinEntity {

    private String entityName;

    public JoinEntity(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /** The field of the main entity that refers to the joined entity. */
    private String fkProperty;

    public JoinEntity() {
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getFKProperty() {
        return fkProperty;
    }

    public void setFKProperty(String fkProperty) {
        this.fkProperty = fkProperty;
    }

    /** The joined entity's name in the current language. */
    public String getDisplayName() {
        kd.bos.dataentity.entity.LocaleString name = kd.bos.entity.EntityMetadataCache.getDataEntityType(entityName).getDisplayName();
        return name == null ? entityName : name.getLocaleValue();
    }

    private String alias;

    /** The joined entity's alias in the query (its number when none is given). */
    public String getAlias() {
        return alias == null ? entityName : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
