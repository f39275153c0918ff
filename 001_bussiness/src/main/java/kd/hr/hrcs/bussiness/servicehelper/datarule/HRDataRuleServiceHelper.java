/*
 * Looks up bos_entityobject records for data rules. Each list lookup goes through getEntities,
 * which narrows the caller's filter to the four form model types and to non-template entities,
 * then queries id, number and name sorted by number. Cloud lookups first resolve the cloud to its
 * app ids. getBizObjectById reads a single entity's number and name.
 */
package kd.hr.hrcs.bussiness.servicehelper.datarule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRAppServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 数据规则的业务对象：云、应用下的表单类实体（非模板）。
 */
public class HRDataRuleServiceHelper {

    /** 业务对象树只列这些模型的实体 */
    private static final List<String> MODEL_TYPES = Arrays.asList("BillFormModel", "BaseFormModel",
        "DynamicFormModel", "MobileFormModel");

    private HRDataRuleServiceHelper() {
    }

    /** 业务对象的编码与名称，不存在时为空。 */
    public static Map<String, String> getBizObjectById(String id) {
        // Returns an empty map, never null, when no entity has the id; capacity 2 fits the two
        // keys.
        Map<String, String> result = new HashMap<>(2);
        DynamicObject entity = new HRBaseServiceHelper("bos_entityobject").queryOne("id,number,name",
            new QFilter[] {new QFilter("id", "=", id)});
        if (entity != null) {
            result.put("number", entity.getString("number"));
            result.put("name", entity.getString("name"));
        }
        return result;
    }

    /** 云下各应用的实体编码。 */
    public static List<String> getEntityNumByCloudId(String cloudId) {
        // When the cloud has no apps, an empty id list is passed to the "in" filter as it is.
        List<String> appIds = HRAppServiceHelper.getAPPDynByCloudIds(java.util.Collections.singletonList(cloudId))
            .stream().map(app -> app.getString("id")).collect(Collectors.toList());
        return getEntities(new QFilter("bizappid", "in", appIds)).stream().map(e -> e.getString("number"))
            .collect(Collectors.toList());
    }

    /** 应用下的实体编码。 */
    public static List<String> getEntityNumByAppId(String appId) {
        return getEntities(new QFilter("bizappid", "=", appId)).stream().map(e -> e.getString("number"))
            .collect(Collectors.toList());
    }

    /** 应用下的实体（id、number、name），按编码排序。 */
    public static List<DynamicObject> getEntitiesByAppId(String appId) {
        return getEntities(new QFilter("bizappid", "=", appId));
    }

    private static List<DynamicObject> getEntities(QFilter filter) {
        // The model-type and non-template conditions are chained onto the caller's filter, so
        // every public list lookup shares them. An istemplate other than "1" passes.
        filter.and(new QFilter("modeltype", "in", MODEL_TYPES)).and(new QFilter("istemplate", "!=", "1"));
        // Copied into an ArrayList so callers get a resizable list instead of the fixed-size view
        // from Arrays.asList.
        return new ArrayList<>(Arrays.asList(new HRBaseServiceHelper("bos_entityobject").query("id,number,name",
            new QFilter[] {filter}, "number")));
    }
}
