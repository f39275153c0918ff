/*
 * Static data-access helpers for HR person labels that read and delete label strategies, label
 * policy rules, label objects, label values, label parameters and rule-engine scenes, policies and
 * rules. Each method builds a fresh HRBaseServiceHelper bound to one entity, applies QFilter
 * conditions on ids or status codes, and returns the loaded DynamicObject rows or performs the
 * delete or save. The methods share no state, so they can be called in any order. Callers choose
 * the fields they get through each method's property string, so any field read from a result must
 * appear in that method's list.
 */
package kd.hr.hrcs.bussiness.service.label;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description HR人员标签 策略单一数据层
 */


public class LblStrategyServiceHelper {

    public LblStrategyServiceHelper() {
    }

    /**
     * Removes every row of the strategy filter entity whose lblstrategy reference equals
     * strategyId; the strategy row itself stays and is deleted separately through delete(pks).
     */
    public static void deleteFilter(Long strategyId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_lblstrategyfilter");
        serviceHelper.deleteByFilter(new QFilter[]{new QFilter("lblstrategy.id", "=", strategyId)});

    }

    public static void delete(Object[] pks) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_lblstrategy");
        serviceHelper.delete(pks);
    }

    /**
     * Rules are matched on labelpolicy.id, so the strategy id given here is used as the label
     * policy id.
     */
    public static DynamicObject[] getLabelPolicyRules(Long strategyId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_labelpolicyrule");
        return serviceHelper.query("id,labelpolicy,label,labelvalue,conditions,brmrule", new QFilter[]{new QFilter("labelpolicy.id", "=", strategyId)});
    }

    /**
     * Finds the strategies under one label object whose label is one of lblIds, loading the
     * strategy number with each.
     */
    public static DynamicObject[] getLabelPolicies(Long lblObjId, List<Long> lblIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_lblstrategy");
        return serviceHelper.query("id,label.id,labelobject,number", new QFilter[]{new QFilter("labelobject.id", "=", lblObjId), new QFilter("label.id", "in", lblIds)});

    }

    public static DynamicObject getLabelPolicy(Long id) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_lblstrategy");
        return serviceHelper.queryOne("id,label,labelobject", new QFilter("id", "=", id));

    }

    /**
     * Only label objects with publishstatus "1" are returned, with the newest createtime first.
     */
    public static DynamicObject[] getLabelObjects() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_labelobject");
        //人员标签必须是发布状态下
        return serviceHelper.query("id,number,name", new QFilter[]{new QFilter("publishstatus", "=", "1")}, "createtime desc");
    }

    public static DynamicObject[] getLabelObjects(String name) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_labelobject");
        // The name is wrapped in percent signs on both sides, so "abc" becomes "%abc%" and matches
        // any name that contains it.
        QFilter qFilter = new QFilter("name", "like", '%' + name + '%');
        //人员标签必须是发布状态下
        return serviceHelper.query("id,number,name", new QFilter[]{qFilter, new QFilter("publishstatus", "=", "1")}, "createtime desc");
    }

    /**
     * Reads the label and label-object relation row, which links the pair to a rule scene and
     * loads that scene's input parameter numbers.
     */
    public static DynamicObject getRuleScene(Long lblId, Long lblObjId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_labelobjectrel");
        return serviceHelper.queryOne("id,label,labelobject,brmscene,brmscene.sceneinputparams.inputnumber", new QFilter[]{new QFilter("labelobject.id", "=", lblObjId), new QFilter("label.id", "=", lblId)});

    }

    public static DynamicObject[] getLabelValues(Long lblId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_labelvalue");
        return serviceHelper.query("id,label,value,description", new QFilter[]{new QFilter("label.id", "=", lblId)});
    }

    /**
     * Loads only the name of the rule policy.
     */
    public static DynamicObject getRulePolicy(Long id) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("brm_policy_edit");
        return serviceHelper.queryOne("name", new QFilter("id", "=", id));
    }

    /**
     * Loads the value rules of one label object together with the name of each rule target.
     */
    public static DynamicObject[] getLblValueRule(Long lblObjId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_labelvaluerule");
        return serviceHelper.query("id,labelvalue,labelobject,brmtarget,brmtarget.name", new QFilter[]{new QFilter("labelobject.id", "=", lblObjId)});
    }

    public static DynamicObject[] getLabelValues(List<Long> idList) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_labelvalue");
        return serviceHelper.query("id,label,value,description", new QFilter[]{new QFilter("id", "in", idList)});
    }

    /**
     * @param id 规则集id
     * @return 规则集详情
     * 规则集id需要的入参
     */
    public static DynamicObject getRuleScene(Long id) {
        // Unlike the two-argument overload, this reads the scene entity directly by its own id
        // rather than through the label and label-object relation.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("brm_scene");
        return serviceHelper.queryOne("id,sceneinputparams,sceneinputparams.inputnumber", new QFilter("id", "=", id));
    }

    public static Object[] saveLabelParams(DynamicObjectCollection dynamicObjectCollection) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_labelparam");
        return serviceHelper.save(dynamicObjectCollection);
    }


    public static void deleteLabelParamsByStrategy(Long lblId, Long lblObjId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_labelparam");
        // Only parameters with source "20" are deleted, so rows from other sources for the same
        // label and label object remain, while getLabelParams still returns all sources.
        serviceHelper.deleteByFilter(new QFilter[]{new QFilter("label.id", "=", lblId), new QFilter("labelobject.id", "=", lblObjId), new QFilter("source", "=", "20")});
    }

    public static DynamicObject[] getLabelParams(Long lblId, Long lblObjId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_labelparam");
        return serviceHelper.query("id,param,brmiputparam,source,brmiputparam.number", new QFilter[]{new QFilter("label.id", "=", lblId), new QFilter("labelobject.id", "=", lblObjId)});
    }

    /**
     * @param lblObjId 标签对象
     * @return 返回对象属性
     * 根据标签对象获取对象下所有属性别名
     */
    public static Set<String> getLabelRefParam(Long lblObjId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_labelparam");
        // Reads the field alias of every parameter under the label object, across all labels.
        DynamicObject[] dys = serviceHelper.query("param.fieldalias", new QFilter[]{new QFilter("labelobject.id", "=", lblObjId)});

        // Duplicate aliases collapse into one set entry; when nothing matches, the method returns
        // null rather than an empty set, so callers must check for null.
        if (null != dys && dys.length > 0) {
            return Arrays.stream(dys).map(dy -> dy.getString("param.fieldalias")).collect(Collectors.toSet());
        }
        return null;
    }


    /**
     * @param lblObjId 标签对象
     * @return 返回对象属性
     * 根据标签对象获取对象关联标签
     */
    public static DynamicObject[] getLabelRef(Long lblObjId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_labelparam");
        // Uses the same field list as the filter-based overload, which lets callers pass their own
        // conditions and still read the results the same way.
        return serviceHelper.query("label.id,label.name,source,param.entitynumber,param.fieldname,param.fieldalias", new QFilter[]{new QFilter("labelobject.id", "=", lblObjId)});
    }


    /**
     * 根据过滤条件获取对象关联标签
     */
    public static DynamicObject[] getLabelRef(QFilter[] qFilters) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_labelparam");
        return serviceHelper.query("label.id,label.name,source,param.entitynumber,param.fieldname,param.fieldalias", qFilters);
    }


    /**
     * 根据 标签策略策略包 获取所有 标签策略规则
     */
    public static DynamicObject[] getBrmRules(Long policyId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("brm_ruledesign");
        // The policy field is compared directly with the id, and only the policy and rule number
        // are loaded.
        return serviceHelper.query("policy,number", new QFilter[]{new QFilter("policy", "=", policyId)});
    }

    /**
     * 获取过期的策略
     */
    public static DynamicObject[] getExpireStrategy() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_lblstrategy");
        // The current time is taken on each call, and a strategy counts as expired only when its
        // enddate is strictly earlier.
        Date date = new Date();
        QFilter qFilter = new QFilter("enddate", "<", date);
        return serviceHelper.query("id,lasttasknumber", new QFilter[]{qFilter});
    }

    /**
     * 根据应用编码 查询对应的应用id
     */
    public static DynamicObject[] getBizApps(Set<String> appNumSet) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
        // Maps application numbers to their ids; numbers with no matching application are simply
        // absent from the result.
        return serviceHelper.query("id,number", new QFilter[]{new QFilter("number", "in", appNumSet)});
    }

    /**
     * @param lblObjId 标签对象
     * 获取标签对象下 手动发放的策略
     */
    public static DynamicObject[] getManualLabelPolicy(Long lblObjId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_lblstrategy");
        // Selects strategies of the label object whose worktype is "1" and loads only their
        // numbers.
        return serviceHelper.query("number", new QFilter[]{new QFilter("worktype", "=", "1"), new QFilter("labelobject.id", "=", lblObjId)});

    }
}
