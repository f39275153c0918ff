package kd.hr.hrcs.formplugin.web.econtract;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.query.QueryEntityParseHelper;
import kd.bos.designer.query.QueryEntityTreeBuildParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * Shared part of the template-variable forms: the field picker (`hrcs_entityfieldtree`) over an
 * entity or one of its entries, whose choice fills the current relation row (parent or child
 * field), the head fields offered to a filter grid, and the relation check.
 */
public class TplVariableConfigParentPlugin extends HRDataBaseEdit implements BeforeFilterF7SelectListener {

    private static final String FIELD_TREE_FORM = "hrcs_entityfieldtree";

    protected Object getModelVal(String key) {
        return this.getModel().getValue(key);
    }

    /** The form metadata of the id. */
    protected Object getMetaData(String metadataId) {
        return MetadataDao.readRuntimeMeta(metadataId, MetaCategory.Form);
    }

    protected long getOrgRootId() {
        return OrgUnitServiceHelper.getRootOrgId();
    }

    /** The filter columns of the entity's head (none of its entries). */
    protected List<Map<String, Object>> getFormHeadField(List<Map<String, Object>> fieldColumns, String entityNumber) {
        // Head columns carry the entity number as their entryEntity, while entry columns carry the
        // entry key.
        return fieldColumns.stream().filter(column -> HRStringUtils.equals(entityNumber, (String) column.get("entryEntity")))
                .collect(Collectors.toList());
    }

    /** The field tree of the entity (node ids "entity.field"), or of its entry when one is named. */
    protected TreeNode buildTreeNodesByEntityType(String entityNumber, String parentId, String entryKey) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        if (HRStringUtils.isEmpty(entryKey)) {
            // The prefix makes node ids "entity.field", and closedCallBack cuts them at the first
            // dot.
            TreeNode root = QueryEntityParseHelper.buildBillTreeNodes(new QueryEntityTreeBuildParameter(type), true, entityNumber + ".");
            root.setParentid(parentId);
            return root;
        }
        // entryKey must name an entry property of the entity, or the cast fails.
        EntryProp entry = (EntryProp) type.getProperty(entryKey);
        // Both the entry and its fields fall back to their key when there is no display name.
        TreeNode root = new TreeNode(parentId, entityNumber, entry.getDisplayName() == null ? entryKey : entry.getDisplayName().toString());
        for (IDataEntityProperty property : entry.getItemType().getProperties()) {
            // Child ids use the same "entity.field" form as the head tree, so the callback treats
            // both alike.
            root.addChild(new TreeNode(entityNumber, entityNumber + "." + property.getName(),
                    property.getDisplayName() == null ? property.getName() : property.getDisplayName().toString()));
        }
        return root;
    }

    /** Opens the field picker; the choice comes back to the current row's field of the key. */
    protected void showFieldForm(TreeNode treeNode, String entityNumber, String fieldKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FIELD_TREE_FORM);
        showParameter.setCustomParam("treenodes", SerializationUtils.toJsonString(treeNode));
        showParameter.setCustomParam("entitynumber", entityNumber);
        showParameter.setCustomParam("rowindex", 0);
        // fieldKey comes back as the action id. Only "parentfieldname" and "sonfieldname" are
        // handled.
        showParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /** The relation needs rows, each with its parent and child field. */
    protected boolean checkSonEntityRelation() {
        List<DynamicObject> rows = this.getModel().getEntryEntity("entryentity");
        // An empty entry counts as an incomplete relation.
        return !rows.isEmpty() && rows.stream().allMatch(row -> HRStringUtils.isNotEmpty(row.getString("parentfield"))
                && HRStringUtils.isNotEmpty(row.getString("sonfield")));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Other action ids are left to the parent plugin.
        if (!"parentfieldname".equals(actionId) && !"sonfieldname".equals(actionId)) {
            return;
        }
        Map<?, ?> returnData = (Map<?, ?>) evt.getReturnData();
        if (returnData == null || returnData.get("currNodeId") == null) {
            return;
        }
        String nodeId = (String) returnData.get("currNodeId");
        int row = this.getModel().getEntryCurrentRowIndex("entryentity");
        // The model key drops "name", so "sonfieldname" becomes "sonfield". The stored value is
        // the part after the first dot, e.g. "hrpi_person.name" gives "name". An id without a dot
        // is stored whole.
        this.getModel().setValue(actionId.replace("name", ""), nodeId.substring(nodeId.indexOf('.') + 1), row);
        this.getModel().setValue(actionId, returnData.get("currNodeName"), row);
    }

    /** A base-data field's selection list opens as a look-up. */
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if (evt.getFormShowParameter() instanceof ListShowParameter) {
            ((ListShowParameter) evt.getFormShowParameter()).setLookUp(true);
        }
    }

    /** A filter grid's base-data condition opens its selection list as the grid gives it. */
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent evt) {
    }

    /**
     * Whether a filter column stays: one of a base-data field stays only when the base-data
     * entity's application lies in one of the HR clouds (an entity the host does not list stays).
     */
    protected boolean removeNotHrEntity(Map<String, Object> fieldMap, java.util.Set<String> hrCloudIds) {
        // fieldName is "baseField.prop" or "entry.baseField.prop". The base-data property is
        // always the second-to-last part, e.g. "org" in "entryentity.org.name".
        String[] split = String.valueOf(fieldMap.get("fieldName")).split("\\.");
        if (split.length < 2) {
            return true;
        }
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = EntityMetadataCache.getDataEntityType((String) fieldMap.get("entityId"));
        // Only a first part that is an entry switches lookup to the entry's row type.
        if (split.length > 2 && type.getProperty(split[0]) instanceof EntryProp) {
            type = ((EntryProp) type.getProperty(split[0])).getItemType();
        }
        IDataEntityProperty property = type.getProperty(split[split.length - 2]);
        if (!(property instanceof kd.bos.entity.property.BasedataProp)) {
            return true;
        }
        DynamicObject entity = new kd.hr.hbp.business.servicehelper.HRBaseServiceHelper("bos_entityobject")
                .loadDynamicObject(((kd.bos.entity.property.BasedataProp) property).getBaseEntityId());
        // A missing entity, app or cloud along the chain keeps the column.
        DynamicObject app = entity == null ? null : entity.getDynamicObject("bizappid");
        DynamicObject cloud = app == null ? null : app.getDynamicObject("bizcloud");
        return cloud == null || hrCloudIds.contains(cloud.getString("id"));
    }
}
