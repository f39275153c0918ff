/*
 * Builds a search form whose fields come from a label object's configuration, then returns a query
 * filter to the calling form when the user saves. getFieldFlex reads the label object named by the
 * "labelobject" custom parameter and builds one field, or one from–to pair, per row marked as a
 * manual search field. It also stores two JSON maps in the show parameter: control key to bound
 * field, and the base-entity map. getEntityType reads those maps to register matching dynamic
 * properties, so the panel must be built before the entity type is requested. On save, every
 * field's filter is joined and returned under "importFilter".
 */
package kd.hr.hrcs.formplugin.web.label;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.label.LabelObjectServiceHelper;
import kd.hr.hrcs.bussiness.util.GenFieldUtil;
import kd.hr.hrcs.common.constants.label.LblStrategyConstants;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 标签搜索点击下载模板
 */
public class LabelDownTemplatePlugin extends AbstractFormPlugin implements LblStrategyConstants {

    /**
     * Custom-parameter name for the JSON base-entity map that GenFieldUtil.getFieldAp fills and
     * registerDynamicProps reads back.
     */
    private static final String KEY_BASE_ENTITY = "baseEntityMap";
    /**
     * Custom-parameter name for the JSON map of page control key to bound field key, read both
     * when registering properties and when building the save filter.
     */
    protected static final String KEY_FIELD_KEY = "fieldKeyList";

