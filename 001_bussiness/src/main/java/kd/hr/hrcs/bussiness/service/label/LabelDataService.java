package kd.hr.hrcs.bussiness.service.label;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.ReportQueryService;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

/**
 * 标签对象的数据：标签对象配置（hrcs_lblobjconfig）的显示字段（display=true）或手工打标字段（display=false）
 * 每行：id + 字段列（列标识为 实体别名@字段，"@" 编码为 "_dm6h7z_"）
 */
public class LabelDataService {

    public static final String AT_CODE = "_dm6h7z_";

    private static final LabelService LABEL_SERVICE = new LabelService();

    private long labelObjectId;

    private String prefix;

    private DynamicObjectCollection entry;

    public LabelDataService() {
    }

    public LabelDataService(long labelObjectId, boolean display) {
        this.labelObjectId = labelObjectId;
        this.prefix = display ? "display" : "manual";
        DynamicObject config = LabelObjectServiceHelper.getLblObjConfig(labelObjectId);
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
            if (fieldNumber == null || fieldNumber.isEmpty() || "LabelResult".equals(fieldNumber) || "LabelTime".equals(fieldNumber)
                    || "LabelPerson".equals(fieldNumber)) {
                continue;
            }
            QueryFieldCommonBo field = new QueryFieldCommonBo();
            field.setFieldAlias(row.getString(prefix + "entitynumberalias") + "." + fieldNumber);
            fields.add(field);
        }
        return fields;
    }

    private HRComplexObjContext getContext(QFilter filter) {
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
        context.getComplexObjFieldInfoList().add(0, idField());
        List<Map<String, Object>> rows = new ReportQueryService(context).queryMap();
        Map<String, Map<String, Object>> byId = new LinkedHashMap<>();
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
            return new SimpleDateFormat(dateFormat).format((Date) value);
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return String.valueOf(value);
    }
}
