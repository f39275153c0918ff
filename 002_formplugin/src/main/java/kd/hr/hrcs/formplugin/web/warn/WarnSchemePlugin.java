/*
 * Edit-form plugin for a warning schedule (bos_warnschedule) that keeps an HR management org on
 * the form. When data is bound, it fills "org" from the stored schedule, or from a permitted
 * default org for a new one. It also hides any filter row on the data source's main org. When save
 * or run is clicked, beforeItemClick requires an org and adds a filter row for it. itemClick then
 * writes the org to the stored schedule and strips that row again. Closing the form writes the org
 * too.
 */
package kd.hr.hrcs.formplugin.web.warn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.GetMainOrgIdsParameter;
import kd.bos.entity.filter.PermissionFilterUtil;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.IBasedataField;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRBaseDataCommonEdit;

/**
 * @description 预警方案设计
 */
public class WarnSchemePlugin extends HRBaseDataCommonEdit {


    private static final Log LOGGER = LogFactory.getLog(WarnSchemePlugin.class);


    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Needed so toolbar clicks reach beforeItemClick and itemClick.
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        long mainOrgId = getDefaultOrgId();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_warnschedule");
        String id = getModel().getDataEntity().getString("id");
        // An existing schedule keeps its stored org; only a new one gets the permitted default.
        if (helper.isExists(id)) {
            DynamicObject dy = helper.loadSingle(id);
            mainOrgId = dy.getLong("org.id");
        }
        getModel().setValue("org", mainOrgId);

        // Setting the org by code must not mark the form as edited.
        getModel().setDataChanged(false);
    }

    private Long getDefaultOrgId() {
        List<Long> mainOrgIds = new ArrayList<>(10);
        DynamicObjectCollection collection = queryBaseDataCollections();
        if (null != collection) {
            collection.forEach(dy -> mainOrgIds.add(dy.getLong("id")));
        }
        // With a null collection an empty id list is passed, and the platform picks the default.
        return PermissionFilterUtil.getDefaultMainOrgId(mainOrgIds);
    }

    private DynamicObjectCollection queryBaseDataCollections() {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bos_warnschedule");
        IBasedataField basedataProp = (IBasedataField) mainEntityType.getProperty("org");
        // Only HR orgs with status 'C' are offered.
        QFilter filter = QFilter.of("status = 'C' AND fishr = true");
        // Asks for the first 20 permitted orgs, sorted by number, with name and id filled.
        return PermissionFilterUtil.getMainOrgIds(
                new GetMainOrgIdsParameter(basedataProp, "bos_warnschedule", "cts", filter, "name,id", "number", 0,
                        20, "47150e89000000ac"));
    }


    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Overridden without super: every field change clears the dirty flag again.
        getModel().setDataChanged(false);
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Without a warning definition there is no data source, so there is no main-org row to
        // remove.
        if (null == getModel().getDataEntity().getDynamicObject("early_warn")) {
            return;
        }
        //移除过滤条件中的主组织行
        String filterOrg = getFilterOrg();
        if (StringUtils.isNotEmpty(filterOrg)) {
            FilterGrid filterGrid = this.getControl("common_filter");
            FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
            LOGGER.info("filterCondition:{}", SerializationUtils.toJsonString(filterCondition));
            // For a data source whose main org field is "useorg", rows named "useorg.number" are
            // dropped from the grid shown to the user.
            filterCondition.getFilterRow().removeIf(row -> filterOrg.equals(row.getFieldName()));
            filterGrid.SetValue(filterCondition);
            LOGGER.info("filterCondition:{}", SerializationUtils.toJsonString(filterCondition));
            getModel().setDataChanged(false);
        }
    }

    private String getFilterOrg() {
        // Returns null when there is no warning definition or the data source has no main org,
        // which skips every filter-row step.
        if (null == getModel().getDataEntity().getDynamicObject("early_warn") || StringUtils.isEmpty(getMainOrg())) {
            return null;
        }
        return getMainOrg() + ".number";
    }

    private String getMainOrg() {
        // Assumes data_source is set whenever early_warn is.
        String entityNumber = getModel().getDataEntity().getDynamicObject("early_warn").getDynamicObject("data_source").getString("number");
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        return mainEntityType.getMainOrg();
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        super.beforeItemClick(e);
        String key = e.getItemKey();
        if ("btn_save".equals(key) || "btn_run".equals(key)) {
            DynamicObject orgDy = (DynamicObject) getModel().getValue("org");
            // Cancelling here stops the click, so itemClick and saveOrg do not run.
            if (null == orgDy) {
                getView().showErrorNotification(ResManager.loadKDString("请输入HR管理组织", "WarnSchemePlugin_0", "hrmp-hrcs-formplugin"));
                e.setCancel(true);
                return;
            }

            String filterOrg = getFilterOrg();
            if (StringUtils.isNotEmpty(filterOrg)) {
                FilterGrid filterGrid = this.getControl("common_filter");
                FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
                LOGGER.info("filterCondition:{}", SerializationUtils.toJsonString(filterCondition));
                // A row is added only when none exists for that field, so repeated clicks do not
                // duplicate it.
                if (filterCondition.getFilterRow().stream().noneMatch(r -> filterOrg.equals(r.getFieldName()))) {
                    DynamicObject dy = (DynamicObject) getModel().getValue("org");
                    if (null != dy) {
                        SimpleFilterRow row = new SimpleFilterRow();
                        row.setFieldName(filterOrg);
                        row.setLogic("0");
                        row.setCompareType("110");
                        FilterValue filterValue= new FilterValue();
                        // The filter row is keyed by the chosen org's id and shows its number.
                        filterValue.setId(dy.getString("id"));
                        filterValue.setValue(dy.getString("number"));
                        row.setValue(Collections.singletonList(filterValue));
                        filterCondition.addFilterRow(row);
                        filterGrid.SetValue(filterCondition);
                        LOGGER.info("filterValue:{}", SerializationUtils.toJsonString(filterValue));
                    }
                }
                LOGGER.info("filterCondition:{}", SerializationUtils.toJsonString(filterCondition));
            }
        }

    }

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String key = e.getItemKey();
        if ("btn_save".equals(key) || "btn_run".equals(key)) {
            // Runs after super.itemClick, so the org is written after the platform handles the
            // button.
            saveOrg();
            String filterOrg = getFilterOrg();
            if (StringUtils.isNotEmpty(filterOrg)) {
                FilterGrid filterGrid = getControl("common_filter");
                FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
                LOGGER.info("filterCondition:{}", SerializationUtils.toJsonString(filterCondition));
                // Removes the row added in beforeItemClick so the grid again hides the main-org
                // condition, as afterBindData does.
                filterCondition.getFilterRow().removeIf(row -> filterOrg.equals(row.getFieldName()));
                filterGrid.SetValue(filterCondition);
                LOGGER.info("filterCondition:{}", SerializationUtils.toJsonString(filterCondition));
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        super.beforeClosed(beforeClosedEvent);
        // Also writes the org on close, including when no save was clicked.
        saveOrg();
    }

    private void saveOrg() {
        String number = (String) getModel().getValue("number");
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_warnschedule");
        // Finds the stored schedule by the form's number; if none exists yet, nothing is written.
        DynamicObject dy = helper.loadDynamicObject(new QFilter("number", "=", number));
        if (dy != null) {
            dy.set("org", getModel().getValue("org"));
            helper.saveOne(dy);
        }
    }




}
