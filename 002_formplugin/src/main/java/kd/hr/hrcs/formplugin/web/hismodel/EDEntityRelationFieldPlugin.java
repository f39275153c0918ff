/*
 * Builds a one-level tree of an entity's fields from its metadata when the form binds, and on the
 * "ok" operation returns the focused field to the parent view. beforeBindData reads entityNum and
 * entityName from the show parameters, hangs one child per usable property under a root node, and
 * stores the entity number and the serialized root in the page cache. beforeDoOperation depends on
 * that cache having been filled: it rebuilds the tree from JSON to find the focused node, checks
 * its type against the caller's fieldType through validateFieldType, and only then returns the
 * field's display name, number and type.
 */
package kd.hr.hrcs.formplugin.web.hismodel;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.hismodel.HisEntityDependentConstants;

@ExcludeFromJacocoGeneratedReport
public class EDEntityRelationFieldPlugin extends AbstractFormPlugin implements HisEntityDependentConstants {

    private static final String TREE_VIEW = "treeviewap";
    /**
     * Page-cache key for the JSON of the whole tree, written when the form binds and read back
     * when "ok" is clicked.
     */
    private static final String TREE_ROOT_CACHE_KEY = "treeRoot";

    @Override
    public void beforeBindData(EventObject e) {
        String entityNum = (String)this.getView().getFormShowParameter().getCustomParam("entityNum");
        String entityName = (String)this.getView().getFormShowParameter().getCustomParam("entityName");
        TreeView tv = (TreeView)this.getView().getControl(TREE_VIEW);

        // The root's id is the entity number, which is why a focused root can later be spotted by
        // comparing the focus id with the cached entityNum.
        TreeNode rootNode = new TreeNode(null, entityNum, entityName, true);
        rootNode.setIsOpened(true);
        for (TreeNode treeNode : this.getFieldNodeList(entityNum)){
            rootNode.addChild(treeNode);
        }
        tv.addNode(rootNode);

        // The page cache carries the entity number and the serialized tree into the later "ok"
        // request, where they are needed to recognise the root and to look up the focused node.
        this.getPageCache().put("entityNum",entityNum);
        this.getPageCache().put(TREE_ROOT_CACHE_KEY, SerializationUtils.toJsonString(rootNode));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if (HRStringUtils.equals(formOperate.getOperateKey(), "ok")) {
            TreeView tv = (TreeView)this.getView().getControl(TREE_VIEW);

            // An empty focus id or a focused root means no field was picked, so the operation is
            // cancelled with a tip.
            String focusNodeId = tv.getTreeState().getFocusNodeId();
            if (HRStringUtils.isEmpty(focusNodeId) || HRStringUtils.equals(focusNodeId, this.getPageCache().get("entityNum"))) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择字段。", "SelectEntityFieldsPlugin_2", "hrmp-hbp-formplugin", new Object[0]));
                return;
            }

            String rootNodeStr = this.getPageCache().get(TREE_ROOT_CACHE_KEY);
            // Deserializes the cached tree and finds the focused node by id; child ids are
            // property names, so the id is the field number.
            TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
            TreeNode treeNode = rootNode.getTreeNode(focusNodeId);

            String number = treeNode.getId(); // 字段编号
            // 调用方传入的字段类型和本字段的字段类型要相同
            String otherFieldType = (String)this.getView().getFormShowParameter().getCustomParam("fieldType");
            // The node's data holds the property type name that getFieldNodeList stored, so this
            // is the type compared against the caller's.
            String thisFieldType = (String)treeNode.getData(); // 字段类型

            // 不同类型字段不能互相关联
            if (!this.validateFieldType(args, thisFieldType, otherFieldType)) {
                // validateFieldType has already cancelled the operation and shown the tip, so
                // nothing is returned to the parent.
                return;
            }
            String displayName = treeNode.getText(); // 字段名字
            // The parent reads these three keys: displayName, number and fieldType.
            Map<String, Object> returnDataMap = Maps.newHashMapWithExpectedSize(16);
            returnDataMap.put("displayName", displayName);
            returnDataMap.put("number", number);
            // 将“字段类型”传回
            returnDataMap.put("fieldType", thisFieldType);

            this.getView().returnDataToParent(returnDataMap);
        }
    }

    /**
     * Builds one child node per entity property that has both a display name and a property type;
     * a property missing either is left out of the tree. Each node's parent id is the entity
     * number, its id is the property name, its text is the localized display name, and its data is
     * the type's name.
     */
    private List<TreeNode> getFieldNodeList(String entityNum){
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNum);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        List<TreeNode> nodeList = Lists.newArrayListWithExpectedSize(properties.size());
        for (IDataEntityProperty property : properties){
            if (property.getDisplayName() != null && property.getPropertyType() != null){
                TreeNode rootNode = new TreeNode(entityNum, property.getName(), property.getDisplayName().getLocaleValue(), false);
                rootNode.setData(property.getPropertyType().getName());
                nodeList.add(rootNode);
            }
        }
        return nodeList;
    }

    /**
     * An empty caller type means no constraint and passes. Otherwise the two type names must be
     * equal strings: for a caller type "Long" and a field type "String" the operation is
     * cancelled, a tip is shown and false is returned.
     */
    private boolean validateFieldType(BeforeDoOperationEventArgs args, String thisFieldType, String otherFieldType) {
        boolean isPass = true;
        if (HRStringUtils.isEmpty(otherFieldType)) {
            return true;
        }
        if (!HRStringUtils.equals(thisFieldType, otherFieldType)) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("仅支持同类型字段关联，请更改。", "SelectEntityFieldsPlugin_3", "hrmp-hbp-formplugin", new Object[0]));
            isPass = false;
        }
        return isPass;
    }
}