    /**
     * Id of the panel that receives the generated controls; getFieldFlex keys its own panel with
     * the same value.
     */
    protected String targetKey = "flexpanelap";

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        // Only the generated panel's children are sent, under the id targetKey, so the existing
        // panel on the form receives them as its items.
        super.loadCustomControlMetas(e);
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        FlexPanelAp fieldFlex = getFieldFlex(showParameter);
        Map<String, Object> mapHead = Maps.newHashMapWithExpectedSize(2);
        mapHead.put("id", targetKey);
        mapHead.put("items", fieldFlex.createControl().get("items"));
        e.getItems().add(mapHead);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // GenFieldUtil resolves the generated controls, which exist only at run time and not in
        // the saved form layout.
        GenFieldUtil.onGetControl(e, this.getView());
    }

    /**
     * Replaces the form's entity type with a clone carrying one dynamic property per generated
     * field, so the original type object stays unmodified.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            // Clone failure is rethrown as a KDException whose error code is named after this
            // plugin.
            throw new KDException(exp, new ErrorCode("LabelDownTemplatePlugin", exp.getMessage()));
        }
        registerDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    @Override
    public void beforeBindData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The panel is rebuilt from the configuration here; this also writes the two JSON custom
        // parameters again.
        FlexPanelAp fieldFlex = getFieldFlex(formShowParameter);
        Container myFldPanel = this.getView().getControl(targetKey);
        myFldPanel.getItems().addAll(((Container) fieldFlex.buildRuntimeControl()).getItems());
        // Indexing the newly added runtime controls lets the view find them by key.
        this.getView().createControlIndex(myFldPanel.getItems());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Only the "save" operation builds and returns a filter; any other operation leaves the
        // form open.
        if ("save".equals(afterDoOperationEventArgs.getOperateKey())) {
            String fieldStr = (String) this.getView().getFormShowParameter().getCustomParam(KEY_FIELD_KEY);
            Map<String, String> fieldKeyMap = SerializationUtils.fromJsonString(fieldStr, Map.class);
            Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(1);
            QFilter filter = null;
            // The first sub-filter becomes the base and each later one is joined with and. With an
            // empty field map, filter stays null and null is returned.
            for (Map.Entry<String, String> fieldKeyEntry : fieldKeyMap.entrySet()) {
                // A range pair has two keys mapped to the same field, so that field gets two
                // sub-filters, one per bound.
                QFilter subFilter = GenFieldUtil.getQFilter(fieldKeyEntry.getKey(),
                        fieldKeyEntry.getValue(), this.getView());
                if (filter != null) {
                    filter.and(subFilter);
                } else {
                    filter = subFilter;
                }
            }
            resultMap.put("importFilter", filter);
            this.getView().returnDataToParent(resultMap);
            this.getView().close();
        }
    }

    private FlexPanelAp getFieldFlex(FormShowParameter formShowParameter) {
        // Throws if "labelobject" is absent or not a number, since parseLong cannot read it.
        Long lblObjId = Long.parseLong((String) formShowParameter.getCustomParam("labelobject"));
        // 组装快捷搜索字段条件
        DynamicObject lblObjConfig = LabelObjectServiceHelper.getLblObjConfig(lblObjId);
        DynamicObjectCollection entry = lblObjConfig.getDynamicObjectCollection("manualentryentity");
        DynamicObject[] joinEntities = LabelObjectServiceHelper.getJoinEntities(lblObjId);
        // Aliases of join entities typed "main"; fields of these entities are later keyed by field
        // number alone.
        Set<String> mainEntityAliasSet = Arrays.stream(joinEntities)
                .filter(je -> HRStringUtils.equals("main", je.getString("type")))
                .map(je -> je.getString("entityalias")).collect(Collectors.toSet());
        int index = 0;
        Map<String, String> baseEntityMap = Maps.newLinkedHashMapWithExpectedSize(entry.size());
        // 存储 快捷查询的字段映射列表，存储结构 key - 在页面表格和页面模型中的key， value - 实际绑定的字段key
        Map<String, String> fieldMapList = Maps.newHashMapWithExpectedSize(entry.size());
        FlexPanelAp flexPanelApTop = new FlexPanelAp();
        flexPanelApTop.setKey("flexpanelap");
        flexPanelApTop.setId(flexPanelApTop.getKey());
        // index counts only rows marked as search fields, so a range pair and a single field each
        // use one index value.
        for (DynamicObject row : entry) {
            boolean rowBoolean = row.getBoolean("manualsearchfield");
            if (rowBoolean) {
                String entityNumber = row.getString("manualentitynumberalias");
                String fieldNumber = row.getString("manualfieldnumber");
                // For entity alias "emp" and field "name" this gives "emp.name"; the property is
                // looked up with this full key before it is shortened.
                String fieldKey = entityNumber + "." + fieldNumber;
                DynamicProperty property = GenFieldUtil.getBindEntityProperty(fieldKey);
                String displayName = row.getString("manualdisplayname");
                // The configured display name wins; the field's own name is the fallback when it
                // is empty.
                if (HRStringUtils.isEmpty(displayName)) {
                    displayName = row.getString("manualfieldname");
                }
                if (mainEntityAliasSet.contains(entityNumber)) {
                    fieldKey = fieldNumber;
                }
                FieldAp fieldAp = GenFieldUtil.getFieldAp(property, baseEntityMap, index);
                // A FieldAp with no field marks a type searched as a range, shown as two inputs
                // built by getNumberFieldAp.
                if (fieldAp.getField() == null) {
                    // 范围搜索格式
                    Pair<FieldAp, FieldAp> numberFieldAp = GenFieldUtil.getNumberFieldAp(property, index);
                    FieldAp left = numberFieldAp.getLeft();
                    FieldAp right = numberFieldAp.getRight();
                    FlexPanelAp flexPanelAp = getNumberFlex(left, right, displayName);
                    flexPanelApTop.getItems().add(flexPanelAp);
                    // Both range inputs map to the same bound field so each bound later filters
                    // that one field.
                    fieldMapList.put(left.getKey(), fieldKey);
                    fieldMapList.put(right.getKey(), fieldKey);
                } else {
                    fieldAp.setName(new LocaleString(displayName));
                    flexPanelApTop.getItems().add(fieldAp);
                    fieldMapList.put(fieldAp.getKey(), fieldKey);
                }
                index++;
            }
        }
        // The maps are kept as JSON strings in the show parameter, which is how getEntityType and
        // afterDoOperation receive them.
        formShowParameter.setCustomParam(KEY_BASE_ENTITY, SerializationUtils.toJsonString(baseEntityMap));
        formShowParameter.setCustomParam(KEY_FIELD_KEY, SerializationUtils.toJsonString(fieldMapList));
        return flexPanelApTop;
    }

    /**
     * 构建可搜索范围的栅格
     *
     * @param left        左侧字段
     * @param right       右侧字段
     * @param displayName 显示名字
     * @return 栅格
     */
    private FlexPanelAp getNumberFlex(FieldAp left, FieldAp right, String displayName) {
        // Only the left input carries the caption; both inputs are fixed at 95px so the pair fits
        // on one row.
        left.setName(new LocaleString(displayName));
        left.setWidth(new LocaleString("95px"));

        // 最外层
        FlexPanelAp outerFlex = new FlexPanelAp();
        // Every key in the group is derived from the left field's key, keeping the keys of
        // different range pairs apart.
        outerFlex.setKey("flexPanelApTop" + left.getKey());
        // Grow 0 stops the group from stretching to fill spare width in the parent panel.
        outerFlex.setGrow(0);
        outerFlex.getItems().add(left);

        FlexPanelAp innerFlex = new FlexPanelAp();
        innerFlex.setKey("flexPanelAp" + left.getKey());
        innerFlex.setWidth(new LocaleString("40px"));
        innerFlex.setHeight(new LocaleString("100%"));
        innerFlex.setJustifyContent("center");
        innerFlex.setAlignItems("center");
        innerFlex.setWrap(false);
        Style style = new Style();
        Margin margin = new Margin();
        // The negative left margin pulls the "~" separator back toward the left input.
        margin.setLeft("-30px");
        style.setMargin(margin);
        innerFlex.setStyle(style);
        LabelAp labelAp = new LabelAp();
        labelAp.setKey("labelAp" + left.getKey());
        labelAp.setName(new LocaleString("~"));
        innerFlex.getItems().add(labelAp);
        outerFlex.getItems().add(innerFlex);

        right.setWidth(new LocaleString("95px"));
        Style style2 = new Style();
        Padding padding = new Padding();
        // The right input is padded 15px down from its top, while the left input has the caption.
        padding.setTop("15px");
        style2.setPadding(padding);
        right.setStyle(style2);
        outerFlex.getItems().add(right);
        return outerFlex;
    }

    private void registerDynamicProps(MainEntityType newMainType) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String fieldStr = (String) formShowParameter.getCustomParam(KEY_FIELD_KEY);
        Map<String, String> fieldKeyMap = SerializationUtils.fromJsonString(fieldStr, Map.class);
        String baseEntityMapStr = (String) formShowParameter.getCustomParam(KEY_BASE_ENTITY);
        Map<String, String> baseEntityMap = SerializationUtils.fromJsonString(baseEntityMapStr, Map.class);
        // One entry per generated control key; for a range pair both keys are registered
        // separately.
        for (Map.Entry<String, String> fieldEntry : fieldKeyMap.entrySet()) {
            // 注册对应的实体、字段映射
            List<DynamicProperty> fieldPropertyList = GenFieldUtil.getFieldPropertyList(fieldEntry.getKey(), fieldEntry.getKey(), baseEntityMap, true);
            for (DynamicProperty property : fieldPropertyList) {
                // Properties are added to the cloned type, so they exist only for this form
                // instance.
                newMainType.addProperty(property);
            }
        }
    }
}
