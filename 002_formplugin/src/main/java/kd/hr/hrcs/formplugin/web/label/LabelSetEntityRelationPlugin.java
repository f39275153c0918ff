/*
 * Runs a popup that edits one entity relation, received as JSON in the "relation" custom
 * parameter. It fills relationtype and displayname, and shows displayname only while the relation
 * type is "2". When "ok" runs, it first checks that the display name is not already used by
 * another alias in the "entityName" map. It then sets the relation type and display name on the
 * relation object, writes the updated alias-to-name map into the parent view's page cache, and
 * returns the relation as JSON to the parent.
 */
package kd.hr.hrcs.formplugin.web.label;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.common.model.complexobj.labelandreport.EntityRelationCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 配置标签关联关系弹出页
 */
public class LabelSetEntityRelationPlugin extends AbstractFormPlugin {

    private static final String ENTRY = "relationconditions";
    private static final String LEFT_ALIAS = "leftalias";
    private static final String RIGHT_TYPE = "righttype";
    private static final String RIGHT_ALIAS = "rightalias";
    private static final String LEFT = "left";
    private static final String RIGHT = "right";
    private static final String CONDITION = "condition";
    private static final String JOIN_TYPE = "jointype";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Null when no relation was passed; the model then keeps its own defaults.
        EntityRelationCommonBo entityRelationBo = getEntityRelationBo();
        if(entityRelationBo!=null){
            String relationType = entityRelationBo.getRelationType();
            // An empty relation type leaves the model's current value in place.
            if(!HRStringUtils.isEmpty(relationType)){
                this.getModel().setValue("relationtype",relationType);
            }
            this.getModel().setValue("displayname",entityRelationBo.getDisplayName());
        }
        // Runs whether or not a relation was passed, so visibility always matches the model's
        // relationtype.
        setVisible((String)this.getModel().getValue("relationtype"));
    }

    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first change in the set is read, and its new value drives the visibility.
        ChangeData changeSet = e.getChangeSet()[0];
        if("relationtype".equals(propertyName)){
            setVisible((String) changeSet.getNewValue());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // Acts only on "ok", and only if an earlier handler has not already cancelled it.
        if (HRStringUtils.equals(operateKey, "ok") && !args.isCancel()) {
            EntityRelationCommonBo entityRelationBo = getEntityRelationBo();
            if(entityRelationBo==null){
                entityRelationBo=new EntityRelationCommonBo();
            }
            // Checked before anything is changed, so a duplicate cancels the operation with
            // nothing returned and no cache updated.
            if(!checkDul(entityRelationBo.getJoinEntityAlias())){
                args.setCancel(true);
                return;
            }
            entityRelationBo.setRelationType((String)this.getModel().getValue("relationtype"));
            String entityNameStr =(String)this.getView().getFormShowParameter().getCustomParam("entityName");
            // entityName maps each join alias to its current display name, and oriEntityName maps
            // each alias to its original name.
            Map<String,String> entityNameMap = (Map<String,String>) SerializationUtils.fromJsonString(entityNameStr,Map.class);
            String oriEntityNameStr =(String)this.getView().getFormShowParameter().getCustomParam("oriEntityName");
            Map<String,String> oriEntityNameMap = (Map<String,String>) SerializationUtils.fromJsonString(oriEntityNameStr,Map.class);

            //手动维护则取页面的显示名称，否则取原对象的名称
            if("2".equals(entityRelationBo.getRelationType())){
                OrmLocaleValue displayName = (OrmLocaleValue)this.getModel().getValue("displayname");
                // The relation keeps the full multi-language string, while the map entry below
                // gets only the current-locale text.
                entityRelationBo.setDisplayName(AnalyseObjectUtil.getLocaleString(displayName));
                entityNameMap.put(entityRelationBo.getJoinEntityAlias(),displayName.getLocaleValue());
            }else{
                entityRelationBo.setDisplayName(null);
                // Any other type clears the custom name and restores the original name for this
                // alias; for example, if "a" was renamed "Staff" and originally named "Employee",
                // the map entry goes back to "Employee".
                entityNameMap.put(entityRelationBo.getJoinEntityAlias(),oriEntityNameMap.get(entityRelationBo.getJoinEntityAlias()));
            }
            this.getView().getParentView().getPageCache().put("entityName", SerializationUtils.toJsonString(entityNameMap));
            this.getView().returnDataToParent(SerializationUtils.toJsonString(entityRelationBo));
        }
    }

    private void setVisible(String relationType){
        // Shows displayname for type "2" and hides it for any other value, including null.
        this.getView().setVisible("2".equals(relationType),new String[]{"displayname"});
    }

    //传进来的关联关系
    private EntityRelationCommonBo getEntityRelationBo(){
        // Returns null when the parameter is absent or empty.
        String relationStr = (String)this.getView().getFormShowParameter().getCustomParam("relation");
        EntityRelationCommonBo entityRelationBo=null;
        if(HRStringUtils.isNotEmpty(relationStr)){
            entityRelationBo = SerializationUtils.fromJsonString(relationStr,EntityRelationCommonBo.class);
        }
        return entityRelationBo;
    }

    //校验显示名称是否重复
    private boolean checkDul(String entityAlias){
        // Only type "2" carries a custom name, so other types always pass.
        if("2".equals(this.getModel().getValue("relationtype"))){
            OrmLocaleValue displayName = (OrmLocaleValue)this.getModel().getValue("displayname");
            String entityNameStr =(String)this.getView().getFormShowParameter().getCustomParam("entityName");
            Map<String,String> entityNameMap = (Map<String,String>) SerializationUtils.fromJsonString(entityNameStr,Map.class);
            for(Map.Entry<String, String> entry : entityNameMap.entrySet()){
                // The entry for this alias is skipped, so keeping its own name is allowed; with
                // {a:"X", b:"Y"}, editing "a" to "Y" matches "b" and fails.
                if(!HRStringUtils.equals(entry.getKey(), entityAlias) && HRStringUtils.equals(entry.getValue(), displayName.getLocaleValue())){
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "关联对象显示名称重复，请修改。", 
                            "LabelSetEntityRelationPlugin_0", "hrmp-hrcs-formplugin", new Object[0]));
                    return false;
                }
            }
        }
        return true;
    }
}
