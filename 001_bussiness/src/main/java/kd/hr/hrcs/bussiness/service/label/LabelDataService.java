/*
 * Builds a label object's table data from its configuration. The constructor loads the display or
 * manual field rows; getQueryFields, getContext and getEntryDataList turn those rows into a joined
 * query whose rows are merged per record id. The same rows give the column set
 * (getFieldKeyPropMap). generateEntryAp turns that set into an entry control and
 * registerDynamicProps into matching properties, so keys from getColumnKey must equal the keys in
 * the merged data. addId, handleMulFieldMap and handleRelEntityField prepare multi-valued columns
 * (entry rows and one-to-many related entities) inside a LabelDataMulFieldParam.
 */
package kd.hr.hrcs.bussiness.service.label;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.ReportQueryService;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hrcs.common.model.label.LabelDataMulFieldParam;
import kd.hr.hrcs.common.model.label.LabelExcelMulFieldBo;
import kd.hr.hrcs.common.model.label.LabelExcelMulFieldRowBo;

/**
 * 标签对象的数据：标签对象配置（hrcs_lblobjconfig）的显示字段（display=true）或手工打标字段（display=false）
 * 每行：id + 字段列（列标识为 实体别名@字段，"@" 编码为 "_dm6h7z_"）
 */
public class LabelDataService {

    /**
     * Query aliases put "." between entity alias and field. The merged data replaces the dot with
     * this code so its keys equal those from getColumnKey; for example "emp.name" becomes
     * "emp_dm6h7z_name".
     */
    public static final String AT_CODE = "_dm6h7z_";

    /**
     * One shared LabelService builds entity lists, field trees and query contexts for every
     * instance.
     */
    private static final LabelService LABEL_SERVICE = new LabelService();

    private long labelObjectId;

    private String prefix;

    private DynamicObjectCollection entry;

    public LabelDataService() {
    }

    public LabelDataService(long labelObjectId, boolean display) {
        this.labelObjectId = labelObjectId;
        // The prefix chooses which column set of the config is read, and every field lookup
        // prepends it, as in "displayfieldnumber".
        this.prefix = display ? "display" : "manual";
        DynamicObject config = LabelObjectServiceHelper.getLblObjConfig(labelObjectId);
        // Without a config the entry is empty, so there are no data columns and the column map is
        // empty instead of failing on null.
        entry = config == null ? new DynamicObjectCollection() : config.getDynamicObjectCollection(prefix + "entryentity");
    }

    /**
     * 配置的字段行（前缀 display/manual：entitynumberalias, fieldnumber, fieldname）
     */
    public DynamicObjectCollection getEntry() {
        return entry;
    }

    /**
     * 标签对象的实体及字段树：entityNodes, fieldTreeNode
     */
    public Map<String, Object> getControlData() {
        return LABEL_SERVICE.getEntityAndFieldData(labelObjectId);
    }

    /**
     * 列标识：实体别名 + "@" + 字段，"@" 编码
     */
    public String getColumnKey(DynamicObject row) {
        return row.getString(prefix + "entitynumberalias") + AT_CODE + row.getString(prefix + "fieldnumber");
    }

    private List<QueryFieldCommonBo> getQueryFields() {
        List<QueryFieldCommonBo> fields = new ArrayList<>(entry.size());
        for (DynamicObject row : entry) {
            String fieldNumber = row.getString(prefix + "fieldnumber");
            // Label result, label time and label person rows are not entity fields. They still get
            // columns in getFieldKeyPropMap but are left out of the query; rows with no field
            // number are skipped as well.
            if (fieldNumber == null || fieldNumber.isEmpty() || "LabelResult".equals(fieldNumber) || "LabelTime".equals(fieldNumber)
                    || "LabelPerson".equals(fieldNumber)) {
                continue;
            }
            QueryFieldCommonBo field = new QueryFieldCommonBo();
            // The query alias is entity alias, a dot, then the field number, matching the keys of
            // the rows the query returns.
            field.setFieldAlias(row.getString(prefix + "entitynumberalias") + "." + fieldNumber);
            fields.add(field);
        }
        return fields;
    }

