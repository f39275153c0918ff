/*
 * Groups the inputs used to fill the multi-value fields of one template data row: the row number,
 * the row's data map, a date format, and maps and sets of field keys, entry keys, related-entity
 * keys and field tree nodes. All twelve fields are final and set once by the constructor. The
 * getters return the held references without copying, so the maps and sets stay shared with the
 * caller and with every other holder of this object.
 */
package kd.hr.hrcs.common.model.label;

import java.util.Map;
import java.util.Set;

import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;

/**
 * 模板数据行的多值字段处理参数
 */
public class LabelDataMulFieldParam {

    /**
     * Maps an Integer, then a String key, to a LabelExcelMulFieldBo. This class only carries the
     * map and never fills it.
     */
    private final Map<Integer, Map<String, LabelExcelMulFieldBo>> mulFieldMap;
    private final int rowNum;
    private final Map<String, Object> data;
    private final String dateFormat;
    private final Map<String, Set<String>> relFieldMap;
    private final Map<String, Set<String>> mainEntryFieldMap;
    private final Map<String, String> idKeyMap;
    private final Map<String, Set<String>> relEntryFieldMap;
    private final Set<String> relEntityKeySet;
    private final Map<String, FieldTreeNode> treeMap;
    private final Set<String> entryKeySet;
    private final Set<String> relEntryKeySet;

    /**
     * Stores each argument exactly as given, with no null checks, so a null passed here comes back
     * from its getter.
     */
    public LabelDataMulFieldParam(Map<Integer, Map<String, LabelExcelMulFieldBo>> mulFieldMap, int rowNum, Map<String, Object> data,
            String dateFormat, Map<String, Set<String>> relFieldMap, Map<String, Set<String>> mainEntryFieldMap, Map<String, String> idKeyMap,
            Map<String, Set<String>> relEntryFieldMap, Set<String> relEntityKeySet, Map<String, FieldTreeNode> treeMap, Set<String> entryKeySet,
            Set<String> relEntryKeySet) {
        this.mulFieldMap = mulFieldMap;
        this.rowNum = rowNum;
        this.data = data;
        this.dateFormat = dateFormat;
        this.relFieldMap = relFieldMap;
        this.mainEntryFieldMap = mainEntryFieldMap;
        this.idKeyMap = idKeyMap;
        this.relEntryFieldMap = relEntryFieldMap;
        this.relEntityKeySet = relEntityKeySet;
        this.treeMap = treeMap;
        this.entryKeySet = entryKeySet;
        this.relEntryKeySet = relEntryKeySet;
    }

    /**
     * Returns the held map itself, so cells added through it are visible to everyone sharing this
     * parameter.
     */
    public Map<Integer, Map<String, LabelExcelMulFieldBo>> getMulFieldMap() {
        return mulFieldMap;
    }

    public int getRowNum() {
        return rowNum;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public Map<String, Set<String>> getRelFieldMap() {
        return relFieldMap;
    }

    public Map<String, Set<String>> getMainEntryFieldMap() {
        return mainEntryFieldMap;
    }

    public Map<String, String> getIdKeyMap() {
        return idKeyMap;
    }

    public Map<String, Set<String>> getRelEntryFieldMap() {
        return relEntryFieldMap;
    }

    public Set<String> getRelEntityKeySet() {
        return relEntityKeySet;
    }

    public Map<String, FieldTreeNode> getTreeMap() {
        return treeMap;
    }

    public Set<String> getEntryKeySet() {
        return entryKeySet;
    }

    public Set<String> getRelEntryKeySet() {
        return relEntryKeySet;
    }
}
