/*
 * Shows an init record's role-to-permission-item assignments as a matrix grid, with one row per
 * permission item and one column per role. It only does this when the form is opened with a
 * "recordId" custom parameter. The columns are four fixed text columns plus one text column per
 * role number, built from the same role map in three places: the client column metadata, the
 * entity type's registered properties, and the runtime grid controls. Cells are then filled from
 * the record's "rolefuncentry" rows. The role map is cached in the page cache so that every hook
 * builds the same column set.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.common.model.perminit.RoleInitFuncInfo;

import org.jetbrains.annotations.NotNull;

/**
 * Form plugin for the "rolefuncentrymodel" entry grid. The grid's columns exist only at runtime
 * and are keyed by role number.
 */
@SuppressWarnings("all")
public class PermRoleInitFuncPlugin extends HRDynamicFormBasePlugin implements IListPlugin {
    private static final Log LOGGER = LogFactory.getLog(PermRoleInitFuncPlugin.class);


    /**
     * Adds the column layout to the controls the client creates, but only when a record id is
     * supplied.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        Map<String, Object> customParams = ((FormShowParameter) args.getSource()).getCustomParams();
        String recordId = (String) customParams.get("recordId");
        // Without a record there are no role columns, so the grid keeps its static layout.
        if (HRStringUtils.isEmpty(recordId)) {
            return;
        }
        // 构建Entry控件
        final EntryAp entryAp = this.createEntryAp(recordId);
        Map<String, Object> mapEntry = new HashMap<>(2);
        // The id must equal the grid key used in beforeBindData and getEntityType, or the columns
        // attach to no control.
        mapEntry.put("id", "rolefuncentrymodel");
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        // 增加到待创建列表中
        args.getItems().add(mapEntry);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {
        String recordId = (String) this.getView().getFormShowParameter().getCustomParam("recordId");
        if (HRStringUtils.isEmpty(recordId)) {
            super.getEntityType(args);
        } else {
            // 先获取原来的MainEntityType
            MainEntityType oldMainType = args.getOriginalEntityType();
            MainEntityType newMainType = null;
            try {
                // Registering props on a clone leaves the shared original entity type untouched.
                newMainType = (MainEntityType) oldMainType.clone();
            } catch (CloneNotSupportedException cloneNotSupportedException) {
                LOGGER.error(cloneNotSupportedException.getMessage());
            }
            this.registerDynamicProps(newMainType, recordId);
            args.setNewEntityType(newMainType);
        }
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // Freezing runs even without a record, because the four fixed columns are always present.
        this.freezeColumn();
        String recordId = (String) this.getView().getFormShowParameter().getCustomParam("recordId");
        if (HRStringUtils.isNotEmpty(recordId)) {
            // 构建Entry控件
            final EntryAp entryAp = createEntryAp(recordId);
            IFormView formView = getView();
            final EntryGrid entryGrid = (EntryGrid) formView.getControl("rolefuncentrymodel");
            // Turns the same metadata sent to the client into server-side controls and appends
            // them to the grid. The control index is then rebuilt so that the new field keys can
            // be looked up.
            Container container = (Container) entryAp.buildRuntimeControl();
            List<Control> fieldEdits = container.getItems();
            entryGrid.getItems().addAll(fieldEdits);
            // formview control index
            formView.createControlIndex(entryGrid.getItems());
            this.paintInitData(recordId);
        }

    }

    /**
     * Pins the four descriptive columns so they stay visible while scrolling across many role
     * columns.
     */
    private void freezeColumn() {
        EntryGrid grid = (EntryGrid) this.getControl("rolefuncentrymodel");
        grid.setColumnProperty("rfunc_cloud", "isFixed", true);
        grid.setColumnProperty("rfunc_app", "isFixed", true);
        grid.setColumnProperty("rfunc_entitytype", "isFixed", true);
        grid.setColumnProperty("rfunc_permitem", "isFixed", true);
    }

    private void paintInitData(String recordId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_perminitrecord");
        DynamicObject initRecord = serviceHelper.queryOne(recordId);
        this.paintDimEntry(initRecord, recordId);
    }