    private HRComplexObjContext getContext(QFilter filter) {
        // The joined entities come from the label object; a null filter adds no condition.
        List<JoinEntityCommonBo> entities = LABEL_SERVICE.getJoinEntityCommonBoList(labelObjectId);
        List<QFilter> filters = new ArrayList<>(1);
        if (filter != null) {
            filters.add(filter);
        }
        return LABEL_SERVICE.getContext(entities, getQueryFields(), filters);
    }

    /**
     * 符合条件的标签对象数据：id 及各字段列（同一 id 的多行合并，值以逗号连接）
     */
    public List<Map<String, Object>> getEntryDataList(QFilter filter) {
        HRComplexObjContext context = getContext(filter);
        // The id column is inserted first so every result row carries the record id used for
        // merging.
        context.getComplexObjFieldInfoList().add(0, idField());
        List<Map<String, Object>> rows = new ReportQueryService(context).queryMap();
        Map<String, Map<String, Object>> byId = new LinkedHashMap<>();
        // A record joined to several entry or related rows arrives as several rows; they are
        // folded into one map per id, in first-seen order.
        for (Map<String, Object> row : rows) {
            String id = String.valueOf(row.get("id"));
            Map<String, Object> data = byId.get(id);
            boolean first = data == null;
            if (first) {
                data = new LinkedHashMap<>();
                data.put("id", row.get("id"));
                byId.put(id, data);
            }
            for (Map.Entry<String, Object> value : row.entrySet()) {
                if ("id".equals(value.getKey())) {
                    continue;
                }
                String key = value.getKey().replace(".", AT_CODE);
                String text = formatData(value.getValue(), "yyyy-MM-dd");
                Object before = data.get(key);
                // The first row of an id sets every column, even to "". Later rows fill empty
                // columns and append new values, so rows with dept "A", "B", "A" give "A,B".
                if (first || before == null || "".equals(before)) {
                    data.put(key, text);
                } else if (!text.isEmpty() && !("," + before + ",").contains("," + text + ",")) {
                    data.put(key, before + "," + text);
                }
            }
        }
        return new ArrayList<>(byId.values());
    }

    /**
     * 统计/分页用的查询：只查 id
     */
    public HRComplexObjContext getIdCountContext(QFilter filter) {
        HRComplexObjContext context = getContext(filter);
        // Only the id column is kept, with the same joins and filter, so counts and pages line up
        // with getEntryDataList.
        context.setComplexObjFieldInfoList(new ArrayList<>(Collections.singletonList(idField())));
        return context;
    }

    private static HRComplexObjFieldInfo idField() {
        HRComplexObjFieldInfo id = new HRComplexObjFieldInfo("id", "1", "id");
        id.setDataType(DataTypeEnum.LONG);
        return id;
    }

    /**
     * 单元格文本：空为 ""，日期按格式，多语言取当前语言
     */
    public static String formatData(Object value, String dateFormat) {
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
            return new SimpleDateFormat(dateFormat).format((Date) value);
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        // Any other value, numbers included, uses its string form.
        return String.valueOf(value);
    }

