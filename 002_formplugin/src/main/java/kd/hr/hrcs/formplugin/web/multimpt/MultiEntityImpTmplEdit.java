/*
 * Backs the edit form of a multi-entity import template: one main entity template plus entry rows
 * of associated entity templates, each row with relation fields and a unique replacement value.
 * registerListener hooks F7 and click listeners. Clicks on entry text fields open modal field
 * pickers with an action id of the form "field_rowIndex". closedCallBack splits that id to write
 * the picked value back to the right row. propertyChanged clears values that referred to a
 * replaced template. beforeItemClick checks the template structure, lengths and required relations
 * before save, filling defaults where allowed.
 */
package kd.hr.hrcs.formplugin.web.multimpt;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.designer.query.QueryEntityParseHelper;
import kd.bos.designer.query.QueryEntityTreeBuildParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRMultiEntityImptUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRBaseDataCommonEdit;

public class MultiEntityImpTmplEdit extends HRBaseDataCommonEdit implements BeforeF7SelectListener {

    /**
     * Resource project passed to every ResManager.loadKDString call in this class.
     */
    private static final String HRMP_HRCS_FORMPLUGIN = "hrmp-hrcs-formplugin";
    /**
     * Algorithm key handed to HRDBUtil.queryDataSet in checkTemplate.
     */
    private static final String ALGO_KEY = "MultiEntityImpTmplEdit_query";

    private static final String FIELD_TEMPLATE_TYPE = "tmpltype";

    private static final String FIELD_MAIN_ENTITY_TMPL = "mainentitytmpl";
    private static final String FIELD_MAIN_ENTITY_UNIQUE = "mainentityuniqueval";

    private static final String FIELD_ASSOC_ENTITY_TMPL = "assocentitytmpl";
    private static final String FIELD_ASSOC_ENTITY_OBJ = "assocentitytmpl.bizobject";

    private static final String FIELD_APPLY_SCOPE = "applyscope";
    private static final String FIELD_APPLY_USERS = "users";

    private static final String FIELD_RELATION_LEFT_PROP = "relationleftprop";
    private static final String FIELD_RELATION_RIGHT_PROP = "relationrightprop";

    /**
     * Entry field holding the unique field keys as one comma-delimited string such as ",id,";
     * afterBindData splits it on commas to rebuild ENTITY_UNIQUE_NAME.
     */
    private static final String ENTITY_UNIQUE_VALUE = "entityuniqueval";
    /**
     * Entry field showing the display names for ENTITY_UNIQUE_VALUE; openSelectFieldF7 and
     * afterBindData fill it.
     */
    private static final String ENTITY_UNIQUE_NAME = "entityuniquename";
    private static final String ENTRY_ENTITY = "assocentitytmplentry";
    /**
     * Entry field that afterBindData sets to "=" on every row and getUnCheckField returns.
     */
    private static final String RELATION_CONDITION = "relationcondition";
    // 模板描述字段
    private static final String FIELD_TEM_DESCRIPTION = "flexpanelap";

    /**
     * Form opened by showFieldForm for picking the left and right relation fields.
     */
    private static final String FIELD_SELECT_FORM = "cts_queryfieldmodifyvalf7";

    /**
     * Form opened by openSelectFieldF7 for picking a row's unique fields.
     */
    private static final String UNIQUE_SELECT_FORM = "hrcs_multisheetfieldf7";
    /**
     * Entry sequence number, used only to name the failing row in save messages.
     */
    private static final String FIELD_SEQ = "seq";

    /**
     * Value of tmpltype that makes the relation fields optional and shows the unique-value and
     * description controls; see initTemplateType and beforeItemClick.
     */
    private static final String IMPORT_TYEP = "IMPT";

    @Override
    public void afterLoadData(EventObject eventObject) {
        // The main unique-value combo gets its items in code from the selected main template, so
        // they are rebuilt every time data is loaded.
        resetMainEntityUQVal();
    }

