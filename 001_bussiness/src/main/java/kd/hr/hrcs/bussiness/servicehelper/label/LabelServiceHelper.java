/*
 * Query helpers for labels (hrcs_label), their values and value rules, label objects and label
 * object fields. The instance methods each build a new HRBaseServiceHelper per call and return
 * only the fields they name. getFieldList is static and turns object fields into maps of id,
 * number, name and type for rule functions.
 */
package kd.hr.hrcs.bussiness.servicehelper.label;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 标签、标签值及标签对象的数据服务
 */
public class LabelServiceHelper {

    public DynamicObject[] getLabels(List<Long> ids) {
        return new HRBaseServiceHelper("hrcs_label").query("id,number,name,type,configtype,entryentitylabelvalue",
                new QFilter[]{new QFilter("id", "in", ids)});
    }

    public DynamicObject loadObject(Long objectId) {
        return new HRBaseServiceHelper("hrcs_labelobject").loadDynamicObject(new QFilter("id", "=", objectId));
    }

    /**
     * 标签在标签对象上的标签值规则（labelvalue, service, brmtarget）
     */
    public DynamicObject[] getRulesByLabelAndLabelObject(Long labelId, Long objectId) {
        // The label is matched through the value's label reference. Only rules whose label value
        // belongs to labelId and whose object is objectId are returned.
        return new HRBaseServiceHelper("hrcs_labelvaluerule").query("id,labelvalue,service,brmtarget,brmtarget.conditions,labelobject",
                new QFilter[]{new QFilter("labelvalue.label.id", "=", labelId), new QFilter("labelobject.id", "=", objectId)});
    }

    public DynamicObject[] getLabelValueCollection(Long labelId) {
        return new HRBaseServiceHelper("hrcs_labelvalue").query("id,value", new QFilter[]{new QFilter("label.id", "=", labelId)});
    }

    public DynamicObject getLabel(Long labelId) {
        return new HRBaseServiceHelper("hrcs_label").queryOne("id,entryentitylabelvalue.labelvalue,entryentitylabelvalue.labelvaluedesc", labelId);
    }

    /**
     * 标签对象的字段（规则函数可用的变量）：id, number, name, type
     */
    public static List<Map<String, Object>> getFieldList(Long objectId, Long sceneId) {
        DynamicObject[] fields = new HRBaseServiceHelper("hrcs_lblobjectfield").query("id,fieldname,fieldalias,valuetype",
                new QFilter[]{new QFilter("labelobjectid.id", "=", objectId)});
        List<Map<String, Object>> list = new ArrayList<>(fields.length);
        for (DynamicObject field : fields) {
            Map<String, Object> map = new LinkedHashMap<>(4);
            // The id gets a "pl" prefix, so field 42 becomes "pl42". number holds the field alias
            // and name the field name, and the LinkedHashMap keeps the keys in this order.
            map.put("id", "pl" + field.getLong("id"));
            map.put("number", field.getString("fieldalias"));
            map.put("name", field.getString("fieldname"));
            map.put("type", field.getString("valuetype"));
            list.add(map);
        }
        return list;
    }
}
