// Stand-in for the host platform: a node of an entity field tree (an entity, an entry or a field; a field node carries its alias, path and types).
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FieldTreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private kd.bos.dataentity.entity.LocaleString name;
    private String entityNumber;
    private String entityName;
    private String fieldAlias;
    private String fieldPath;
    private String complexType;
    private String controlType;
    private String valueType;
    private Boolean field = false;
    private Boolean entry = false;
    private Boolean entryField = false;
    private String entryNumber;
    private Boolean selected = false;
    private List<FieldTreeNode> children = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public kd.bos.dataentity.entity.LocaleString getName() {
        return name;
    }

    public void setName(kd.bos.dataentity.entity.LocaleString name) {
        this.name = name;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public String getFieldPath() {
        return fieldPath;
    }

    public void setFieldPath(String fieldPath) {
        this.fieldPath = fieldPath;
    }

    public String getComplexType() {
        return complexType;
    }

    public void setComplexType(String complexType) {
        this.complexType = complexType;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public Boolean getField() {
        return field;
    }

    public void setField(Boolean field) {
        this.field = field;
    }

    public Boolean getEntry() {
        return entry;
    }

    public void setEntry(Boolean entry) {
        this.entry = entry;
    }

    public Boolean getEntryField() {
        return entryField;
    }

    public void setEntryField(Boolean entryField) {
        this.entryField = entryField;
    }

    public String getEntryNumber() {
        return entryNumber;
    }

    public void setEntryNumber(String entryNumber) {
        this.entryNumber = entryNumber;
    }

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public List<FieldTreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<FieldTreeNode> children) {
        this.children = children;
    }

    private String controlProp;
    private String title;

    /** The node's key: its id (a field's alias). */
    public String getKey() {
        return id;
    }

    /** A node of an entry inside an entry; the trees here hold none. */
    public Boolean getSubEntry() {
        return false;
    }

    /** A field labels may not use; the trees here hold none. */
    public Boolean getLabelIgnore() {
        return false;
    }

    /** The class name of the field's property. */
    public String getControlProp() {
        return controlProp;
    }

    public void setControlProp(String controlProp) {
        this.controlProp = controlProp;
    }

    /** The title of an entity node (the entity's display name in a join). */
    public String getTitle() {
        return title == null ? entityName : title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