    /**
     * 为多值列（主实体分录、关联实体）补充其ID字段，用于区分同一数据的多行
     * 返回：分录标识或关联实体别名 → ID字段别名
     */
    public Map<String, String> addId(Map<String, FieldTreeNode> treeMap, List<QueryFieldCommonBo> fields, String mainAlias) {
        Map<String, String> idKeyMap = new LinkedHashMap<>();
        Set<String> aliases = new TreeSet<>();
        // The main entity is the one that owns the "id" node. With no such node, every dotted
        // non-entry field counts as related.
        FieldTreeNode mainId = treeMap.get("id");
        String mainEntityNumber = mainId == null ? null : mainId.getEntityNumber();
        for (QueryFieldCommonBo field : fields) {
            FieldTreeNode node = treeMap.get(field.getFieldAlias());
            // A field inside an entry maps the entry number to that entry's id, so a field in
            // entry "edu" maps "edu" to "edu.id".
            if (node != null && Boolean.TRUE.equals(node.getEntryField())) {
                idKeyMap.put(node.getEntryNumber(), node.getEntryNumber() + ".id");
            } else if (node != null && !node.getEntityNumber().equals(mainEntityNumber) && field.getFieldAlias().contains(".")) {
                aliases.add(field.getFieldAlias().substring(0, field.getFieldAlias().indexOf('.')));
            }
        }
        aliases.forEach(alias -> idKeyMap.put(alias, alias + ".id"));
        Set<String> present = new TreeSet<>();
        fields.forEach(field -> present.add(field.getFieldAlias()));
        for (String idKey : idKeyMap.values()) {
            // An id field is appended only if the query does not already select it; the passed
            // list grows in place and no alias is queried twice.
            if (present.add(idKey)) {
                QueryFieldCommonBo idField = new QueryFieldCommonBo();
                idField.setFieldAlias(idKey);
                fields.add(idField);
            }
        }
        return idKeyMap;
    }

    /**
     * 分录字段（main：主实体分录，否则关联实体分录）：每个分录行一行内容，放入该分录列
     */
    public void handleMulFieldMap(LabelDataMulFieldParam param, boolean main) {
        // If the chosen map is null, the param is left unchanged.
        Map<String, Set<String>> fieldMap = main ? param.getMainEntryFieldMap() : param.getRelEntryFieldMap();
        if (fieldMap != null) {
            fieldMap.forEach((colKey, fields) -> addMulRow(param, colKey, fields));
        }
    }

    /**
     * 一对多关联实体的字段：每条关联数据一行内容，放入该实体列
     */
    public void handleRelEntityField(LabelDataMulFieldParam param) {
        if (param.getRelFieldMap() != null) {
            param.getRelFieldMap().forEach((colKey, fields) -> addMulRow(param, colKey, fields));
        }
    }

    private static void addMulRow(LabelDataMulFieldParam param, String colKey, Set<String> fields) {
        // The group id is the value of the column's id field in this row. With no id field the
        // row's text is its own key, so rows with equal text merge.
        String idKey = param.getIdKeyMap() == null ? null : param.getIdKeyMap().get(colKey);
        Object groupId = idKey == null ? null : param.getData().get(idKey);
        StringBuilder content = new StringBuilder();
        // Fields are read in sorted name order and non-empty texts are joined by single spaces, so
        // "name"="Tom" and "age"="30" give "30 Tom".
        for (String field : new TreeSet<>(fields)) {
            String text = formatData(param.getData().get(field), param.getDateFormat());
            if (!text.isEmpty()) {
                content.append(content.length() > 0 ? " " : "").append(text);
            }
        }
        // A row with no text for the column adds nothing, not even an empty cell.
        if (content.length() == 0) {
            return;
        }
        // Cells are keyed by row number, then by column key; each column gets one object whose row
        // map collects the lines of that cell.
        Map<Object, List<LabelExcelMulFieldRowBo>> rowBoMap = param.getMulFieldMap()
                .computeIfAbsent(param.getRowNum(), row -> new LinkedHashMap<>())
                .computeIfAbsent(colKey, key -> new LabelExcelMulFieldBo()).getRowBoMap();
        Object key = groupId == null ? content.toString() : groupId;
        // Only the first row per group key is kept, and later rows with the same entry line or
        // related record are dropped.
        if (!rowBoMap.containsKey(key)) {
            LabelExcelMulFieldRowBo rowBo = new LabelExcelMulFieldRowBo();
            rowBo.getContextBuilder().append(content);
            List<LabelExcelMulFieldRowBo> rows = new ArrayList<>(1);
            rows.add(rowBo);
            rowBoMap.put(key, rows);
        }
    }

