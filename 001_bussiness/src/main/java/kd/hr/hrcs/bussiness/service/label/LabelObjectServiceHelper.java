/*
 * Static query and update helpers for the label module. Each method builds a fresh
 * HRBaseServiceHelper for one entity (label objects, their config, labeling strategies, join
 * entities, entity relations, object fields, scenes) and runs a single query, existence check or
 * save, filtered by a label object, label or strategy id. No state is shared, so the methods can
 * be called in any order. The check and disable pairs let a caller first test whether enabled
 * strategies reference some ids and then switch those strategies off. getProperty is the only
 * method that reads entity metadata instead of stored rows.
 */
package kd.hr.hrcs.bussiness.service.label;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class LabelObjectServiceHelper {


    /**
     * 根据查询条件获取标签对象
     *
     * @param listQFilters
     * @return
     */
    public static DynamicObject[] getLabelObjectsByFilter(QFilter listQFilters) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_labelobject");
        // Loads only these nine columns for the label objects that match the single caller filter,
        // which is wrapped as a one-element array, and returns them newest first by createtime.
        return serviceHelper.query("name,number,type,publishstatus,description,parent,enable,creator,createtime",
                new QFilter[]{listQFilters}, "createtime DESC");
    }

    /**
     * 根据标签对象id查询标签对象的定制参数
     *
     * @param lblObjId
     * @return
     */
    public static DynamicObject getLblObjConfig(Long lblObjId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_lblobjconfig");
        // Loads the full config row whose labelobjectid matches the id. The list overload below
        // reads only id, status and enable.
        return serviceHelper.loadDynamicObject(new QFilter("labelobjectid.id", "=", lblObjId));
    }

    /**
     * 根据标签对象id查询标签对象的定制参数
     *
     * @param lblObjIdList
     * @return
     */
    public static DynamicObject[] getLblObjConfigs(List<Long> lblObjIdList) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_lblobjconfig");
        // An "in" filter returns the config rows of every listed label object in one query, in no
        // stated order.
        return serviceHelper.query("id,status,enable",
                new QFilter[]{new QFilter("labelobjectid.id", "in", lblObjIdList)});
    }


    /**
     * 标签对象定制参数中是否引用了指定实体别名
     *
     * @param lblObjId
     * @param entityAlias
     * @return
     */
    public static boolean isLblObjConfigRef(Long lblObjId, String entityAlias) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_lblobjconfig");
        // Reads only the id and the alias column of each of the three entry collections, which is
        // all the reference check needs.
        DynamicObject dy = serviceHelper.queryOne("id,conditionentryentity.ruleentitynumberalias,manualentryentity.manualentitynumberalias,displayentryentity.displayentitynumberalias", new QFilter("labelobjectid.id", "=", lblObjId));
        // With no config row for the label object, nothing can reference the alias.
        if (dy == null) {
            return false;
        }
        DynamicObjectCollection ruleColl = dy.getDynamicObjectCollection("conditionentryentity");
        DynamicObjectCollection manualColl = dy.getDynamicObjectCollection("manualentryentity");
        DynamicObjectCollection displayColl = dy.getDynamicObjectCollection("displayentryentity");
        // Each stream scans one entry collection for an exact alias match. For example, if alias
        // "A" appears only in the display entries, ruleRef and manualRef are false, displayRef is
        // true, and the method returns true.
        boolean ruleRef = ruleColl.stream().anyMatch(ruleDy -> ruleDy.getString("ruleentitynumberalias").equals(entityAlias));
        boolean manualRef = manualColl.stream().anyMatch(manualDy -> manualDy.getString("manualentitynumberalias").equals(entityAlias));
        boolean displayRef = displayColl.stream().anyMatch(displayDy -> displayDy.getString("displayentitynumberalias").equals(entityAlias));


        // All three scans run before they are combined, so any single match in any collection
        // makes the result true.
        return ruleRef || manualRef || displayRef ;

    }

    /**
     * 根据打签策略id,查询过滤条件
     *
     * @param lblStrategyId
     * @return
     */
    public static DynamicObject[] getFilters(Long lblStrategyId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_lblstrategyfilter");
        // Returns every filter row of one strategy, including the fieldkey, the value and the
        // hasfilter flag.
        return serviceHelper.query("id,lblstrategy,value,fieldkey,hasfilter",
                new QFilter[]{new QFilter("lblstrategy.id", "=", lblStrategyId)});
    }

    /**
     * Looks up the field by name in the entity type's map of all fields. It returns null when the
     * name is not a key there, and the cast throws ClassCastException if the property found is not
     * a DynamicProperty.
     */
    public static DynamicProperty getProperty(String entityNum, String fieldName) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNum);
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        return (DynamicProperty) allFields.get(fieldName);
    }


    /**
     * 根据标签id获取标签实体关系
     *
     * @param lblId
     * @return
     */
    public static DynamicObject[] getLblObjectByLabel(Long lblId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_labelobjectrel");
        // Matches the label column directly against the label id and returns the rows that link
        // that label to label objects.
        return serviceHelper.query("id,label,labelobject",
                new QFilter[]{new QFilter("label", "=", lblId)});
    }

    /**
     * 是否有策略引用标签对象
     *
     * @param lblObjIdList
     * @return
     */
    public static boolean getLblStrategy(List<Long> lblObjIdList) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_lblstrategy");
        // True when at least one strategy references any of the ids, whether or not it is enabled.
        // The next method adds the enable condition.
        return serviceHelper.isExists(new QFilter[]{new QFilter("labelobject.id", "in", lblObjIdList)});
    }

    /**
     * 是否有引用标签对象的启用状态的策略
     *
     * @param lblObjIdList
     * @return
     */
    public static boolean isEnableLblStrategy4LblObj(List<Long> lblObjIdList) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_lblstrategy");
        // The filters are ANDed, and "in" with the single value "1" acts as equality, so only
        // enabled strategies that reference the objects count.
        return serviceHelper.isExists(new QFilter[]{
                new QFilter("labelobject.id", "in", lblObjIdList),
                new QFilter("enable", "in", "1")
        });
    }

    /**
     * 是否有引用标签的启用状态的策略
     * @param lblIdList
     * @return
     */
    public static boolean isEnableLblStrategy4Lbl(List<Long> lblIdList) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_lblstrategy");
        return serviceHelper.isExists(new QFilter[]{
                new QFilter("label.id", "in", lblIdList),
                new QFilter("enable", "in", "1")
        });
    }

    /**
     * 停用引用标签对象的启用状态的策略
     * @param lblObjIdList
     */
    public static void disableLblStrategy4LblObj(List<Long> lblObjIdList) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_lblstrategy");
        // Loads the enabled strategies that reference the label objects, reading only the enable
        // column.
        DynamicObject[] dys = serviceHelper.query("enable", new QFilter[]{
                new QFilter("labelobject.id", "in", lblObjIdList),
                new QFilter("enable", "in", "1")
        });
        // Flags each loaded strategy as "0" in memory only. Nothing is stored until the save
        // below, which writes them all in one call.
        Arrays.stream(dys).forEach(dy->{
            dy.set("enable","0");
        });
        serviceHelper.save(dys);
    }

    /**
     * 停用引用标签的启用状态的策略
     *
     * @param lblIdList
     */
    public static void disableLblStrategy4Lbl(List<Long> lblIdList) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_lblstrategy");
        // Same query, flag and save steps as the label-object variant above, but keyed on the
        // label id column.
        DynamicObject[] dys = serviceHelper.query("enable", new QFilter[]{
                new QFilter("label.id", "in", lblIdList),
                new QFilter("enable", "in", "1")
        });
        Arrays.stream(dys).forEach(dy->{
            dy.set("enable","0");
        });
        serviceHelper.save(dys);
    }


    /**
     * 是否引用标签对象
     *
     * @param lblObjIdList
     * @return
     */
    public static boolean isLblRel(List<Long> lblObjIdList) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_labelobjectrel");
        // True when any label-to-object relation row points at one of the label objects.
        return serviceHelper.isExists(new QFilter[]{new QFilter("labelobject.id", "in", lblObjIdList)});
    }

    /**
     * 根据标签体系查询关联主对象信息
     *
     * @param lblObjId
     * @return
     */
    public static DynamicObject[] getJoinEntities(Long lblObjId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_lbljoinentity");
        // Rows come back in no stated order. Use the next method when the index sequence matters.
        return serviceHelper.query("id,index,entitynumber,entityalias,type,labelobject,ismainbo",
                new QFilter[]{new QFilter("labelobject.id", "=", lblObjId)});
    }

    /**
     * 根据标签体系查询关联主对象信息并按顺序号排序
     *
     * @param lblObjId
     * @return
     */
    public static DynamicObject[] getJoinEntitiesOrder(Long lblObjId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_lbljoinentity");
        // Same columns and filter as getJoinEntities, sorted by index ascending.
        return serviceHelper.query("id,index,entitynumber,entityalias,type,labelobject,ismainbo",
                new QFilter[]{new QFilter("labelobject.id", "=", lblObjId)},"index asc");
    }

    /**
     * 根据标签体系查询关联主对象信息
     *
     * @param lblObjIdList
     * @return
     */
    public static DynamicObject[] getJoinEntities(List<Long> lblObjIdList) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_lbljoinentity");
        // Rows for many label objects come back mixed in one array. Callers tell them apart by the
        // labelobject column.
        return serviceHelper.query("id,index,entitynumber,entityalias,type,labelobject,ismainbo",
                new QFilter[]{new QFilter("labelobject.id", "in", lblObjIdList)});
    }

    /**
     * 根据标签体系查询关联
     *
     * @param lblObjId
     * @return
     */
    public static DynamicObject[] getEntityRelation(Long lblObjId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_lblentityrelation");
        // Loads the relations together with their joinconditions sub-entries (left/right property,
        // compare type, value, logic type). Unlike getEntityRelations, it also reads displayname
        // and relationtype.
        return serviceHelper.query("id,entityid,jointype,joinentityid,labelobject,relationtype,displayname," +
                        "joinconditions,joinconditions.leftprop," +
                        "joinconditions.comparetype,joinconditions.rightprop," +
                        "joinconditions.rightproptype,joinconditions.rightpropval," +
                        "joinconditions.logictype",
                new QFilter[]{new QFilter("labelobject.id", "=", lblObjId)});
    }

    /**
     * 根据标签体系查询关联
     *
     * @param lblObjIdList
     * @return
     */
    public static DynamicObject[] getEntityRelations(List<Long> lblObjIdList) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_lblentityrelation");
        return serviceHelper.query("id,entityid,jointype,joinentityid,labelobject," +
                        "joinconditions,joinconditions.leftprop," +
                        "joinconditions.comparetype,joinconditions.rightprop," +
                        "joinconditions.rightproptype,joinconditions.rightpropval," +
                        "joinconditions.logictype",
                new QFilter[]{new QFilter("labelobject.id", "in", lblObjIdList)});
    }


    /**
     * 根据标签对象查询标签对象字段信息
     *
     * @param lblObjId
     * @return
     */
    public static DynamicObject[] getAllFields(Long lblObjId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_lblobjectfield");
        // Returns every field of the label object, selected or not, with fieldtypeid.id in
        // descending order.
        return serviceHelper.query("id,fieldname,entitynumber,valuetype,labelobjectid,fieldalias,fieldpath,complextype,controltype,fieldtypeid.id,fieldtypeid.name,selectedfield",
                new QFilter[]{new QFilter("labelobjectid.id", "=", lblObjId)}
                ,"fieldtypeid.id desc");
    }

    /**
     * 根据标签对象查询已选定字段信息
     *
     * @param lblObjId
     * @return
     */
    public static DynamicObject[] getFields(Long lblObjId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_lblobjectfield");
        // Same as getAllFields, except only rows whose selectedfield is "1" are returned.
        return serviceHelper.query("id,fieldname,entitynumber,valuetype,labelobjectid,fieldalias,fieldpath,complextype,controltype,fieldtypeid.id,fieldtypeid.name,selectedfield",
                new QFilter[]{new QFilter("labelobjectid.id", "=", lblObjId),new QFilter("selectedfield","=","1")}
                , "fieldtypeid.id desc");
    }

    /**
     * 根据标签对象查询已选定字段信息
     * @param lblObjIdList
     * @return
     */
    public static DynamicObject[] getFields(List<Long> lblObjIdList) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_lblobjectfield");
        // The list version returns selected fields for many objects but leaves out the field type
        // columns and selectedfield, and it does not sort.
        return serviceHelper.query("id,fieldname,entitynumber,valuetype,labelobjectid,fieldalias,fieldpath,complextype,controltype",
            new QFilter[]{new QFilter("labelobjectid.id", "in", lblObjIdList),new QFilter("selectedfield","=","1")});
    }

    public static DynamicObject[] getFieldTypes(List<Long> lblObjIdList) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_lblobjectfield");
        // Reads only id, enable and status for all field rows of the listed objects, with no
        // selectedfield condition.
        return serviceHelper.query("id,enable,status",
            new QFilter[]{new QFilter("labelobjectid.id", "in", lblObjIdList)});
    }

    public static boolean getLblScene(Long lblObjId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_labelscene");
        // A scene holds its label objects as a multi-select base-data collection, so the match
        // goes through fbasedataid.id. The result is true if any scene lists the object.
        return serviceHelper.isExists(new QFilter[]{new QFilter("lblobjectids.fbasedataid.id", "=", lblObjId)});
    }


    /**
     * 根据主实体查询主实体关联标签
     *
     * @param mainEntityNumber
     * @return
     */
    public static DynamicObject[] getMainEntities(String mainEntityNumber) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_lbljoinentity");
        // Both filters must hold: the join entity number equals the argument and its type is
        // "main".
        QFilter[] filters = {new QFilter("entitynumber", "=", mainEntityNumber),
                new QFilter("type", "=", "main")};
        // Also reads the label object's id, name and number, so callers get them without a second
        // lookup.
        return serviceHelper.query("id,index,entitynumber,entityalias,type,labelobject,labelobject.id,labelobject.name,labelobject.number,ismainbo",
                filters);
    }
}
