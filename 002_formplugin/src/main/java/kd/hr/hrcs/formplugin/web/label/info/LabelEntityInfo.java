/*
 * Serializable holder of one entity's name, number and dimension list, set and read through plain
 * accessors.
 */
package kd.hr.hrcs.formplugin.web.label.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 打标对象的一个实体及其可选维度（字段），以JSON存放在页面缓存"labelentityinfos"中
 */
public class LabelEntityInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityName;
    private String entityNumber;
    /**
     * Starts as an empty list, so getDimensions is non-null unless setDimensions is given null.
     */
    private List<LabelDimensionInfo> dimensions = new ArrayList<>(10);

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<LabelDimensionInfo> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<LabelDimensionInfo> dimensions) {
        this.dimensions = dimensions;
    }
}