    /**
     * Groups the record's function rows by permission item and creates one grid row per group. It
     * then marks "√" in each role column whose role has that item.
     */
    private void paintDimEntry(DynamicObject initRecord, String recordId) {
        DynamicObjectCollection funcCol = initRecord.getDynamicObjectCollection("rolefuncentry");
        TableValueSetter permValueSetter = new TableValueSetter("rfunc_cloud", "rfunc_app", "rfunc_entitytype",
                "rfunc_permitem");
        Map<String, Set<String>> permItemRoleMap = Maps.newLinkedHashMapWithExpectedSize(16);
        Map<String, RoleInitFuncInfo> permItemMap = Maps.newLinkedHashMapWithExpectedSize(16);
        for (DynamicObject dynamicObject : funcCol) {
            String permItemId = dynamicObject.getString("rfunc_permitem.id");
            String permItemName = dynamicObject.getString("rfunc_permitem.name");
            String roleNumber = dynamicObject.getString("rfunc_rolenumber");
            String entityName = dynamicObject.getString("rfunc_entitytype.name");
            String entityId = dynamicObject.getString("rfunc_entitytype.id");
            String appName = dynamicObject.getString("rfunc_app.name");
            String appId = dynamicObject.getString("rfunc_app.id");
            String bizCloudName = dynamicObject.getString("rfunc_app.bizcloud.name");
            String bizCloudId = dynamicObject.getString("rfunc_app.bizcloud.id");
            // The item id is combined with its cloud, app and entity ids, e.g. "c1#a1#e1#p1", so
            // the same item under different entity types stays in separate rows.
            permItemId = bizCloudId + "#" + appId + "#" + entityId + "#" + permItemId;
            // Rows with the same key accumulate their role numbers, e.g. roles R1 and R2 on
            // "c1#a1#e1#p1" yield the set {R1, R2}.
            Set<String> roleSet = permItemRoleMap.getOrDefault(permItemId, new HashSet<>(16));
            roleSet.add(roleNumber);
            permItemRoleMap.put(permItemId, roleSet);
            // A repeated key overwrites the display info but keeps its first insertion position in
            // the linked map.
            permItemMap.put(permItemId, new RoleInitFuncInfo(bizCloudName, appName, entityName, permItemName));
        }
        // Rows are added in permItemMap's insertion order. This is the same key order as
        // permItemRoleMap, which is what lets the index below address the matching row.
        for (Map.Entry<String, RoleInitFuncInfo> entry : permItemMap.entrySet()) {
            RoleInitFuncInfo roleInitFuncInfo = entry.getValue();
            permValueSetter.addRow(roleInitFuncInfo.getBizCloudName(), roleInitFuncInfo.getAppName(),
                    roleInitFuncInfo.getEntityType(), roleInitFuncInfo.getPermItemName());
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.batchCreateNewEntryRow("rolefuncentrymodel", permValueSetter);
        Map<String, String> roleNameMap = this.getRoleNameMap(recordId);
        // Row position of the current group. It advances once per group whether or not any role
        // matched.
        int index = 0;
        for (Map.Entry<String, Set<String>> itemEntry : permItemRoleMap.entrySet()) {
            Set<String> roleSet = itemEntry.getValue();
            for (Map.Entry<String, String> entry : roleNameMap.entrySet()) {
                String roleNumber = entry.getKey();
                // Only role numbers that have a column (that is, are in roleNameMap) are written,
                // so a role missing from the base entry is silently skipped.
                if (CollectionUtils.isNotEmpty(roleSet) && roleSet.contains(roleNumber)) {
                    this.getModel().setValue(roleNumber, "√", index);
                }
            }
            index++;
        }
        this.getModel().beginInit();

    }

    /**
     * Registers one text property per fixed column and per role number. The keys must match the
     * column keys built in createEntryAp.
     */
    private void registerDynamicProps(MainEntityType newMainType, String recordId) {
        EntryType entryType = (EntryType) newMainType.getAllEntities().get("rolefuncentrymodel");
        Map<String, String> regularColInfo = this.buildRegularColInfo();
        regularColInfo.keySet().forEach(it -> entryType.registerProperty(it, TextProp.class, "", false));
        Map<String, String> roleNameInfo = this.getRoleNameMap(recordId);
        roleNameInfo.keySet().forEach(it -> entryType.registerProperty(it, TextProp.class, "", false));
    }

    /**
     * Column order is the four fixed columns first, then the roles in map order. The sequence
     * column is shown.
     */
    private EntryAp createEntryAp(String recordId) {
        final EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryap");
        entryAp.setShowSeq(true);
        // 动态生成角色列
        Map<String, String> roleNameMap = getRoleNameMap(recordId);
        // 构建普通字段列
        Map<String, String> regularColInfo = this.buildRegularColInfo();
        this.dynaAddColumn(entryAp, regularColInfo);
        this.dynaAddColumn(entryAp, roleNameMap);
        return entryAp;
    }

    /**
     * Returns role number to role name for roles that appear both in the record's base entry and
     * in at least one function row. For example, with base roles R1, R2, R3 and function rows for
     * R1 and R3, the result is {R1, R3}.
     */
    @NotNull
    private Map<String, String> getRoleNameMap(String recordId) {
        IPageCache pageCache = this.getPageCache();
        // The cache key is scoped per record, so different records opened in one page do not share
        // columns.
        String roleNameKey = recordId + "#" + "roleNameInfo";
        if (Objects.nonNull(pageCache) && HRStringUtils.isNotEmpty(pageCache.get(roleNameKey))) {
            return SerializationUtils.fromJsonString(pageCache.get(roleNameKey), Map.class);
        }
        HRBaseServiceHelper initRecord = new HRBaseServiceHelper("hrcs_perminitrecord");
        DynamicObject recordItem = initRecord.queryOne(recordId);
        DynamicObjectCollection roleBaseCol = recordItem.getDynamicObjectCollection("rolebaseentry");
        DynamicObjectCollection funcCol = recordItem.getDynamicObjectCollection("rolefuncentry");
        Map<String, String> roleNameMap = Maps.newLinkedHashMapWithExpectedSize(16);
        // Role numbers from the function rows. Duplicates are kept but only affect the contains
        // check.
        List<String> rfuncRolenumber = funcCol.stream().map(it -> it.getString("rfunc_rolenumber"))
                .collect(Collectors.toList());
        for (DynamicObject dynamicObject : roleBaseCol) {
            String rbaseName = dynamicObject.getString("rbase_name");
            String rbaseNumber = dynamicObject.getString("rbase_number");
            if (rfuncRolenumber.contains(rbaseNumber)) {
                roleNameMap.put(rbaseNumber, rbaseName);
            }
        }
        // The result is stored as JSON so later hooks in the same page reuse it instead of
        // querying again.
        if (Objects.nonNull(pageCache)) {
            pageCache.put(roleNameKey, SerializationUtils.toJsonString(roleNameMap));
        }
        return roleNameMap;
    }

    /**
     * Appends one text column per map entry. The key becomes the column id and the value its
     * caption.
     */
    private void dynaAddColumn(final EntryAp entryAp, Map<String, String> colInfo) {
        for (Map.Entry<String, String> col : colInfo.entrySet()) {
            String key = col.getKey();
            String name = col.getValue();
            final EntryFieldAp apMat = this.createTextFieldAp(key, name);
            entryAp.getItems().add(apMat);
        }
    }

    /**
     * Fixed descriptive columns with localized captions. The linked map keeps them in cloud, app,
     * entity type, permission item order.
     */
    private Map<String, String> buildRegularColInfo() {
        Map<String, String> regularColInfo = new LinkedHashMap<>(16);
        regularColInfo.put("rfunc_cloud", ResManager.loadKDString("云", "PermRoleInitFuncPlugin_0", "hrmp-hrcs-formplugin", new Object[0]));
        regularColInfo.put("rfunc_app", ResManager.loadKDString("应用", "PermRoleInitFuncPlugin_1", "hrmp-hrcs-formplugin", new Object[0]));
        regularColInfo.put("rfunc_entitytype", ResManager.loadKDString("业务对象", "PermRoleInitFuncPlugin_2", "hrmp-hrcs-formplugin", new Object[0]));
        regularColInfo.put("rfunc_permitem", ResManager.loadKDString("权限项", "PermRoleInitFuncPlugin_3", "hrmp-hrcs-formplugin", new Object[0]));
        return regularColInfo;
    }

    /**
     * Builds a column whose control and text field share the same id and key. That key is what
     * setValue and the registered property use.
     */
    private EntryFieldAp createTextFieldAp(String key, String name) {
        final EntryFieldAp apMat = new EntryFieldAp();
        apMat.setId(key);
        apMat.setKey(key);
        LocaleString localeName = new LocaleString(name);
        apMat.setName(localeName);
        TextField textField = new TextField();
        textField.setKey(key);
        textField.setId(key);
        textField.setName(localeName);
        apMat.setField(textField);
        return apMat;
    }
}
