// Stand-in for the host platform: a joined entity of the label and report designers (main or joined, with its relation).
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.io.Serializable;

public class JoinEntityCommonBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String entityNumber;
    private String entityAlias;
    private String displayName;
    private String type;
    private int index;
    private EntityRelationCommonBo entityRelation;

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

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public EntityRelationCommonBo getEntityRelation() {
        return entityRelation;
    }

    public void setEntityRelation(EntityRelationCommonBo entityRelation) {
        this.entityRelation = entityRelation;
    }

}