    /**
     * 数据分录的列：列标识 → {name: 列名}；标签结果、打标时间、打标人用小写的字段号作列标识
     */
    public Map<String, Map<String, Object>> getFieldKeyPropMap() {
        Map<String, Map<String, Object>> fieldKeyPropMap = new LinkedHashMap<>();
        for (DynamicObject row : entry) {
            String fieldNumber = row.getString(prefix + "fieldnumber");
            // Label result, time and person columns use the keys "labelresult", "labeltime" and
            // "labelperson"; other columns use the column key. Row order is kept, and a later row
            // with the same key replaces the name but keeps the earlier position.
            boolean labelField = "LabelResult".equals(fieldNumber) || "LabelTime".equals(fieldNumber) || "LabelPerson".equals(fieldNumber);
            Map<String, Object> prop = new LinkedHashMap<>();
            prop.put("name", row.getString(prefix + "fieldname"));
            fieldKeyPropMap.put(labelField ? fieldNumber.toLowerCase() : getColumnKey(row), prop);
        }
        return fieldKeyPropMap;
    }

    /**
     * 动态分录控件 entryentity：每列一个文本列
     */
    public kd.bos.metadata.form.control.EntryAp generateEntryAp(Map<String, Map<String, Object>> fieldKeyPropMap) {
        kd.bos.metadata.form.control.EntryAp entryAp = new kd.bos.metadata.form.control.EntryAp();
        entryAp.setId("entryentity");
        entryAp.setKey("entryentity");
        entryAp.setShowSeq(true);
        for (Map.Entry<String, Map<String, Object>> fieldKeyProp : fieldKeyPropMap.entrySet()) {
            // The column's name becomes the caption of both the field and its entry column, and
            // the column key serves as both id and key.
            kd.bos.dataentity.entity.LocaleString name = new kd.bos.dataentity.entity.LocaleString(String.valueOf(fieldKeyProp.getValue().get("name")));
            kd.bos.metadata.entity.commonfield.TextField field = new kd.bos.metadata.entity.commonfield.TextField();
            field.setId(fieldKeyProp.getKey());
            field.setKey(fieldKeyProp.getKey());
            field.setName(name);
            kd.bos.metadata.form.control.EntryFieldAp fieldAp = new kd.bos.metadata.form.control.EntryFieldAp();
            fieldAp.setId(fieldKeyProp.getKey());
            fieldAp.setKey(fieldKeyProp.getKey());
            fieldAp.setName(name);
            fieldAp.setField(field);
            entryAp.getItems().add(fieldAp);
        }
        return entryAp;
    }

    /**
     * 动态分录属性 entryentity（列取自参数 fieldPropType）：数据 id 与各列均为文本
     */
    public kd.bos.entity.property.EntryProp registerDynamicProps(kd.bos.form.FormShowParameter showParameter) {
        // The custom parameter holds the JSON of a map shaped like getFieldKeyPropMap's result.
        // Only its keys are used, and each key becomes a text property.
        Map<String, Map<String, Object>> fieldKeyPropMap = kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(
                (String) showParameter.getCustomParam("fieldPropType"), Map.class);
        kd.bos.entity.EntryType entryType = new kd.bos.entity.EntryType("entryentity");
        // The record id is a text property and the primary key of the entry rows.
        entryType.setPrimaryKey(entryType.addProperty(textProp("id")));
        for (String fieldKey : fieldKeyPropMap.keySet()) {
            entryType.addProperty(textProp(fieldKey));
        }
        kd.bos.entity.property.EntryProp entryProp = new kd.bos.entity.property.EntryProp();
        entryProp.setName("entryentity");
        entryProp.setItemType(entryType);
        return entryProp;
    }

    private static kd.bos.entity.property.TextProp textProp(String name) {
        kd.bos.entity.property.TextProp prop = new kd.bos.entity.property.TextProp();
        prop.setName(name);
        return prop;
    }
}
