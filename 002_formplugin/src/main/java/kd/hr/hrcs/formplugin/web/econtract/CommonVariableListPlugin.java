/*
 * Drives the list of common variables: it opens the single-variable form for create and the
 * template-variable config page, and passes the list's form number to delete. It also fills the
 * rule text column for each row and hides disabled rows when the list is opened from
 * configuration. For the "ruletext" column, a row with no related entity shows its custom key.
 * Other rows rebuild the entity path and filter description from the stored record. A page-cache
 * flag, cleared in afterBindData and set in packageData, makes the shared config map reload once
 * per data binding rather than once per row.
 */
package kd.hr.hrcs.formplugin.web.econtract;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hrcs.bussiness.servicehelper.econtract.KeywordMappingServiceHelper;

public class CommonVariableListPlugin extends HRDataBaseList {

    private static final Log LOGGER = LogFactory.getLog(CommonVariableListPlugin.class);

    /**
     * Static, so every instance of this plugin in the process shares it. It is replaced as a
     * whole, not merged, each time the cache flag is found missing.
     */
    private static Map<Long, DynamicObject> tplVariableConfigMap = Maps.newHashMapWithExpectedSize(16);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        // The default "new" is cancelled so the bill opens modally with callback id "new", which
        // closedCallBack answers with a refresh.
        if (StringUtils.equals("new", formOperate.getOperateKey())) {
            BillShowParameter fsp = new BillShowParameter();
            Map<String, Object> params = getParamsMap();
            fsp.setCustomParams(params);
            fsp.setFormId("hrcs_commonvariable");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCloseCallBack(new CloseCallBack(this, "new"));
            this.getView().showForm(fsp);
            args.setCancel(true);
        } else if (StringUtils.equals("tplvariableconfig", formOperate.getOperateKey())) {
            // Unlike "new", this operation is not cancelled, so it still runs after the tab opens.
            BillShowParameter fsp = new BillShowParameter();
            Map<String, Object> params = getParamsMap();
            fsp.setCustomParams(params);
            fsp.setFormId("hrcs_tplvariableconfig");
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(fsp);
        } else if(HRStringUtils.equals("delete",formOperate.getOperateKey())){
            // Hands the list's "formnumber" custom param to the delete operation as option
            // variable "deleteParam"; it is null if the list was opened without that param.
            String formNumber= (String)getView().getFormShowParameter().getCustomParam("formnumber");
            ((AbstractOperate)args.getSource()).getOption().setVariableValue("deleteParam", formNumber);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Removing the flag makes the first "ruletext" cell of the next packageData round reload
        // the shared config map.
        this.getPageCache().remove("cachFlag");
    }

    @Override
    public void packageData(PackageDataEvent packageDataEvt) {
        super.packageData(packageDataEvt);
        AbstractColumnDesc columnDesc = (AbstractColumnDesc)packageDataEvt.getSource();
        String fieldKey = columnDesc.getFieldKey();
        if (HRStringUtils.equals(fieldKey, "ruletext")) {
            String cachFlag = this.getPageCache().get("cachFlag");
            // Only the first cell after a bind finds the flag empty, so the map is fetched once
            // per binding; later rows reuse it.
            if (HRStringUtils.isEmpty(cachFlag)) {
                tplVariableConfigMap = KeywordMappingServiceHelper.getAllTplVariableConfigMap();
                this.getPageCache().put("cachFlag", "1");
            }
            long rowId = packageDataEvt.getRowData().getLong("id");
            try {
                HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrcs_commonvariable");
                // One database query per formatted row, keyed by the row's id.
                DynamicObject dynamicObject = hrBaseServiceHelper.queryOne(rowId);
                Long relateEntityId = dynamicObject.getLong("relateentityid");
                // A related entity id of 0 marks a custom-key variable. The prefix depends on
                // whether the list is shown as an F7 picker (form id "bos_listf7") or as a normal
                // list.
                if (relateEntityId == 0L) {
                    String formId = this.getView().getFormShowParameter().getFormId();
                    String preText;
                    if ("bos_listf7".equals(formId)) {
                        preText = ResManager.loadKDString("自定义变量属性：", "CommonVariablePlugin_3", "hrmp-hrcs-formplugin", new Object[0]);
                    } else {
                        preText = ResManager.loadKDString("映射key：", "CommonVariablePlugin_7", "hrmp-hrcs-formplugin", new Object[0]);
                    }
                    // The "%s" resource string is formatted with the record's custkey, so the cell
                    // reads prefix plus key.
                    String key =  ResManager.loadKDString("%s", "CommonVariablePlugin_4", "hrmp-hrcs-formplugin",new Object[] {dynamicObject.getString("custkey")});
                    String buildFilterDesc = preText + key;
                    packageDataEvt.setFormatValue(buildFilterDesc);
                    return;
                }

                String entityNumber = dynamicObject.getString("entitynumber");
                String entityField = dynamicObject.getString("entityfield");
                String ruleStr = dynamicObject.getString("filtercondition");
                DynamicObject tplVariableConfig = KeywordMappingServiceHelper.getTplVariableConfig(relateEntityId);
                String isEntry = tplVariableConfig.getString("isentry");
                String entryNumber = tplVariableConfig.getString("entrynumber");

                ArrayList<String> pathList = Lists.newArrayListWithCapacity(16);
                String[] split = entityField.split("\\.");
                // For an entry-level config ("isentry" = "1") the path is resolved from the entry
                // number instead of the entity number.
                if ("1".equals(isEntry)) {
                    KeywordMappingServiceHelper.getPrePathList(entryNumber, split, pathList);
                } else {
                    KeywordMappingServiceHelper.getPrePathList(entityNumber, split, pathList);
                }

                // 得到一个实体的多级路径
                Collections.reverse(pathList);
                String entityPath = KeywordMappingServiceHelper.getdisplayEntityPath(relateEntityId, pathList, tplVariableConfigMap);
                String entityMsg = ResManager.loadKDString("业务对象属性：","CommonVariablePlugin_1","hrmp-hrcs-formplugin", new Object[0]);
                String buildFilterDesc = KeywordMappingServiceHelper.buildFilterDesc(entityMsg + entityPath, entityNumber, ruleStr, relateEntityId.toString());
                packageDataEvt.setFormatValue(buildFilterDesc);
            } catch (Exception exception) {
                // Any failure, such as a row whose record or config cannot be read, is logged with
                // only the row id, and the cell keeps no formatted value.
                LOGGER.error("CommonVariableListPlugin.packageData error rowId={}",rowId);
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Only the callback registered for "new" triggers a refresh, so the newly saved variable
        // appears in the list.
        if ("new".equals(actionId)) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        Object configEnter = this.getView().getFormShowParameter().getCustomParam("configEnter");
        if (null != configEnter) {
            List<QFilter> filters = event.getQFilters();
            // Added only when the list was opened with a "configEnter" param; it drops rows whose
            // "enable" is "0".
            QFilter statusFilter= new QFilter("enable", "not in","0");

            filters.add(statusFilter);
        }
    }

    private Map<String, Object> getParamsMap() {
        // Copying into a new map means the child form gets its own map instead of the list's
        // custom-params map itself.
        Map<String, Object> originalCustParams = this.getView().getFormShowParameter().getCustomParams();
        Map<String, Object> params = new HashMap<>(16);
        params.putAll(originalCustParams);
        return params;
    }
}
