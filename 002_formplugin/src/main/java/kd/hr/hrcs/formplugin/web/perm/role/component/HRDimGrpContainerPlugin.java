/*
 * Builds and fills one dimension-group container on a role data-permission page, working against
 * the cache and model of a parent page identified by the "mainPageId" custom parameter.
 * loadCustomControlMetas asks DynamicControlHelper to build the container's controls from the
 * parent page cache and injects them into this form. beforeBindData then records this container's
 * control keys under its group and sets each dimension's values, enablement and visibility from
 * the role's saved RoleDataPermModel. Both steps run under the same distributed lock keyed by the
 * parent page id. Control keys follow the pattern prefix#currentHRbuCaFunc#groupId#dimId
 * throughout. On close, dynamic controls are removed when the page cache flag "clearData" is "1".
 */
package kd.hr.hrcs.formplugin.web.perm.role.component;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.extpoint.permission.role.IRoleDimF7CustomFilterPlugin;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.ControlHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.DimensionHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.DynamicControlHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * 维度组容器
 */
@ExcludeFromJacocoGeneratedReport
public class HRDimGrpContainerPlugin extends CustomCtrlPlugin {
    private static final Log LOGGER = LogFactory.getLog(HRDimGrpContainerPlugin.class);

    /**
     * Injects this container's dynamically built controls into the form metadata. Reads the custom
     * parameters "dimension", "mainPageId", "currentHRbuCaFunc" and "controlMap", and the
     * dimension, entity and role data held in the parent page cache. Returns normally only after
     * the lock is obtained or skipped.
     */
    @SuppressWarnings("all")
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs evt) {
        super.loadCustomControlMetas(evt);
        FormShowParameter formShowParameter = (FormShowParameter) evt.getSource();
        // 要显示的有策略管控的维度
        List<String> assignedDimList = (List<String>) formShowParameter.getCustomParam("dimension");
        LOGGER.info("Got assignedDimList: {}.", (Object) assignedDimList);
        String mainPageId = (String) formShowParameter.getCustomParam("mainPageId");
        String currentHRbuCaFunc = (String) formShowParameter.getCustomParams().get("currentHRbuCaFunc");
        LOGGER.info("LoadCustomControlMetas start. Thread id:[{}], currentHrBuFunc:[{}].",
                Thread.currentThread().getId(), currentHRbuCaFunc);
        // The key "loadRoleDataLockKey" plus the parent page id is shared with beforeBindData, so
        // metadata building and data binding for every container of one parent page run one at a
        // time; try-with-resources closes the lock on exit and on exception.
        try (DLock lock = DLock.createReentrant("loadRoleDataLockKey" + mainPageId)) {
            LOGGER.info("LoadCustomControlMetas try get lock. Thread id:[{}], currentHrBuFunc:[{}].",
                    Thread.currentThread().getId(), currentHRbuCaFunc);
            // When the system property hr.role.lockless is "1", tryLock is short-circuited and
            // never called. The lock object is still created and closed.
            boolean hrRoleLockless = HRStringUtils.equals("1", System.getProperty("hr.role.lockless"));
            boolean locked = hrRoleLockless || lock.tryLock(100000L);
            // Failing to lock throws, so no controls are added; beforeBindData reacts to the same
            // failure by showing a notification instead of throwing.
            if (!locked) {
                LOGGER.info("LoadCustomControlMetas can not got lock. Thread id:[{}], currentHrBuFunc:[{}].",
                        Thread.currentThread().getId(), currentHRbuCaFunc);
                throw new KDBizException(ResManager.loadKDString("初始化角色失败,请关闭页面重试",
                        "HRDataPermCtrlContainerPlugin_4", "hrmp-hrcs-formplugin"));
            }
            LOGGER.info("LoadCustomControlMetas got lock. Thread id:[{}], currentHrBuFunc:[{}].",
                    Thread.currentThread().getId(), currentHRbuCaFunc);
            // The cache is opened with the parent page id, not this container's id, so all reads
            // and the sync below act on data shared by every container of that page.
            PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(new PageCache(mainPageId, false));
            Map<String, Map<String, Object>> dimInfoMap = pageCacheUtil.getAssignedDimInfo();
            List<Map<String, String>> funcPermDataList = pageCacheUtil.getFuncPermDataList();
            // Collected into a set, so repeated entity numbers across function-permission rows
            // collapse to one.
            Set<String> entityList = funcPermDataList.stream().map(item -> item.get("entityNumber"))
                    .collect(Collectors.toSet());
            Map<String, Map<String, String>> assignedEntityBuCaFuncMap = pageCacheUtil.getAssignedEntityBuCaFuncMap();
            Map<String, RoleDataPermModel> dataPermMap = pageCacheUtil.getDataPermMap();
            // The cache must hold a model for currentHRbuCaFunc, because the next line
            // dereferences the result.
            RoleDataPermModel roleDataPermModel = dataPermMap.get(currentHRbuCaFunc);
            Map<String, Set<String>> roleDimRelateDisableMap = roleDataPermModel.getRoleDimRelatDisableMap();
            LOGGER.info("Got create custom control panel params dimInfoMap: {}.", dimInfoMap);
            LOGGER.info("Got create custom control panel params assignedDimList: {}.", assignedDimList);
            LOGGER.info("Got create custom control panel params entityList: {}.", entityList);
            LOGGER.info("Got create custom control panel params assignedEntityBuCaFuncMap: {}.", assignedEntityBuCaFuncMap);
            LOGGER.info("Got create custom control panel params roleDimRelateDisableMap: {}.", roleDimRelateDisableMap);
            FlexPanelAp mainFlexAp = DynamicControlHelper.createCustomControlPanel(dimInfoMap, assignedDimList, evt,
                    entityList, assignedEntityBuCaFuncMap, roleDimRelateDisableMap);
            // Wrapping the generated items under id "flexpanelap" places them inside the form's
            // existing panel with that key rather than adding a new top-level control.
            Map<String, Object> mapHeadMap = new HashMap<>();
            mapHeadMap.put("id", "flexpanelap");
            mapHeadMap.put("items", mainFlexAp.createControl().get("items"));
            evt.getItems().add(mapHeadMap);
            // Runs inside the lock so that concurrent containers of the same parent page do not
            // interleave their updates of the shared control map.
            Map<String, Map<String, Object>> controlMap = (Map<String, Map<String, Object>>) formShowParameter.getCustomParams().get("controlMap");
            ControlHelper.setSyncControlMap(pageCacheUtil, controlMap);
        }
        // Logged after the try block, so it reports a lock that has already been released.
        LOGGER.info("LoadCustomControlMetas release lock. Thread id:[{}], currentHrBuFunc:[{}].",
                Thread.currentThread().getId(), currentHRbuCaFunc);
    }

    /**
     * Binds saved permission data into the controls built earlier. isEnable is true when
     * "viewStatus" is absent or is anything other than "1"; for example viewStatus "1" gives
     * false, a read-only view. Binding runs under the same parent-page lock as
     * loadCustomControlMetas.
     */
    @SuppressWarnings({"all"})
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String currentHRbuCaFunc = (String) customParams.get("currentHRbuCaFunc");
        String viewStatus = (String) customParams.get("viewStatus");
        Boolean isEnable = (null == viewStatus) ? Boolean.valueOf(true) : Boolean.valueOf(!HRStringUtils.equals("1", viewStatus));
        String groupId = (String) customParams.get("dimensionGroup");
        String mainPageId = (String) customParams.get("mainPageId");
        LOGGER.info("HRDimGrpContainerPlugin.BeforeBindData start. Thread id:[{}], currentHrBuFunc:[{}].", Thread.currentThread().getId(), currentHRbuCaFunc);
        try (DLock lock = DLock.createReentrant("loadRoleDataLockKey" + mainPageId)) {
            LOGGER.info("HRDimGrpContainerPlugin.BeforeBindData try get lock. Thread id:[{}], currentHrBuFunc:[{}].", Thread.currentThread().getId(), currentHRbuCaFunc);
            boolean hrRoleLockless = HRStringUtils.equals("1", System.getProperty("hr.role.lockless"));
            boolean locked = hrRoleLockless || lock.tryLock(100000L);
            if (locked) {
                LOGGER.info("HRDimGrpContainerPlugin.BeforeBindData got lock. Thread id:[{}], currentHrBuFunc:[{}].", Thread.currentThread().getId(), currentHRbuCaFunc);
                showDimGrpDataFromBD(customParams, currentHRbuCaFunc, isEnable, groupId, mainPageId);
            } else {
                LOGGER.info("HRDimGrpContainerPlugin.BeforeBindData can not got lock. Thread id:[{}], currentHrBuFunc:[{}].", Thread.currentThread().getId(), currentHRbuCaFunc);
                getView().showErrorNotification(ResManager.loadKDString("初始化角色失败,请关闭页面重试", "HRDataPermCtrlContainerPlugin_4", "hrmp-hrcs-formplugin"));
            }
        }
        LOGGER.info("HRDimGrpContainerPlugin.BeforeBindData release lock. Thread id:[{}], currentHrBuFunc:[{}].", Thread.currentThread().getId(), currentHRbuCaFunc);
    }

    /**
     * Works on the parent view looked up by mainPageId, so the model later passed to
     * showDynamicCtrl is the parent's. This container's controlMap keys are merged into the
     * group's control list. The group map and control map are synced back to the parent cache
     * before any values are shown.
     */
    @SuppressWarnings({"all"})
    private void showDimGrpDataFromBD(Map<String, Object> customParams, String currentHRbuCaFunc, Boolean isEnable, String groupId, String mainPageId) {
        IFormView formView = getView().getView(mainPageId);
        PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(formView, false);
        Map<String, Map<String, Object>> controlMap = (Map<String, Map<String, Object>>) customParams.get("controlMap");
        Map<String, List<String>> grpControlMap = pageCacheUtil.getGrpControlMap();
        List<String> controlList = grpControlMap.get(groupId);
        // 如果groupControlMap中找不到维度组关联的字段，说明当前维度组未被使用。在当前容器中不该有构造对应字段的操作
        if (CollectionUtils.isEmpty(controlList)) {
            return;
        }
        // 将当前容器的控件标识合并到维度组的控件列表中
        Set<String> controlSet = new HashSet<>(controlList);
        controlSet.addAll(controlMap.keySet());
        grpControlMap.put(groupId, new ArrayList<>(controlSet));
        // The map returned by the sync, not the local controlMap, is what the display methods use
        // to decide which controls exist.
        Map<String, Map<String, Object>> parentControlMap = ControlHelper.setSyncControlMap(pageCacheUtil, controlMap);
        ControlHelper.setSyncGrpControlMap(pageCacheUtil, grpControlMap);
        Map<String, Map<String, Object>> dimInfoMap = pageCacheUtil.getAssignedDimInfo();
        Map<String, RoleDataPermModel> roleDataPermModelMap = pageCacheUtil.getDataPermMap();
        RoleDataPermModel roleDataPermModel = roleDataPermModelMap.get(currentHRbuCaFunc);
        // Without a saved model for this function there is nothing to show, and the controls keep
        // their built defaults.
        if (Objects.nonNull(roleDataPermModel)) {
            showDynamicCtrl(formView.getModel(), currentHRbuCaFunc, isEnable, groupId, dimInfoMap, roleDataPermModel, parentControlMap);
        }
    }

    /**
     * Applies one group's saved dimension data to the controls. hasOrg is true only when the
     * model's org map is non-null and non-empty. If the group has saved dimensions, each assigned
     * dimension is rendered, and assigned dimensions without saved data are just enabled. If it
     * has none, only the warning panels are updated.
     */
    @SuppressWarnings("all")
    private void showDynamicCtrl(IDataModel model, String currentHRbuCaFunc, Boolean isEnable, String groupId, Map<String, Map<String, Object>> dimInfoMap, RoleDataPermModel roleDataPermModel, Map<String, Map<String, Object>> controlMap) {
        Map<String, DimGrpModel> dimGroupMap = roleDataPermModel.getDimGroupMap();
        boolean hasOrg = Optional.ofNullable(roleDataPermModel.getOrgMap()).map(it -> Boolean.valueOf(!it.isEmpty())).orElse(Boolean.FALSE).booleanValue();
        LOGGER.info("Show dynamic ctrl. roleDataPermModel: {}, groupId: {}.", roleDataPermModel, groupId);
        if (CollectionUtils.isEmpty(dimGroupMap) || Objects.isNull(dimGroupMap.get(groupId))) {
            return;
        }
        // Queried once per call and used only by the teamblock case in showField.
        Set<Long> structProjectIds = getAllStructProjectIds();
        DimGrpModel dimGrpModel = dimGroupMap.get(groupId);
        TreeMap<String, DimModel> dimMap = dimGrpModel.getDimMap();
        List<String> assignedDimList = (List<String>) getView().getFormShowParameter().getCustomParam("dimension");
        if (null != dimMap && !dimMap.isEmpty()) {
            for (Map.Entry<String, DimModel> dimMapEntry : dimMap.entrySet()) {
                DimModel dimModel = dimMapEntry.getValue();
                String dimNumber = dimModel.getDimNumber();
                Map<String, Map<String, Object>> dimValues = dimModel.getDimValues();
                String limit = dimModel.getLimit();
                String dimId = dimModel.getDimId();
                // Only dimensions listed in the "dimension" parameter are handled, so that list
                // must be non-null here.
                if (!assignedDimList.contains(dimNumber))
                    continue;
                // Example: function "F1", group "G1", dimension "D1" give controlKey "F1#G1#D1"
                // and notLimitKey "cbxnotlimit#F1#G1#D1".
                String controlKey = currentHRbuCaFunc + "#" + groupId + "#" + dimId;
                String notLimitKey = "cbxnotlimit#" + controlKey;
                Map<String, Object> dimInfo = dimInfoMap.get(dimId);
                LOGGER.info("Show dynamic ctrl item. DimInfo: {}, limit: {}, enable: {}, dimModel: {}.",
                        dimInfo, limit, isEnable, dimModel);
                if (CollectionUtils.isEmpty(dimInfo)) {
                    LOGGER.info("dimension {} is not exist", dimId);
                    continue;
                }
                // A limit of "1" marks the dimension as not limited: the not-limit checkbox is
                // checked and value controls are cleared and disabled. Dimensions whose dataSource
                // is "orgteam" are excluded and fall through to the normal path even with limit
                // "1".
                if (HRStringUtils.equals("1", limit) && !HRStringUtils.equals("orgteam", (String) dimInfo.get("dataSource"))) {
                    selectAll(isEnable, controlMap, limit, notLimitKey, dimInfo, currentHRbuCaFunc);
                    String warnVectorApKey = "cbwarntemppanel" + controlKey;
                    getView().setVisible(Boolean.valueOf(false), new String[]{warnVectorApKey});
                    // A "customvector" entry marks a tree-style vector; its HTML panel gets a grey
                    // background. Otherwise, if a list vector exists, it is hidden and the panel
                    // named by the not-limit entry gets the disabled background. An empty panel
                    // key skips the style update.
                    Map<String, Object> map = controlMap.get("customvector#" + controlKey);
                    String controlId = "dynabasedatavector#" + controlKey;
                    if (map != null) {
                        String htmlPanelControlKey = (String) map.get("htmlPanelControlKey");
                        Map<String, Object> style = new HashMap<>();
                        style.put("bc", "#f5f5f5");
                        getView().updateControlMetadata(htmlPanelControlKey.toLowerCase(), style);
                    } else if (controlMap.containsKey(controlId)) {
                        getView().setVisible(Boolean.FALSE, new String[]{controlId});
                        String htmlPanelControlKey = (String) ((Map) controlMap.getOrDefault(notLimitKey, new HashMap<>())).getOrDefault("htmlPanelControlKey", "");
                        if (HRStringUtils.isNotEmpty(htmlPanelControlKey))
                            getView().updateControlMetadata(htmlPanelControlKey.toLowerCase(Locale.ROOT),
                                    (Map) ImmutableMap.of("bc", "var(--disabled-contain-bg)"));
                    }
                    // Hides both possible view controls; the continue skips the extension call and
                    // field rendering below.
                    String viewVectorKey = "funcdimcustomview#" + controlKey;
                    String viewBaseDataKey = "basedatadimcustomview#" + controlKey;
                    getView().setVisible(Boolean.valueOf(false), new String[]{viewVectorKey, viewBaseDataKey});
                    continue;
                }
                LOGGER.info("Got not limit params2 notLimitKey: {}, currentHRbuCaFunc:{}, dimInfo: {}, isEnable: {}.",
                        notLimitKey, currentHRbuCaFunc, dimInfo, isEnable);
                // Extensions registered for IRoleDimF7CustomFilterPlugin may veto the not-limit
                // checkbox. Any explicit false wins; otherwise isEnable is kept. Example: replies
                // [null, true, false] give false, and no replies give isEnable.
                HRPluginProxy<IRoleDimF7CustomFilterPlugin> proxy = new HRPluginProxy(null, IRoleDimF7CustomFilterPlugin.class,
                        "kd.hr.hrcs.formplugin.web.perm.role.component.CustomCtrlPlugin#beforeF7Select", null
                );
                boolean newEnable = proxy
                        .callReplace(plugin -> plugin.enableNotLimitCheckBox(currentHRbuCaFunc, dimId, isEnable))
                        .stream().filter(Objects::nonNull).filter(it -> !it.booleanValue())
                        .findAny().orElse(isEnable).booleanValue();
                LOGGER.info("Got not limit params2 notLimitKey: {}, currentHRbuCaFunc:{}, dimInfo: {}, newEnable: {}.",
                        notLimitKey, currentHRbuCaFunc, dimInfo, Boolean.valueOf(newEnable));
                getView().setEnable(Boolean.valueOf(newEnable), new String[]{notLimitKey});
                getView().updateView(notLimitKey);
                // In a read-only view the not-limit checkbox is hidden and the value field widened
                // to 100% to use its space. The checkbox is left alone when it is a FieldEdit with
                // no property bound.
                if (!isEnable.booleanValue()) {
                    Control ctl = getView().getControl(notLimitKey);
                    if (!(ctl instanceof FieldEdit) || null != ((FieldEdit) ctl).getProperty()) {
                        getView().setVisible(Boolean.valueOf(false), new String[]{notLimitKey});
                        String fieldLimitKey = "dynbasedata#" + controlKey;
                        getView().updateControlMetadata(fieldLimitKey, new HashMap<String, Object>() {
                            private static final long serialVersionUID = 8112291177815547974L;

                            {
                                put("w", new LocaleString("100%"));
                            }
                        });
                    }
                }
                // Without a showType there is no rule for which control renders the values, so the
                // dimension is skipped after its checkbox state is set.
                Object dimTypeObj = dimInfo.get("showType");
                if (dimTypeObj == null) {
                    LOGGER.info("dimension {} showType is empty", dimId);
                    continue;
                }
                showField(model, isEnable, Boolean.valueOf(hasOrg), dimValues, controlKey, dimInfo, dimTypeObj, structProjectIds, controlMap);
            }
            // Handles assigned dimensions that have no saved entry in dimMap. The number-to-id map
            // keeps the first id when two dimensions share a number. removeAll edits
            // assignedDimList in place, keeping only entries not among dimMap's keys. A number
            // missing from dimInfoMap yields a null dimId, so its keys end in "#null".
            if (!assignedDimList.isEmpty()) {
                Map<String, String> map = dimInfoMap.values().stream().collect(Collectors.toMap(it -> it.get("dimensionNumber").toString(),
                        it -> it.get("dimId").toString(), (oldValue, newValue) -> oldValue));
                assignedDimList.removeAll(dimMap.keySet());
                for (String assignedDim : assignedDimList) {
                    String dimId = map.get(assignedDim);
                    String controlKey = currentHRbuCaFunc + "#" + groupId + "#" + dimId;
                    String notLimitKey = "cbxnotlimit#" + controlKey;
                    getView().setEnable(isEnable, new String[]{notLimitKey});
                    getView().updateView(notLimitKey);
                    // Collects every control whose controlMap entry carries this function, group
                    // and dimension, so all of a dimension's controls follow the view's enable
                    // state even with no saved values.
                    String[] contentKeys = controlMap.entrySet().stream().filter(it -> {
                        Map<String, Object> itemMap = (Map) it.getValue();
                        return (HRStringUtils.equals(currentHRbuCaFunc, (String) itemMap.get("currentHRbuCaFunc"))
                                && HRStringUtils.equals(groupId, (String) itemMap.get("dimensionGroup"))
                                && HRStringUtils.equals(dimId, (String) itemMap.get("dimId")));
                    }).map(it -> it.getKey()).collect(Collectors.toSet()).toArray(new String[0]);
                    getView().setEnable(isEnable, contentKeys);
                }
            }
        } else {
            // With no saved dimensions in the group, only warning panels are updated. Each is
            // handled as if its values were empty.
            boolean custom = false;
            // roleproperty is read only after checking that the parent entity defines it;
            // otherwise custom stays false.
            if (model.getDataEntity().getDynamicObjectType().getProperties().stream().anyMatch(property -> HRStringUtils.equals("roleproperty", property.getName()))) {
                custom = HRStringUtils.equals("1", (String) model.getValue("roleproperty"));
            }
            if (!CollectionUtils.isEmpty(assignedDimList)) {
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dimension");
                // Dimension ids are looked up by number because dimInfoMap is not consulted in
                // this branch; dimensions without a warning panel are skipped.
                for (DynamicObject item : serviceHelper.query(new QFilter[]{new QFilter("number", "in", assignedDimList)})) {
                    String dimId = item.getString("id");
                    String controlKey = currentHRbuCaFunc + "#" + groupId + "#" + dimId;
                    String warnVectorApKey = "cbwarntemppanel" + controlKey;
                    boolean hasControl = (null != getControl(warnVectorApKey));
                    if (hasControl)
                        processWarnVector(warnVectorApKey, isEnable, custom, hasOrg, new HashMap<>());
                }
            }
        }
    }

    /**
     * Sets the warning panel, then fills the controls for one dimension by showType. It handles
     * "checkbox", "list", "teamblock" and "tree"; any other type only gets the warning-panel
     * update. Vector-style controls are rendered as HTML through writeHtmlControl, while plain
     * fields are set in this container's model via getModel().
     */
    @SuppressWarnings({"all"})
    private void showField(IDataModel model, Boolean isEnable, Boolean hasOrg, Map<String, Map<String, Object>> dimValues, String controlKey, Map<String, Object> dimInfo, Object dimTypeObj, Set<Long> structProjectIds, Map<String, Map<String, Object>> controlMap) {
        boolean custom = false;
        // Same roleproperty check as showDynamicCtrl, run against the parent model passed in.
        if (model.getDataEntity().getDynamicObjectType().getProperties().stream().anyMatch(property -> HRStringUtils.equals("roleproperty", property.getName()))) {
            custom = HRStringUtils.equals("1", (String) model.getValue("roleproperty"));
        }
        String warnVectorApKey = "cbwarntemppanel" + controlKey;
        boolean hasControl = (null != getControl(warnVectorApKey));
        if (hasControl)
            processWarnVector(warnVectorApKey, isEnable, custom, hasOrg, dimValues);
        LOGGER.info("Got warn vector info. HasControl: [{}], isEnable: [{}], custom: [{}], hasOrg: [{}], dimValues: [{}].",
                Boolean.valueOf(hasControl), isEnable, Boolean.valueOf(custom), hasOrg, dimValues);
        String showType = dimTypeObj.toString();
        switch (showType) {
            case "checkbox": {
                String controlId = "dynacheckboxvector#" + controlKey;
                String htmlKey = "dynacheckboxhtml#" + controlKey;
                String viewKey = "dynacheckboxview#" + controlKey;
                // When a checkbox vector was built, its HTML rendering replaces the individual
                // checkboxes, so the per-enum loop is skipped.
                if (controlMap.containsKey(controlId)) {
                    writeHtmlControl(htmlKey, controlId, viewKey, dimValues, isEnable);
                    break;
                }
                // enumList and enumIdList are parallel: index i gives both the value looked up in
                // dimValues and the id in the checkbox key. Example: enumId 5 gives
                // "cbx5#F1#G1#D1", checked when dimValues has a non-empty entry for that enum
                // value. Enums without a built checkbox are skipped.
                List<String> enumList = (List<String>) dimInfo.get("enumList");
                List<Long> enumIdList = (List<Long>) dimInfo.get("enumIdList");
                for (int index = 0; index < enumList.size(); index++) {
                    String enumVal = enumList.get(index);
                    long enumId = enumIdList.get(index).longValue();
                    Map<String, Object> result = dimValues.get(enumVal);
                    String checkBoxId = "cbx" + enumId + "#" + controlKey;
                    boolean notEmpty = !CollectionUtils.isEmpty(result);
                    boolean hasCheckBoxControl = controlMap.containsKey(checkBoxId);
                    if (hasCheckBoxControl) {
                        getModel().setValue(checkBoxId, Boolean.valueOf(notEmpty));
                        getView().setEnable(isEnable, new String[]{checkBoxId});
                        getView().updateView(checkBoxId);
                    }
                }
                break;
            }
            case "list": {
                String controlId = "dynabasedatavector#" + controlKey;
                String htmlKey = "dynabasedatahtml#" + controlKey;
                String viewKey = "dynabasedataview#" + controlKey;
                // Either the HTML vector or the plain base-data field is filled, and the enable
                // and refresh calls below act on whichever key controlId ends up holding.
                if (controlMap.containsKey(controlId)) {
                    writeHtmlControl(htmlKey, controlId, viewKey, dimValues, isEnable);
                } else {
                    Set<Object> collect = Sets.newHashSetWithExpectedSize(16);
                    controlId = "dynbasedata#" + controlKey;
                    // Empty saved values leave the field unchanged; the set is fresh for each
                    // call.
                    if (!CollectionUtils.isEmpty(dimValues)) {
                        fillBasedataCtrl(dimValues, controlId, collect);
                    }
                }
                getView().setEnable(isEnable, new String[]{controlId});
                getView().updateView(controlId);
                break;
            }
            case "teamblock": {
                // 按结构方案分组已选的维度值
                Map<Long, List<Map<String, Object>>> map = dimValues.values().stream()
                        .filter(dimValue -> null != dimValue.get("structProject"))
                        .collect(Collectors.groupingBy(dimValue -> {
                            Object object = dimValue.get("structProject");
                            if (object instanceof String) {
                                return Long.valueOf(object.toString());
                            }
                            return Long.valueOf(((Map<String, Object>) object).get("id").toString());
                        }));
                List<Long> usedStructProjectIds = new ArrayList<>(map.size());
                for (Map.Entry<Long, List<Map<String, Object>>> entry : map.entrySet()) {
                    usedStructProjectIds.add(entry.getKey());
                    String tempControlId = "customhtmlteamblock#" + controlKey + "#" + entry.getKey();
                    String tempVectorKey = "customteamblock#" + controlKey + "#" + entry.getKey();
                    String tempViewKey = "customview#" + controlKey + "#" + entry.getKey();
                    // Values are re-keyed by their own id, keeping the first when two share an id.
                    Map<String, Map<String, Object>> dataMap = entry.getValue().stream()
                            .collect(Collectors.toMap(it -> it.get("id").toString(), it -> it,
                                    (oldValue, newValue) -> oldValue));
                    writeHtmlControl(tempControlId, tempVectorKey, tempViewKey, dataMap, isEnable);
                    getView().setEnable(isEnable, new String[]{tempControlId});
                    getView().updateView(tempControlId);
                }
                // 未使用的结构方案显示为空
                List<Long> allStructProjectIds = new ArrayList<>(structProjectIds);
                allStructProjectIds.removeAll(usedStructProjectIds);
                allStructProjectIds.forEach(classifyId -> {
                    String tempControlId1 = "customhtmlteamblock#" + controlKey + "#" + classifyId;
                    String tempVectorKey1 = "customteamblock#" + controlKey + "#" + classifyId;
                    String tempViewKey1 = "customview#" + controlKey + "#" + classifyId;
                    writeHtmlControl(tempControlId1, tempVectorKey1, tempViewKey1, new HashMap<>(), isEnable);
                    getView().setEnable(isEnable, new String[]{tempControlId1});
                    getView().updateView(tempControlId1);
                });
                break;
            }
            case "tree": {
                String controlId = "customhtml#" + controlKey;
                String vectorKey = "customvector#" + controlKey;
                String viewVectorKey = "basedatadimcustomview#" + controlKey;
                // Base-data trees use the basedatadimcustomview key and "hrbu"-sourced trees use
                // funcdimcustomview, matching the two keys hidden in the not-limited path.
                if (HRStringUtils.equals("hrbu", (String) dimInfo.get("dataSource"))) {
                    viewVectorKey = "funcdimcustomview#" + controlKey;
                }
                writeHtmlControl(controlId, vectorKey, viewVectorKey, dimValues, isEnable);
                getView().setEnable(isEnable, new String[]{controlId});
                getView().updateView(controlId);
                break;
            }
        }
    }

    /**
     * Hides the warning panel when the view is editable. In a read-only view it is hidden when the
     * role is custom and either has no org or has values, and for non-custom roles when there are
     * values. Otherwise its visibility is left as built. Example: read-only, custom, hasOrg, no
     * values leaves it shown.
     */
    @SuppressWarnings("unchecked")
    private void processWarnVector(String warnVectorApKey, boolean isEnable, boolean custom, boolean hasOrg, Map<String, Map<String, Object>> dimValues) {
        if (isEnable) {
            getView().setVisible(Boolean.valueOf(false), new String[]{warnVectorApKey});
        } else if (custom) {
            if (hasOrg) {
                if (!CollectionUtils.isEmpty(dimValues)) {
                    getView().setVisible(Boolean.valueOf(false), new String[]{warnVectorApKey});
                }
            } else {
                getView().setVisible(Boolean.valueOf(false), new String[]{warnVectorApKey});
            }
        } else if (!CollectionUtils.isEmpty(dimValues)) {
            getView().setVisible(Boolean.valueOf(false), new String[]{warnVectorApKey});
        }
    }

    /**
     * Loads every haos_structproject record with no filter, returning their ids as a set of Long.
     */
    private Set<Long> getAllStructProjectIds() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_structproject");
        return Arrays.<DynamicObject>stream(serviceHelper.query(new QFilter[0])).map(it -> Long.valueOf(it.getLong("id"))).collect(Collectors.toSet());
    }

    /**
     * Puts a not-limited dimension into its cleared, disabled state. The notLimit entry in
     * controlMap must exist; its "fieldControl" names the value control. For non-vector checkboxes
     * that value is a JSON array of checkbox keys. A showType outside the three cases touches only
     * the checkbox itself.
     */
    private void selectAll(Boolean isEnable, Map<String, Map<String, Object>> controlMap, String limit, String notLimitKey, Map<String, Object> dimInfo, String currentHRbuCaFunc) {
        // Its only caller passes limit "1", so the not-limit checkbox is set to TRUE here.
        getModel().setValue(notLimitKey, HRStringUtils.equals("1", limit) ? Boolean.TRUE : Boolean.FALSE);
        String controlType = (String) dimInfo.get("showType");
        Map<String, Object> notLimit = controlMap.get(notLimitKey);
        String fieldControlKey = (String) notLimit.get("fieldControl");
        switch (controlType) {
            case "tree":
                String htmlCtrlKey = (String) notLimit.get("htmlControl");
                Html htmlCtrl = (Html) getView().getControl(htmlCtrlKey);
                // Both format arguments are empty, so the tree's HTML becomes an empty read-only
                // box; the field is then disabled and hidden.
                String htmlContent = String.format("<div class=\"hrcs_datapermcontainer readonly\" title=\"%s\">%s</div>", new Object[]{"", ""});
                htmlCtrl.setConent(htmlContent);
                getView().setEnable(Boolean.FALSE, new String[]{fieldControlKey});
                getView().setVisible(Boolean.FALSE, new String[]{fieldControlKey});
                break;
            case "list":
                getModel().setValue(fieldControlKey, null);
                getView().setEnable(Boolean.FALSE, new String[]{fieldControlKey});
                break;
            case "checkbox":
                // A checkbox vector is cleared like a tree, but its field stays visible.
                if (fieldControlKey.startsWith("dynacheckboxvector")) {
                    String htmlCtrlKey1 = (String) notLimit.get("htmlControl");
                    Html htmlCtrl1 = (Html) getView().getControl(htmlCtrlKey1);
                    String htmlContent1 = String.format("<div class=\"hrcs_datapermcontainer readonly\" title=\"%s\">%s</div>", new Object[] { "", "" });
                    htmlCtrl1.setConent(htmlContent1);
                    getView().setEnable(Boolean.FALSE, new String[]{fieldControlKey});
                    break;
                }
                // Each checkbox named in the JSON list is unchecked and disabled.
                List<String> keyList = (List<String>) SerializationUtils.fromJsonString(fieldControlKey, List.class);
                keyList.forEach(key -> {
                    getModel().setValue(key, Boolean.FALSE);
                    getView().setEnable(Boolean.FALSE, new String[]{key});
                });
                break;
        }
        String dimId = (String) dimInfo.getOrDefault("dimId", "");
        LOGGER.info("Got not limit params notLimitKey: {}, currentHRbuCaFunc:{}, dimInfo: {}, isEnable: {}.",
                notLimitKey, currentHRbuCaFunc, dimInfo, isEnable);
        // Same extension veto as in showDynamicCtrl, applied after the value controls are cleared.
        // dimId defaults to an empty string when dimInfo lacks it.
        HRPluginProxy<IRoleDimF7CustomFilterPlugin> proxy = new HRPluginProxy(null, IRoleDimF7CustomFilterPlugin.class,
                "kd.hr.hrcs.formplugin.web.perm.role.component.CustomCtrlPlugin#beforeF7Select", null
        );
        boolean newEnable = proxy
                .callReplace(plugin -> plugin.enableNotLimitCheckBox(currentHRbuCaFunc, dimId, isEnable))
                .stream().filter(Objects::nonNull).filter(it -> !it.booleanValue())
                .findAny().orElse(isEnable).booleanValue();
        LOGGER.info("Got not limit params notLimitKey: {}, currentHRbuCaFunc:{}, dimInfo: {}, newEnable: {}.",
                notLimitKey, currentHRbuCaFunc, dimInfo, Boolean.valueOf(newEnable));
        getView().setEnable(Boolean.valueOf(newEnable), new String[]{notLimitKey});
        getView().updateView(notLimitKey);
    }

    /**
     * Sets a multi-select base-data field from saved value ids, matching the field's primary-key
     * type. For a LongProp key, ids are parsed to Long and any that fail to parse are logged and
     * skipped. Otherwise they are kept as strings. Empty ids are skipped in both cases. Example:
     * ids "12", "x", "" give {12}. If nothing is collected the field is left unchanged.
     */
    @SuppressWarnings("all")
    private void fillBasedataCtrl(Map<String, Map<String, Object>> dimValues, String controlId, Set<Object> collect) {
        // getValue must return a DynamicObjectCollection for controlId; its element type tells
        // which key type setValue expects.
        ISimpleProperty primaryKey = ((DynamicObjectCollection) getModel().getValue(controlId)).getDynamicObjectType().getPrimaryKey();
        if (primaryKey instanceof LongProp) {
            for (Map.Entry<String, Map<String, Object>> valueEntry : dimValues.entrySet()) {
                Map<String, Object> valueInfo = (Map) valueEntry.getValue();
                String valId = (String) valueInfo.get("id");
                if (HRStringUtils.isEmpty(valId))
                    continue;
                try {
                    collect.add(Long.valueOf(valId));
                } catch (Exception exception) {
                    LOGGER.error(exception);
                }
            }
            if (CollectionUtils.isEmpty(collect)) {
                return;
            }
            getModel().setValue(controlId, collect.toArray(new Long[0]));
        } else {
            for (Map.Entry<String, Map<String, Object>> valueEntry : dimValues.entrySet()) {
                Map<String, Object> valueInfo = (Map) valueEntry.getValue();
                String valId = (String) valueInfo.get("id");
                if (HRStringUtils.isEmpty(valId))
                    continue;
                collect.add(valId);
            }
            if (CollectionUtils.isEmpty(collect)) {
                return;
            }
            getModel().setValue(controlId, collect.toArray(new String[0]));
        }
    }

    /**
     * Keys containing "label" get a Label bound to this view with this plugin as click listener,
     * replacing any control set by the superclass. An empty key returns before the superclass is
     * called.
     */
    @Override
    public void onGetControl(OnGetControlArgs evt) {
        String evtKey = evt.getKey();

        if (HRStringUtils.isEmpty(evtKey)) {
            return;
        }
        super.onGetControl(evt);
        if (evtKey.contains("label")) {
            Label label = new Label();
            label.setKey(evtKey);
            label.setView(getView());
            label.addClickListener(this);
            evt.setControl((Control) label);
        }
    }

    /**
     * Only when this page's own cache holds "clearData" = "1" are the dynamic controls and the
     * dimension group deleted through the helpers; otherwise closing leaves them in place.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        if (HRStringUtils.equals("1", getPageCache().get("clearData"))) {
            DynamicControlHelper.deleteControl(getView());
            DimensionHelper.deleteDimGrp(getView());
        }
    }
}