    private void clearRightFieldValue(String oldObjNumber) {
        // Matching is by substring, so any right-hand value whose text contains the old entity
        // number is blanked, whatever else it contains.
        DynamicObjectCollection entryEntityRows = this.getModel().getEntryEntity(ENTRY_ENTITY);
        entryEntityRows.stream().filter(
            row -> HRStringUtils.isNotEmpty(row.getString(FIELD_RELATION_RIGHT_PROP)) &&
                    row.getString(FIELD_RELATION_RIGHT_PROP).contains(oldObjNumber))
                .forEach(row -> row.set(FIELD_RELATION_RIGHT_PROP, ""));
        // The rows are changed on the entity objects directly, so the grid is refreshed
        // explicitly.
        this.getView().updateView(ENTRY_ENTITY);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        // Both the main-template and assoc-template branches read only changeSet[0].
        ChangeData[] changeSet = args.getChangeSet();
        switch (propName){
            case FIELD_MAIN_ENTITY_TMPL:
                // The combo items depend on the new main template. Right-hand values built from
                // the old main entity's field tree are cleared below.
                resetMainEntityUQVal();
                DynamicObject oldMainValue = (DynamicObject) changeSet[0].getOldValue();
                if(Objects.nonNull(oldMainValue)){
                    clearRightFieldValue(oldMainValue.getString("bizobject.number"));
                }
                break;
            case FIELD_APPLY_SCOPE:
                // Only apply-scope value "1" shows the users field; afterBindData applies the same
                // rule when the form opens.
                this.getView().setVisible("1".equals(this.getModel().getValue(FIELD_APPLY_SCOPE)),
                        new String[]{FIELD_APPLY_USERS});
                break;
            case FIELD_TEMPLATE_TYPE:
                initTemplateType();
                break;
            case FIELD_ASSOC_ENTITY_TMPL:
                // The changed row's unique value, unique name and left field all came from that
                // row's old entity, so they are blanked. Right-hand values in other rows may also
                // point at the old entity, because buildTreeNodes offers other rows' entities, so
                // clearRightFieldValue runs too.
                int rowIndex = changeSet[0].getRowIndex();
                getModel().setValue(ENTITY_UNIQUE_VALUE, "", rowIndex);
                getModel().setValue(ENTITY_UNIQUE_NAME, "", rowIndex);
                getModel().setValue(FIELD_RELATION_LEFT_PROP, "", rowIndex);
                DynamicObject oldRelValue = (DynamicObject) changeSet[0].getOldValue();
                if(Objects.nonNull(oldRelValue)){
                    clearRightFieldValue(oldRelValue.getString("bizobject.number"));
                }
                break;
            default:
                break;

        }
    }

