/*
 * Backs the dialog that adds a trigger rule to a prompt. It limits which prompts the prompt picker
 * offers, pre-fills the form from the opener's custom parameters, and on save hands the chosen
 * prompt, its description and a filter rule back to the parent view. afterCreateNewData points the
 * filter grid at the entity named by the "entity" parameter and copies any given prompt and
 * description into the model. afterBindData restores an earlier rule passed as "entryRule".
 * beforeDoOperation turns that rule back into JSON under "rule", so the two hooks read and write
 * the same format.
 */
package kd.hr.hrcs.formplugin.web.prompt;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.prompt.PromptServiceHelper;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;

/**
 * 提示语功能-触发规则条目管理-新增规则单据，条目编码过滤。
 */
@ExcludeFromJacocoGeneratedReport
public class PromptAddRulePlugin extends AbstractListPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // Hooking the picker here is what makes beforeF7Select run when the user opens the picker
        // on the "prompt" field.
        BasedataEdit prompt = this.getView().getControl("prompt");
        prompt.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(final EventObject evt) {
        super.afterCreateNewData(evt);
        FormShowParameter showFSP = this.getView().getFormShowParameter();
        // When the "entity" parameter is empty the filter grid is never configured, and save then
        // returns no "rule" key.
        String entity = (String) showFSP.getCustomParam("entity");
        if (HRStringUtils.isNotEmpty(entity)) {
            FilterGrid filterGrid = getControl("filtergridap");
            filterGrid.setEntityNumber(entity);
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
            // The filter columns come from the entity's metadata. removeExtraColumn is called only
            // for its effect on this list, which is then handed to the grid.
            List<Map<String, Object>> filterColumns = EntityTypeUtil.getInstance().getFilterColumns(entityType);
            HRPermCommonUtil.removeExtraColumn(filterColumns, entityType);
            filterGrid.setFilterColumns(filterColumns);
        }
        // 赋值提示语
        Object promptId = showFSP.getCustomParam("promptId");
        // Each value is applied only when the opener passed it. "entryDescription" arrives as a
        // JSON string and is parsed into a Map before it is stored in "description".
        Optional.ofNullable(promptId)
            .ifPresent(id -> this.getModel().setValue("prompt", id));
        //赋值提示语描述
        Optional.ofNullable(showFSP.getCustomParam("entryDescription"))
            .ifPresent(desc -> this.getModel().setValue("description",
                SerializationUtils.fromJsonString((String) desc, Map.class)));
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        FormShowParameter showFSP = this.getView().getFormShowParameter();
        String entity = (String) showFSP.getCustomParam("entity");
        if (HRStringUtils.isNotEmpty(entity)) {
            FilterGrid filterGrid = getControl("filtergridap");
            // "entryRule" holds the JSON of a FilterCondition, the same form that save writes
            // under "rule". It is read only when "entity" is also set.
            String entryRule = (String) showFSP.getCustomParam("entryRule");
            if (HRStringUtils.isNotEmpty(entryRule)) {
                FilterCondition filterCondition = SerializationUtils.fromJsonString(entryRule, FilterCondition.class);
                filterGrid.SetValue(filterCondition);
            }
        }
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent evt) {
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        // The picker shows the prompt list as a tree list. Only the "prompt" field registers this
        // listener, yet the property name is still checked before any filter is added.
        showParameter.setFormId("bos_treelistf7");
        showParameter.setBillFormId("hrcs_promptlist");
        if ("prompt".equals(evt.getProperty().getName())) {
            buildPromptF7Filter(showParameter);
        }
    }

    private void buildPromptF7Filter(final ListShowParameter showParameter) {
        // Without a "formId" parameter no filter is set, so the picker lists every prompt.
        String formId = (String) getView().getFormShowParameter().getCustomParam("formId");
        if (Objects.nonNull(formId)) {
            DynamicObject appDy = BizAppServiceHelp.getBizAppByFormID(formId);
            DynamicObject cloudDy = BizCloudServiceHelp.getBizCloudByAppID(appDy.getString("id"));
            // The first scope matches prompts bound to this exact business object, looked up by
            // the form's number.
            QFilter formFilter = new QFilter("businessobject", QCP.equals,
                    MetadataDao.getNumberById(formId));
            // An empty "masterid" means the form's app is itself the original, so its own id is
            // used. Otherwise the master app id is used.
            String originId = appDy.getString("masterid");

            Set<String> appIdSet = Sets.newHashSetWithExpectedSize(64);
            if (StringUtils.isEmpty(originId)) {
                originId = appDy.getString("id");
            }
            // The app scope covers the original app plus every extension app that getExtApps
            // returns for it.
            DynamicObject[] extForms = PromptServiceHelper.getExtApps(originId);
            for(DynamicObject extForm : extForms) {
                appIdSet.add(extForm.getString("id"));
            }
            appIdSet.add(originId);
            // The second scope matches app-level prompts: the app is in the set and no business
            // object is given.
            QFilter nullFormFilter = new QFilter("businessobject", QCP.equals, "");
            QFilter appFilter = new QFilter("app", QCP.in, appIdSet);
            appFilter.and(nullFormFilter);

            // The third scope matches cloud-level prompts: the same cloud as the form's app, with
            // no app given.
            QFilter nullAppFilter = new QFilter("app", QCP.equals, "");
            QFilter cloudFilter = new QFilter("cloud", QCP.equals, cloudDy.getString("id"));
            cloudFilter.and(nullAppFilter);

            // The fourth scope matches global prompts that have no cloud.
            QFilter totalQFilter = new QFilter("cloud", QCP.equals, "");
            // The four scopes are OR-ed together. For example, a prompt whose cloud equals this
            // cloud and whose app is empty passes through the third branch.
            showParameter.getListFilterParameter().setFilter(formFilter.or(appFilter).or(cloudFilter)
                .or(totalQFilter));
        }
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // Only the "save" operation is intercepted, and other operations pass through untouched.
        if (HRStringUtils.equals(operate.getOperateKey(), "save")) {
            DynamicObject value = (DynamicObject) this.getModel().getValue("prompt");
            // With no prompt chosen, the save is cancelled with an error notice and nothing is
            // returned to the parent.
            if (Objects.isNull(value)) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("请先选择提示语!", "PromptAddRulePlugin_1", "hrmp-hrcs-formplugin",
                        new Object[0]));
                args.setCancel(true);
                return;
            }
            // The returned map always has "prompt" and "description". "rule" is added only when an
            // entity was given, and "rowIndex" only when the opener passed one, in which case it
            // is echoed back unchanged.
            Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(3);
            returnData.put("prompt", value);
            returnData.put("description", this.getModel().getValue("description"));
            String entity = (String) this.getView().getFormShowParameter().getCustomParam("entity");
            if (HRStringUtils.isNotEmpty(entity)) {
                FilterGrid filterGrid = getControl("filtergridap");
                FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
                // 将filterCondition转换为json
                returnData.put("rule", SerializationUtils.toJsonString(filterCondition));
            }
            Optional.ofNullable(this.getView().getFormShowParameter().getCustomParam("rowIndex"))
                .ifPresent(index -> returnData.put("rowIndex", index));
            this.getView().returnDataToParent(returnData);
        }
    }
}
