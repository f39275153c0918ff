/*
 * Serializable holder of one labelling dimension: its id, localized name and entity name, its
 * number, entity number and alias, and its property class name. It is read and written only
 * through plain accessors, with no checks.
 */
package kd.hr.hrcs.formplugin.web.label.info;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 打标维度：实体的一个字段，controlProp为字段属性的类名
 */
public class LabelDimensionInfo implements Serializable {

    /**
     * Fixed version id, so instances serialized with this field set still deserialize when the
     * class is recompiled unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A boxed Long, so the id is null until it is set.
     */
    private Long id;
    /**
     * LocaleString carries the name per language.
     */
    private LocaleString name;
    private String number;
    private LocaleString entityName;
    private String entityNumber;
    private String entityNumberAlias;
    private String controlProp;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getEntityName() {
        return entityName;
    }

    public void setEntityName(LocaleString entityName) {
        this.entityName = entityName;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumberAlias() {
        return entityNumberAlias;
    }

    public void setEntityNumberAlias(String entityNumberAlias) {
        this.entityNumberAlias = entityNumberAlias;
    }

    public String getControlProp() {
        return controlProp;
    }

    public void setControlProp(String controlProp) {
        this.controlProp = controlProp;
    }
}