    private void initTemplateType(){
        // flag is true only for IMPT templates. The relation fields are then optional, and the
        // unique-value, unique-name and description controls are shown; otherwise they are
        // required and hidden.
        boolean flag = IMPORT_TYEP.equals(this.getModel().getValue(FIELD_TEMPLATE_TYPE));
        ((TextEdit) this.getControl(FIELD_RELATION_LEFT_PROP)).setMustInput(!flag);
        ((TextEdit) this.getControl(FIELD_RELATION_RIGHT_PROP)).setMustInput(!flag);
        this.getView().setVisible(flag, new String[]{FIELD_MAIN_ENTITY_UNIQUE, ENTITY_UNIQUE_NAME, FIELD_TEM_DESCRIPTION});
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Only save and saveandnew are checked. Every other toolbar item passes untouched.
        if (!evt.getOperationKey().equals("save") && !evt.getOperationKey().equals("saveandnew")) {
            return;
        }
        // The structure check runs first; its own tip is shown and the save is cancelled.
        if(checkSingleEntityTemplate()){
            evt.setCancel(true);
            return;
        }
        boolean flag = IMPORT_TYEP.equals(this.getModel().getValue(FIELD_TEMPLATE_TYPE));
        // A main unique value over 50 characters blocks the save before any default is filled in.
        if (Objects.nonNull(this.getModel().getValue(FIELD_MAIN_ENTITY_UNIQUE)) && this.getModel().getValue(FIELD_MAIN_ENTITY_UNIQUE).toString().length() > 50) {
            this.getView().showTipNotification(ResManager.loadKDString("主实体唯一替换值超过最大长度限制!",
                    "MultiEntityImpTmplEdit_1", HRMP_HRCS_FORMPLUGIN));
            evt.setCancel(true);
            return;
        }

        if(!flag && Objects.isNull(this.getModel().getValue(FIELD_MAIN_ENTITY_UNIQUE))){
            // A non-IMPT template with no main unique value is saved with ",id," instead.
            this.getModel().setValue(FIELD_MAIN_ENTITY_UNIQUE, ",id,");
        }

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        // The loop stops at the first failing row, so one message is shown per save. Example: a
        // non-IMPT template whose row with seq 3 has a blank right field gets the "row 3" message,
        // and later rows are not checked.
        for (DynamicObject dynamicObject : entryEntity) {
            // Blank relation fields are allowed only when the template type is IMPT.
            if (!flag && (StringUtils.isBlank(dynamicObject.getString(FIELD_RELATION_LEFT_PROP))
                || StringUtils.isBlank(dynamicObject.getString(FIELD_RELATION_RIGHT_PROP)))) {
                this.getView().showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString(
                                "请设置第%s行与其他实体关联条件!", "MultiEntityImpTmplEdit_4", HRMP_HRCS_FORMPLUGIN),
                        dynamicObject.getInt(FIELD_SEQ)));
                evt.setCancel(true);
                break;
            } else if (Objects.nonNull(dynamicObject.getString(ENTITY_UNIQUE_VALUE)) && dynamicObject.getString(ENTITY_UNIQUE_VALUE).length() > 50) {
                this.getView().showTipNotification(String.format(Locale.ROOT,
                        ResManager.loadKDString("单据体第%s行,唯一替换值超过最大长度限制!",
                                "MultiEntityImpTmplEdit_2", HRMP_HRCS_FORMPLUGIN),
                        dynamicObject.getInt(FIELD_SEQ)));
                evt.setCancel(true);
                break;
            } else if(!flag && (StringUtils.isBlank(dynamicObject.getString(ENTITY_UNIQUE_VALUE)) || ",,".equals(dynamicObject.getString(ENTITY_UNIQUE_VALUE)))){
                dynamicObject.set(ENTITY_UNIQUE_VALUE, ",id,");
                dynamicObject.set(ENTITY_UNIQUE_NAME, "id");
            }
        }
    }

    /**
     * 校验单实体模板
     */
    private boolean checkSingleEntityTemplate(){
        // Returns true, after showing a tip naming the template, for the first template that
        // checkTemplate rejects. The main template is checked first, then each entry row's
        // associated template in order; empty references are skipped.
        DynamicObject mainEntity = (DynamicObject) this.getModel().getValue(FIELD_MAIN_ENTITY_TMPL);
        if(Objects.nonNull(mainEntity) && checkTemplate(mainEntity)){
            this.getView().showTipNotification(String.format(Locale.ROOT,
                    ResManager.loadKDString("不支持多个单据体或者多层单据体的引入引出,请修改模板:%s!",
                            "MultiEntityImpTmplEdit_5", HRMP_HRCS_FORMPLUGIN),
                    mainEntity.getLocaleString("name").getLocaleValue()));
            return true;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        for (DynamicObject entryDynamicObject : entryEntity) {
            if(Objects.nonNull(entryDynamicObject.getDynamicObject(FIELD_ASSOC_ENTITY_TMPL))
                    && checkTemplate(entryDynamicObject.getDynamicObject(FIELD_ASSOC_ENTITY_TMPL))){
                this.getView().showTipNotification(String.format(Locale.ROOT,
                        ResManager.loadKDString("不支持多个单据体或者多层单据体的引入引出,请修改模板:%s!",
                                "MultiEntityImpTmplEdit_5", HRMP_HRCS_FORMPLUGIN),
                        entryDynamicObject.getLocaleString("assocentitytmpl.name")));
                return true;
            }
        }
        return false;
    }

    /**
     * 校验模板
     */
    private boolean checkTemplate(DynamicObject mainEntity){
        // Reads the template's entry rows from the sys route in fseq order. A row whose parent id
        // is 0 becomes the root at level 0, and the rest are collected flat for
        // getEntryEntityChildNode to link. The query result is closed in finally even when reading
        // fails.
        DataSet rows = HRDBUtil.queryDataSet(ALGO_KEY, new DBRoute("sys"),
                "select fentryid,fparententryid,fisimport from T_BAS_IMPORTTEMPLATEENTRY where fid = ? order by fseq",
                new Object[]{mainEntity.getPkValue()});
        List<EntryEntityTreeBO> treeList = Lists.newArrayListWithCapacity(16);
        Set<Long> entrySizeList = Sets.newHashSetWithExpectedSize(16);
        EntryEntityTreeBO rootNode = null;
        try {
            while (rows.hasNext()){
                Row row = rows.next();
                if(row.getLong(1) == 0){
                    rootNode = new EntryEntityTreeBO(row.getLong(0), row.getLong(1), row.getBoolean(2));
                    rootNode.level = 0;
                    continue;
                }
                treeList.add(new EntryEntityTreeBO(row.getLong(0), row.getLong(1), row.getBoolean(2)));
            }
        } finally {
            rows.close();
        }
        // Rejects the template when an imported node lies below level 2, or when more than two
        // distinct parents have imported children at level 2. Example: root R with entries E1 and
        // E2, each with one imported sub-entry, gives {E1, E2}, size 2, accepted; a third such
        // parent gives size 3, rejected. With no parent-0 row the walk returns false and the set
        // stays empty, so the template passes.
        return getEntryEntityChildNode(treeList, rootNode, entrySizeList)
                || entrySizeList.size() > 2;
    }

    /**
     * Depth-first walk that gives each child its parent's level plus one and links it under the
     * parent. For every node it scans the whole list for rows whose parentId equals the node's id.
     * It returns true at once when any descendant is an imported node deeper than level 2.
     */
    private boolean getEntryEntityChildNode(List<EntryEntityTreeBO> treeList, EntryEntityTreeBO fatherNode, Set<Long> entrySizeList){
        if(fatherNode == null){
            return false;
        }
        for (EntryEntityTreeBO entryEntityTreeBO : treeList) {
            if (entryEntityTreeBO.parentId.longValue() == fatherNode.id.longValue()) {
                entryEntityTreeBO.level = fatherNode.level + 1;
                if(entryEntityTreeBO.level > 2 && entryEntityTreeBO.isImport){
                    return true;
                }
                // Only level 2 can reach here with an imported flag, since deeper imported nodes
                // already returned. The parent id is recorded in the set that checkTemplate sizes.
                if(entryEntityTreeBO.level > 1 && entryEntityTreeBO.isImport){
                    entrySizeList.add(entryEntityTreeBO.parentId);
                }
                fatherNode.addChildren(entryEntityTreeBO);
                if (getEntryEntityChildNode(treeList, entryEntityTreeBO, entrySizeList)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 重置主实体唯一值下拉项
     */
    private void resetMainEntityUQVal(){
        // Items are emptied in both branches. With a main template, HRMultiEntityImptUtil reloads
        // them from the template's business object number and the fields it marks as imported.
        ComboEdit combo = (ComboEdit)this.getControl(FIELD_MAIN_ENTITY_UNIQUE);
        Object mainEntityTmplObj = this.getModel().getValue(FIELD_MAIN_ENTITY_TMPL);
        if(Objects.isNull(mainEntityTmplObj)){
            combo.setComboItems(Collections.emptyList());
        } else {
            combo.setComboItems(Collections.emptyList());
            DynamicObject mainEntityTmplDyo = (DynamicObject)mainEntityTmplObj;
            String entityNumber = mainEntityTmplDyo.getString("bizobject.number");
            HashMap<String, Boolean> importField = getImportFieldHashMap(mainEntityTmplDyo);
            HRMultiEntityImptUtil.loadImportField4Combo(entityNumber, combo, importField);
        }
    }

    /**
     * 获取模板下引入字段的Map
     */
    private HashMap<String, Boolean> getImportFieldHashMap(DynamicObject mainEntityTmplDyo) {
        // Keyed by each treeentryentity row's entitynumber, only for rows with isimport set, so
        // every stored value is true. A repeated entitynumber just overwrites the same key.
        HashMap<String, Boolean> importField = Maps.newHashMapWithExpectedSize(16);
        mainEntityTmplDyo.getDynamicObjectCollection("treeentryentity")
                .stream().filter(dynamicObject -> dynamicObject.getBoolean("isimport"))
                .forEach(dynamicObject -> importField.put(dynamicObject.getString("entitynumber"), dynamicObject.getBoolean("isimport")));
        return importField;
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Both template F7s go through beforeF7Select to filter out templates already used on this
        // form.
        BasedataEdit mainBaseData = this.getView().getControl(FIELD_MAIN_ENTITY_TMPL);
        mainBaseData.addBeforeF7SelectListener(this);
        BasedataEdit entryBaseData = this.getView().getControl(FIELD_ASSOC_ENTITY_TMPL);
        entryBaseData.addBeforeF7SelectListener(this);
        // The three entry text fields open pickers from click instead of being typed into.
        TextEdit entityUniqueNameText = this.getView().getControl(ENTITY_UNIQUE_NAME);
        entityUniqueNameText.addClickListener(this);
        TextEdit relationLeftPropText = this.getView().getControl(FIELD_RELATION_LEFT_PROP);
        relationLeftPropText.addClickListener(this);
        TextEdit relationRightPropText = this.getView().getControl(FIELD_RELATION_RIGHT_PROP);
        relationRightPropText.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if(evt.getSource() instanceof TextEdit) {
            TextEdit source = (TextEdit) evt.getSource();
            String entryKey = source.getEntryKey();
            // Nothing opens while the form is shown in VIEW status.
            if (source.getView().getFormShowParameter().getStatus().name().equalsIgnoreCase("VIEW")) {
                return;
            }
            if (ENTRY_ENTITY.equals(entryKey)) {
                EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
                // The target row comes from the grid selection; with none selected the click does
                // nothing. Only the first selected row is used.
                int[] selectRows = entryGrid.getSelectRows();
                if (selectRows == null || selectRows.length == 0) {
                    return;
                }

                // 选中行下标
                int rowNum = selectRows[0];
                String fieldKey = source.getKey();
                if (HRStringUtils.equals(ENTITY_UNIQUE_NAME, fieldKey)) {
                    openSelectFieldF7(rowNum, source);
                } else if (HRStringUtils.equals(FIELD_RELATION_LEFT_PROP, fieldKey)) {
                    // The left field tree holds only the row's own associated business object, so
                    // a template must be chosen on that row first.
                    DynamicObject dataEntity = source.getModel().getEntryRowEntity(ENTRY_ENTITY, rowNum);
                    if (Objects.isNull(dataEntity.getDynamicObject(FIELD_ASSOC_ENTITY_TMPL))) {
                        this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择关联实体模板。", "MultiEntityImpTmplEdit_0", HRMP_HRCS_FORMPLUGIN));
                    } else {
                        DynamicObject dynamicObject = (DynamicObject)dataEntity.get(FIELD_ASSOC_ENTITY_OBJ);
                        String number = dynamicObject.getString("number");
                        String name = dynamicObject.getString("name");
                        // The action id "relationleftprop_<row>" is split again in closedCallBack
                        // to find the row to write.
                        showFieldForm(buildTreeNodesByEntityType(number,""),
                            number, name, FIELD_RELATION_LEFT_PROP + "_" + rowNum);
                    }
                } else if (HRStringUtils.equals(FIELD_RELATION_RIGHT_PROP, fieldKey)) {
                    // 构建主实体字段
                    if (Objects.isNull(this.getModel().getValue(FIELD_MAIN_ENTITY_TMPL))) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择主实体模板。",
                                "MultiEntityImpTmplEdit_6", HRMP_HRCS_FORMPLUGIN));
                        return;
                    }
                    // The right field tree needs the main template, and holds the main entity plus
                    // the entities of the other rows.
                    showFieldForm(buildTreeNodes(rowNum), "", "", FIELD_RELATION_RIGHT_PROP + "_" + rowNum);
                }
            }
        }
    }

    private void openSelectFieldF7(int rowIndex, TextEdit textEditCol){
        // A row without an associated template shows a tip and opens nothing.
        DynamicObject entity = (DynamicObject) this.getModel().getValue(FIELD_ASSOC_ENTITY_TMPL, rowIndex);
        if(null == entity){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择关联实体模板。", "MultiEntityImpTmplEdit_0", HRMP_HRCS_FORMPLUGIN));
            return;
        }
        String entityNumber = entity.getString("bizobject.number");
        HashMap<String, Boolean> importField = getImportFieldHashMap(entity);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // Runtime metadata gives the field items that HRMultiEntityImptUtil.isValid accepts. A
        // property is offered only if it also passes isPropertyImport and its key is flagged
        // imported in the template's treeentryentity.
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(
            MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity), MetaCategory.Entity);
        List<EntityItem<?>> entityItems = entityMetadata.getItems();
        List<EntityItem<?>> newItems = entityItems.stream()
                .filter(item -> item instanceof Field && HRMultiEntityImptUtil.isValid((Field)item))
                .collect(Collectors.toList());
        // The tree is one level deep, with the entity as root (id = entity name) and each offered
        // property as a child under it.
        TreeNode fieldTreeNode = new TreeNode("", entityType.getName(), entityType.getDisplayName().toString());
        fieldTreeNode.setIsOpened(true);
        for (IDataEntityProperty prop : entityType.getProperties()) {
            if(HRMultiEntityImptUtil.isPropertyImport(newItems, prop)
                    && Objects.nonNull(importField.get(prop.getName()))
                    && importField.get(prop.getName())){
                fieldTreeNode.addChild(new TreeNode(entityType.getName(), prop.getName(), prop.getDisplayName().getLocaleValue()));
            }
        }
        DynamicObject entryDy = textEditCol.getModel().getEntryRowEntity(ENTRY_ENTITY,rowIndex);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(UNIQUE_SELECT_FORM);
        String nodesJson = SerializationUtils.toJsonString(fieldTreeNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.getCustomParams().put("rootNodeId", entityType.getName());
        // The row's current unique value and name go to the picker as custom params. Its reply
        // comes back as currNodeIds and currNodeNames in closedCallBack.
        showParameter.getCustomParams().put("selectfieldvalue", entryDy.getString(ENTITY_UNIQUE_VALUE));
        showParameter.getCustomParams().put("selectfieldname", entryDy.getString(ENTITY_UNIQUE_NAME));
        // The row index is carried in the action id "entityuniquename_<row>".
        showParameter.setCloseCallBack(new CloseCallBack(this, ENTITY_UNIQUE_NAME + "_" + rowIndex));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    @Override
    public void afterBindData(EventObject e) {
        // The raw comma-delimited unique value stays hidden; users see only the names rebuilt
        // below.
        this.getView().setVisible(false, new String[]{"entityuniqueval"});
        this.getView().setVisible("1".equals(this.getModel().getValue(FIELD_APPLY_SCOPE)),
            new String[]{FIELD_APPLY_USERS});
        // 新增实体关联条件默认值 =
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        if(entryEntity.size() > 0){
            // Runs once per row; the return inside the lambda skips only rows without an
            // associated template, after the "=" is already set.
            entryEntity.forEach(entryDyn -> {
                entryDyn.set(RELATION_CONDITION, "=");
                DynamicObject entryBiz = entryDyn.getDynamicObject(FIELD_ASSOC_ENTITY_TMPL);
                if (entryBiz == null) {
                    return;
                }
                // 根据唯一值回显唯一字段名称
                StringBuilder uniqueFieldName = new StringBuilder();
                String uniqueFiledValue = entryDyn.getString(ENTITY_UNIQUE_VALUE);
                String entityNumber = entryBiz.getString("bizobject.number");
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
                DataEntityPropertyCollection properties = entityType.getProperties();

                // Blank pieces and keys the entity no longer has are dropped; each name falls back
                // to the property key when there is no display name, and each is followed by "；".
                // Example: ",number,name," splits into "", "number" and "name", giving "<number's
                // name>；<name's name>；".
                Arrays.stream(uniqueFiledValue.split(",")).filter(filter -> StringUtils.isNotBlank(filter) && properties.containsKey(filter))
                        .forEach(field -> uniqueFieldName.append(properties.get(field).getDisplayName() == null
                                ? properties.get(field).getName() :
                                properties.get(field).getDisplayName().getLocaleValue()).append("；"));
                entryDyn.set(ENTITY_UNIQUE_NAME, uniqueFieldName.toString());
            });
            // The "=" defaults and rebuilt names are written by code on load, so the change flag
            // is reset to keep the form from looking edited.
            getModel().setDataChanged(false);
        }
        // Runs after the rows are filled so the visibility and must-input state match the stored
        // template type.
        this.initTemplateType();
        this.getView().updateView(ENTRY_ENTITY);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // 处理左右引用字段
        if(actionId.contains(FIELD_RELATION_LEFT_PROP) || actionId.contains(FIELD_RELATION_RIGHT_PROP)) {
            // Field keys hold no underscore, so "relationrightprop_2" splits into the field key
            // and row 2. The picker's return data is written to that field of that row as is.
            String[] keys = actionId.split("_");
            DynamicObjectCollection dynColl = this.getModel().getEntryEntity(ENTRY_ENTITY);
            int selectRowIndex = Integer.parseInt(keys[1]);
            DynamicObject dynObject = dynColl.get(selectRowIndex);
            dynObject.set(keys[0], closedCallBackEvent.getReturnData());
            this.getView().updateView(ENTRY_ENTITY);
         // 处理单据体唯一值
        } else if(actionId.contains(ENTITY_UNIQUE_NAME)) {
            DynamicObjectCollection dynColl = this.getModel().getEntryEntity(ENTRY_ENTITY);
            int selectRowIndex = Integer.parseInt(actionId.split("_")[1]);
            DynamicObject dynObject = dynColl.get(selectRowIndex);
            @SuppressWarnings("unchecked")
            HashMap<String, String> returnData = (HashMap<String, String>) closedCallBackEvent.getReturnData();
            if (returnData != null) {
                dynObject.set(ENTITY_UNIQUE_NAME, returnData.get("currNodeNames"));
                dynObject.set(ENTITY_UNIQUE_VALUE, returnData.get("currNodeIds"));
                this.getView().updateView(ENTRY_ENTITY);
            }
        } else if(actionId.contains(FIELD_ASSOC_ENTITY_TMPL)) {
            // Reached through the close callback that beforeF7Select attaches to the associated
            // template F7.
            setCallbackAssocEntityTmplValue(closedCallBackEvent, actionId);
        }
    }

    /**
     *
     * 逻辑:
     * 1、关联实体为多选控件，对新添加的数据需要创建新的行。
     * 2、关联实体的业务数据不能和模板相同，且关联实体的实体也不能相同。
     */
    private void setCallbackAssocEntityTmplValue(ClosedCallBackEvent closedCallBackEvent, String actionId){
        // keys[1] is the row whose F7 was opened. A single pick is set on that row. Several picks
        // fill that row first and then one new row each. setValue goes through the model, so
        // propertyChanged clears each filled row's dependent fields as for a manual change.
        String[] keys = actionId.split("_");
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            int selectRowIndex = Integer.parseInt(keys[1]);
            // 只选择了一个数据时直接赋值到当前行
            if(selectedRows.size() == 1){
                this.getModel().setValue(FIELD_ASSOC_ENTITY_TMPL, selectedRows.get(0).getPrimaryKeyValue(), selectRowIndex);
            } else {
                Map<Object, String> pkIdNameMap = selectedRows.stream()
                        .collect(Collectors.toMap(ListSelectedRow::getPrimaryKeyValue, ListSelectedRow::getName));
                QFilter idFilter = new QFilter("id", "in", pkIdNameMap.keySet());
                // Maps each picked template id as a string to its business object id, because one
                // business object may be picked only once.
                Map<String, String> idMap = QueryServiceHelper.query("bos_importtemplate", "id,bizobject.id", new QFilter[]{idFilter})
                        .stream().collect(Collectors.toMap(dy -> dy.getString("id"), dy -> dy.getString("bizobject.id")));
                Map<String, String> bizObjectIdToTmpNameMap = Maps.newHashMapWithExpectedSize(pkIdNameMap.size());
                int loopIndex = selectRowIndex;
                for (Map.Entry<Object, String> entry : pkIdNameMap.entrySet()) {
                    String bizId = idMap.get(String.valueOf(entry.getKey()));
                    // 此处需要校验,引入的关联实体内如果存在相同的bizId(多张模板实体相同),那么模板数据就不能重复,因为业务数据不会重复
                    if(bizObjectIdToTmpNameMap.containsKey(bizId)){
                        this.getView().showErrorNotification(String.format(Locale.ROOT, ResManager.loadKDString(
                                        "关联实体模板[%1$s]选择失败，已经选择了模板[%2$s]关联的实体相同的模板数据[%3$s]",
                                        "MultiEntityImpTmplEdit_7", HRMP_HRCS_FORMPLUGIN),
                                entry.getValue(), entry.getValue(), bizObjectIdToTmpNameMap.get(bizId)));
                        continue;
                    } else {
                        // 将bizId和模板名称缓存起来,用来判断本次选择的模板数据下面有没有相同的bizId
                        bizObjectIdToTmpNameMap.put(bizId, entry.getValue());
                    }
                    // Example with pick A, B, C on row 1 where A and C share a business object: A
                    // fills row 1 and loopIndex becomes 2. B differs from row 1, so a new row is
                    // created and filled. C is rejected at the duplicate check.
                    if(loopIndex != selectRowIndex) {
                        loopIndex = this.getModel().createNewEntryRow(ENTRY_ENTITY);
                    }
                    this.getModel().setValue(FIELD_ASSOC_ENTITY_TMPL, entry.getKey(), loopIndex);
                    // 当前行赋值后,后续数据新增行处理
                    if(loopIndex == selectRowIndex){
                        loopIndex++;
                    }
                }
            }
        }
    }

    /**
     * 根据实体建模建树
     */
    private TreeNode buildTreeNodesByEntityType(String entityNumber, String parentId){
        // Builds the query field tree of the business object, including its primary key, and sets
        // the given parent id on the tree's root. Left pickers pass "", and right pickers pass "0"
        // to hang it under buildTreeNodes' root.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        QueryEntityTreeBuildParameter parameter = new QueryEntityTreeBuildParameter(mainEntityType);
        parameter.setIncludePKField(true);
        TreeNode childNode = QueryEntityParseHelper.buildBillTreeNodes(parameter, true, "");
        childNode.setParentid(parentId);
        return childNode;
    }

    /**
     * 构建主实体及其他关联实体的字段树
     * @return 实体树
     */
    private TreeNode buildTreeNodes(int rowNumber){
        // Root node "rootnode" gathers one subtree per entity the right-hand field may reference.
        TreeNode treeNode = new TreeNode("", "rootnode",
                ResManager.loadKDString("关联实体", "MultiEntityImpTmplEdit_3", HRMP_HRCS_FORMPLUGIN));
        // 构建主实体字段
        Object mainEntityTmplObj = this.getModel().getValue(FIELD_MAIN_ENTITY_TMPL);
        if(Objects.nonNull(mainEntityTmplObj)){
            DynamicObject mainEntityTmplDyo = (DynamicObject)mainEntityTmplObj;
            String entityNumber = mainEntityTmplDyo.getString("bizobject.number");
            treeNode.addChild(buildTreeNodesByEntityType(entityNumber, "0"));
        }
        // A copy is taken so that removing the edited row does not touch the model's entry rows.
        // remove receives a primitive int, so it removes by index.
        List<DynamicObject> assocentitytmplentry = new ArrayList<>(this.getModel().getEntryEntity(ENTRY_ENTITY));
        if(assocentitytmplentry.size() > 0){
            // The row being edited is left out of a copy of the rows. The right-hand field tree
            // then offers the main entity and the other associated entities, but not that row's
            // own entity.
            assocentitytmplentry.remove(rowNumber);
            // 构建关联实体字段
            assocentitytmplentry.stream()
                .filter(entityDynamicObject -> Objects.nonNull(entityDynamicObject.get(FIELD_ASSOC_ENTITY_OBJ)))
                .forEach(entityDynamicObject -> {
                    // Rows whose associated business object is empty add no subtree.
                    treeNode.addChild(buildTreeNodesByEntityType(
                        ((DynamicObject)entityDynamicObject.get(FIELD_ASSOC_ENTITY_OBJ)).getString("number"), "0"
                    ));
                });
        }
        return treeNode;
    }

    /**
     * 显示字段F7选择界面
     */
    private void showFieldForm(TreeNode entityFieldTreeNode, String entityNumber, String entityAlias, String actionId){
        // Every relation picker gets rowindex 0. Only the action id, returned with the close
        // callback, identifies the grid row.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FIELD_SELECT_FORM);
        String nodesJson = SerializationUtils.toJsonString(entityFieldTreeNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.getCustomParams().put("entityalias", entityAlias);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("rowindex", 0);
        showParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Both filters work on what the form currently holds. The main F7 hides templates already
        // chosen in the rows by id; the associated F7 hides every template whose business object
        // is already used by the main template or any row.
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        // 主实体模板需要过滤掉关联实体中选中的模板
        if(StringUtils.equals(fieldKey, FIELD_MAIN_ENTITY_TMPL)){
            ArrayList<Object> idList = Lists.newArrayListWithExpectedSize(16);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
            // The filter is set whenever the entry has rows, even if no row has a template and the
            // id list stays empty.
            if(entryEntity.size() > 0){
                entryEntity.stream()
                    .filter(dynamicObject -> Objects.nonNull(dynamicObject.getDynamicObject(FIELD_ASSOC_ENTITY_TMPL)))
                    .forEach(object -> idList.add(object.getDynamicObject(FIELD_ASSOC_ENTITY_TMPL).getPkValue()));

                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(new QFilter("id", "not in", idList));
            }
        // 关联实体模板需要过滤掉主实体模板和已选关联实体模板的业务对象
        } else if(StringUtils.equals(fieldKey, FIELD_ASSOC_ENTITY_TMPL)){
            // 主实体模板
            DynamicObject mainEntityTmplObj = (DynamicObject)this.getModel().getValue(FIELD_MAIN_ENTITY_TMPL);
            Set<Object> businessObjIds = Sets.newHashSetWithExpectedSize(16);
            if(Objects.nonNull(mainEntityTmplObj)){
                businessObjIds.add(mainEntityTmplObj.get("bizobject.id"));
            }
            // 关联实体模板
            DynamicObjectCollection relTmpEntities = this.getModel().getEntryEntity(ENTRY_ENTITY);
            for (DynamicObject relTmp : relTmpEntities) {
                DynamicObject relTmpObj = relTmp.getDynamicObject(FIELD_ASSOC_ENTITY_TMPL);
                if(Objects.nonNull(relTmpObj)){
                    businessObjIds.add(relTmpObj.get("bizobject.id"));
                }
            }
            // The list filter is set only when at least one business object id was collected.
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            if(!businessObjIds.isEmpty()){
                showParameter.getListFilterParameter().setFilter(new QFilter("bizobject.id", "not in", businessObjIds));
            }
            EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            // With no selected grid row no close callback is attached, so
            // setCallbackAssocEntityTmplValue is not reached for this pick.
            if (selectRows == null || selectRows.length == 0) {
                return;
            }
            int rowNum = selectRows[0];
            // The callback carries the row index so closedCallBack can fill that row and add rows
            // for further picks.
            showParameter.setCloseCallBack(new CloseCallBack(this, FIELD_ASSOC_ENTITY_TMPL + "_" + rowNum));
        }
    }

    @Override
    protected List<String> getUnCheckField() {
        // Returns a new list holding only the relation-condition field, which afterBindData fills
        // with "=" on each row.
        List<String> uncheckFieldList = new ArrayList<>();
        uncheckFieldList.add(RELATION_CONDITION);
        return uncheckFieldList;
    }

    /**
     * Node of the template entry tree that checkTemplate builds from the query rows. level is set
     * while getEntryEntityChildNode walks the tree, and children are linked there.
     */
    private static class EntryEntityTreeBO {

        /**
         * Entry id from fentryid. parentId comes from fparententryid, where 0 marks the root;
         * isImport comes from fisimport.
         */
        private Long id;
        private Long parentId;
        private boolean isImport;
        private int level;

        private List<EntryEntityTreeBO> children;

        public EntryEntityTreeBO(Long id, Long parentId, boolean isImport){
            this.id = id;
            this.parentId = parentId;
            this.isImport = isImport;
        }

        public void addChildren(EntryEntityTreeBO child){
            // The child list is created on first use, so leaf nodes keep a null list.
            if(children == null){
                children = new ArrayList<>();
            }
            children.add(child);
        }
    }

}
