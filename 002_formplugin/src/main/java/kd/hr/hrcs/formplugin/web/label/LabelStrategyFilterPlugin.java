/*
 * Builds a filter form at runtime from the JSON custom parameter "filterMap". Each filter field,
 * taken in map order, gets a row with a title, a red asterisk, a "no limit" checkbox (hasfilter)
 * and a value field. generateFilterFlex builds the rows and writes three JSON custom parameters
 * (values to show, base-data entity per field, property keys per field group) that the other hooks
 * read back. getEntityType registers dynamic properties for those keys on a cloned entity type.
 * beforeBindData adds the runtime controls, restores saved values and disables groups whose
 * checkbox is ticked. propertyChanged enables or clears a group when its checkbox changes, so
 * every hook that reads "filterPropMap" relies on generateFilterFlex having run first.
 */
package kd.hr.hrcs.formplugin.web.label;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hrcs.bussiness.service.label.LabelService;
import kd.hr.hrcs.bussiness.util.GenFieldUtil;
import kd.hr.hrcs.common.constants.label.LabelConstants;

/**
 * @Description 打标过滤器plugin
 * */
public class LabelStrategyFilterPlugin extends AbstractFormPlugin implements LabelConstants {

    private static final Log LOGGER = LogFactory.getLog(LabelStrategyFilterPlugin.class);

    /**
     * Used by getValue to turn the comma-separated saved values of a base-data field into
     * base-data ids.
     */
    private final LabelService labelService = new LabelService();

    /**
     * FlexPanel key
     * */
    private static final String KEY_FILTER_FLEX = "filterFlexKey";

    /**
     * 过滤器值字段
     * */
    private static final String KEY_VALUE_FILTER = "filterValueMap";

    /**
     * 实体对应分组值
     * */
    private static final String KEY_BASE_ENTITY_FILTER = "filterBaseEntityMap";

    /**
     * Sends the generated panel metadata to the client as one entry whose id is the container key
     * "flexpanelap" and whose items are the rows. Calling generateFilterFlex here also writes the
     * custom parameters that later hooks read.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        // 构建打标字段
        List<FlexPanelAp> headApList = this.generateFilterFlex(showParameter);
        // Each top-level row produces its own control map, so the items list keeps the filterMap
        // order.
        List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(headApList.size());
        headApList.forEach(ha -> items.add(ha.createControl()));
        Map<String, Object> mapHead = Maps.newHashMapWithExpectedSize(2);
        mapHead.put("id", "flexpanelap");
        mapHead.put("items", items);
        e.getItems().add(mapHead);

    }

    /**
     * Rebuilds the same rows, which also rewrites the custom parameters, and adds them as runtime
     * controls to the "flexpanelap" container. It then puts the saved values back into the model.
     */
    @Override
    public void beforeBindData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        List<FlexPanelAp> flexPanelApList = generateFilterFlex(formShowParameter);
        Container myFldPanel = this.getView().getControl("flexpanelap");
        flexPanelApList.forEach(fpa -> myFldPanel.getItems().add(fpa.buildRuntimeControl()));
        // Registers the added controls in the view's control index, so that later lookups by key,
        // such as setEnable below, can reach them.
        this.getView().createControlIndex(myFldPanel.getItems());

        // 前台过滤器值回显
        String filterValueMapStr = (String) formShowParameter.getCustomParam(KEY_VALUE_FILTER);
        // Holds what getValue produced for every field: either "hasfilterN"=true, or the value
        // keys of field N.
        Map<String, Object> filterValueMap = SerializationUtils.fromJsonString(filterValueMapStr, Map.class);
        Set<String> noFilterKeySet = Sets.newHashSetWithExpectedSize(filterValueMap.size());
        for (Entry<String, Object> entry : filterValueMap.entrySet()) {
            Object value;
            // JSON turns the Object[] of base-data ids back into a List, so it is converted to an
            // array again before setValue.
            if (entry.getValue() instanceof List) {
                value = ((List<?>) entry.getValue()).toArray();
            } else {
                value = entry.getValue();
            }
            this.getModel().setValue(entry.getKey(), value);
            // Only ticked checkboxes are collected; getValue never writes a false hasfilter entry.
            if (entry.getKey().contains("hasfilter") && (boolean) value) {
                noFilterKeySet.add(entry.getKey());
            }
        }

        // filterPropMap maps each filter field key to its property keys, for example hasfilter0
        // and the value field key of row 0. It arrives as lists after JSON parsing.
        if (!noFilterKeySet.isEmpty()) {
            // 勾选了不限的组，失能组内其他过滤字段
            String customParam = (String) formShowParameter.getCustomParam("filterPropMap");
            Map<String, List<String>> filterPropMap = SerializationUtils.fromJsonString(customParam, Map.class);
            for (Entry<String, List<String>> entry : filterPropMap.entrySet()) {
                String noFilterKey = null;
                // A group holds at most one checkbox, so the first match ends the search.
                for (String propKey : entry.getValue()) {
                    if (noFilterKeySet.contains(propKey)) {
                        noFilterKey = propKey;
                        break;
                    }
                }
                if (noFilterKey != null) {
                    // 移除不限字段本身，其余字段失能
                    entry.getValue().remove(noFilterKey);
                    for (String propKey : entry.getValue()) {
                        this.getView().setEnable(false, new String[]{propKey});
                    }
                }
            }
        }

    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // Lets GenFieldUtil handle control lookups for this view, which covers the keys of the
        // generated fields.
        GenFieldUtil.onGetControl(e, this.getView());
    }

    /**
     * Clones the original entity type so the dynamic properties are added to a copy. A failed
     * clone is rethrown as a KDException whose error code is named after this class.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        }catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LabelStrategyFilterPlugin", exp.getMessage()));
        }

        // 注册动态属性
        this.registerDynamicProps(newMainType);

        e.setNewEntityType(newMainType);
    }

    /**
     * Reacts only to hasfilter checkboxes and reads just the first change in the change set. For
     * example, ticking hasfilter0 in the group {hasfilter0, basedatafield0} disables
     * basedatafield0 and sets it to null. Unticking it enables the field again but leaves it
     * empty.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];

        // 处理不限场景
        if (name.contains("hasfilter")) {
            boolean newValue = (boolean) changeData.getNewValue();
            String customParam = (String) this.getView().getFormShowParameter().getCustomParam("filterPropMap");
            Map<String, List<String>> filterPropMap = SerializationUtils.fromJsonString(customParam, Map.class);
            for (Entry<String, List<String>> entry : filterPropMap.entrySet()) {
                // Skips groups that do not contain the changed checkbox.
                if (!entry.getValue().contains(name)) {
                    continue;
                }
                // 移除不限字段本身
                entry.getValue().remove(name);
                if (newValue) {
                    // 是否限定，1-为true时，其他图标都失能，且置空
                    for (String propKey : entry.getValue()) {
                        this.getView().setEnable(false, new String[]{propKey});
                        // 时间字段要特殊处理
                        if (propKey.contains("daterangefield")) {
                            this.getModel().setValue(propKey + "startdate", null);
                            this.getModel().setValue(propKey + "enddate", null);
                            this.getView().updateView(propKey);
                        } else {
                            this.getModel().setValue(propKey, null);
                        }
                    }

                } else {
                    // 是否限定，2-为false时，所有值都使能，不置空
                    for (String propKey : entry.getValue()) {
                        this.getView().setEnable(true, new String[]{propKey});
                    }
                }
                // 其他不用处理，只有一组
                break;
            }
        }
    }

    /**
     * 注册动态属性
     * @param newMainType 主实体类型
     */
    private void registerDynamicProps(MainEntityType newMainType) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String filterPropMapStr = (String) formShowParameter.getCustomParam("filterPropMap");
        String filterBaseEntityMapStr = (String) formShowParameter.getCustomParam("filterBaseEntityMap");
        Map<String, List<String>> filterPropMap = SerializationUtils.fromJsonString(filterPropMapStr, Map.class);
        Map<String, String> filterBaseEntityMap = SerializationUtils.fromJsonString(filterBaseEntityMapStr, Map.class);
        for (Entry<String, List<String>> entry : filterPropMap.entrySet()) {
            for (String key : entry.getValue()) {
                List<DynamicProperty> fieldPropertyList = GenFieldUtil.getFieldPropertyList(key, key, filterBaseEntityMap, true);
                for (DynamicProperty property : fieldPropertyList) {
                    newMainType.addProperty(property);
                }
            }
        }
    }

    /**
     * 构建过滤器flex，并把回显值、基础资料实体、字段分组写入自定义参数
     * @param showParameter
     * @return List<FlexPanelAp>
     */
    private List<FlexPanelAp> generateFilterFlex(FormShowParameter showParameter) {
        // The loop index i is the suffix of every generated key (labelap0, hasfilter0,
        // filterFlexKey0, and so on). The field at position N of filterMap therefore owns all keys
        // ending in N, which is why the order has to stay stable between calls.
        Map<String, Object> customParams = showParameter.getCustomParams();
        // 此过滤字段顺序非常重要，需要顺序构建
        Map<String, Map<String, Object>> filterMap = SerializationUtils.fromJsonString((String) customParams.get("filterMap"), Map.class);
        Map<String, Object> valueMap = Maps.newLinkedHashMapWithExpectedSize(filterMap.size());
        Map<String, String> baseEntityMap = Maps.newLinkedHashMapWithExpectedSize(filterMap.size());
        List<FlexPanelAp> flexPanelApList =  Lists.newArrayListWithExpectedSize(filterMap.size());
        // 后期逐项失能/使能时，最好保留一份信息
        Map<String, Set<String>> fieldKeyPropMap = Maps.newLinkedHashMapWithExpectedSize(filterMap.size());
        DynamicProperty property;

        // 此处支持生成filterid/flex控件
        int i = 0;
        for (Entry<String, Map<String, Object>> entry : filterMap.entrySet()) {
            String fieldKey = entry.getKey();
            // Resolves the entity property behind the filter field key. Its type decides both the
            // value control and how getValue restores the saved value.
            property = GenFieldUtil.getBindEntityProperty(fieldKey);
            Set<String> propSet = Sets.newHashSetWithExpectedSize(2);
            Map<String, Object> value = entry.getValue();
            // getFlexPanelAp also fills baseEntityMap and this row's propSet as side effects.
            FlexPanelAp flexPanelAp = this.getFlexPanelAp(property, (String) value.get("name"), baseEntityMap, propSet, i);
            fieldKeyPropMap.put(fieldKey, propSet);
            flexPanelApList.add(flexPanelAp);

            // The entry value carries the saved "hasfilter" flag, the "value" string and the
            // display "name".
            Map<String, Object> resultMap = getValue(value, property, i);
            valueMap.putAll(resultMap);
            i++;
        }
        // These three parameters are overwritten on every call, so beforeBindData,
        // registerDynamicProps and propertyChanged always see the output of the latest build.
        customParams.put(KEY_VALUE_FILTER, SerializationUtils.toJsonString(valueMap));
        customParams.put(KEY_BASE_ENTITY_FILTER, SerializationUtils.toJsonString(baseEntityMap));
        customParams.put("filterPropMap", SerializationUtils.toJsonString(fieldKeyPropMap));
        return flexPanelApList;
    }

    /**
     * 构建单个过滤字段的flex面板：标题、不限勾选框和标值字段
     * @param property DynamicProperty
     * @param disPlayName String
     * @return FlexPanelAp
     */
    private FlexPanelAp getFlexPanelAp(DynamicProperty property, String disPlayName, Map<String, String> baseEntityMap, Set<String> propSet,
                                       int index) {
        // Creates the row title from the display name at font size 14. Its key is labelap plus the
        // row index.
        LabelAp labelAp = new LabelAp();
        labelAp.setKey("labelap" + index);
        labelAp.setName(new LocaleString(disPlayName));
        // 字号14
        labelAp.setFontSize(14);
        // 高亮*
        LabelAp labelAp2 = new LabelAp();
        // The concatenation is done on strings, so index 2 gives "labelap21", not "labelap3".
        labelAp2.setKey("labelap" + index + 1);
        labelAp2.setName(new LocaleString("*"));
        labelAp2.setFontSize(14);
        labelAp2.setForeColor("#fb2323");

        // A fixed 160px right-aligned header, so titles line up across rows.
        FlexPanelAp flexPanelApLabel = new FlexPanelAp();
        flexPanelApLabel.setKey("labelflexap" + index);
        flexPanelApLabel.setJustifyContent("flex-end");
        flexPanelApLabel.setHeight(new LocaleString("16px"));
        flexPanelApLabel.setWidth(new LocaleString("160px"));
        flexPanelApLabel.setWrap(false);
        flexPanelApLabel.setOverflow("visible");
        flexPanelApLabel.getItems().add(labelAp);
        flexPanelApLabel.getItems().add(labelAp2);

        /* 不限是否限定字段 */

        String allId = "hasfilter" + index;
        // The checkbox key "hasfilter" plus the index is the substring that beforeBindData and
        // propertyChanged match on.
        CheckBoxField field = new CheckBoxField();
        field.setKey(allId);
        field.setId(allId);
        field.setName(new LocaleString(ResManager.loadKDString("不限","LabelStrategyPlugin_12", "hrmp-hrcs-formplugin", new Object[0])));
        field.setShowStyle(2);

        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(allId);
        fieldAp.setKey(allId);
        fieldAp.setName(new LocaleString(ResManager.loadKDString("不限","LabelStrategyPlugin_12", "hrmp-hrcs-formplugin", new Object[0])));
        fieldAp.setField(field);
        // Fires update events so that ticking the box reaches propertyChanged right away.
        fieldAp.setFireUpdEvt(true);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("12px");
        margin.setRight("12px");
        style.setMargin(margin);
        fieldAp.setStyle(style);
        fieldAp.setWidth(new LocaleString("80px"));
        fieldAp.setFontSize(14);

        // The checkbox key joins the group first, and the value field key is added below.
        propSet.add(allId);

        FlexPanelAp flexPanelApHasFilter = new FlexPanelAp();
        flexPanelApHasFilter.setKey("flex" + allId);
        flexPanelApHasFilter.getItems().add(fieldAp);

        /* 标值字段 */
        FieldAp fieldAp2 = GenFieldUtil.getFieldAp(property, baseEntityMap, index);
        // Builds the value field through GenFieldUtil, which may also record a base-data entity in
        // baseEntityMap. It then gives the field a 460px width and spacing.
        style = new Style();
        Padding padding = new Padding();
        padding.setTop("14px");
        style.setPadding(padding);
        margin = new Margin();
        margin.setBottom("8px");
        style.setMargin(margin);
        fieldAp2.setStyle(style);
        fieldAp2.setFieldStyle(2);
        fieldAp2.setWidth(new LocaleString("460px"));
        propSet.add(fieldAp2.getKey());
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        // The key repeats the index as a string, so index 3 gives "filterFlexKey33".
        flexPanelAp.setKey(KEY_FILTER_FLEX + index + index);
        flexPanelAp.setHeight(new LocaleString("46px"));
        flexPanelAp.setOverflow("hidden");
        flexPanelAp.getItems().add(fieldAp2);

        /* 组合 */
        FlexPanelAp flexPanelApTop = new FlexPanelAp();
        // The top row holds the header panel, the checkbox panel and the value field itself. Its
        // key filterFlexKey plus the index identifies the row.
        flexPanelApTop.setKey(KEY_FILTER_FLEX + index);
        flexPanelApTop.setAlignItems("center");
        flexPanelApTop.setOverflow("visible");
        flexPanelApTop.getItems().add(flexPanelApLabel);
        flexPanelApTop.getItems().add(flexPanelApHasFilter);
        flexPanelApTop.getItems().add(fieldAp2);
        return flexPanelApTop;
    }

    /**
     * Returns the saved values to show, keyed by generated property names. The map is empty when
     * there is no entry or no "hasfilter" flag. If the flag is true, only "hasfilterN"=true is
     * returned. Otherwise the value string is decoded by property type. Any other property type
     * also gives an empty map.
     */
    private Map<String, Object> getValue(Map<String, Object> value, DynamicProperty property, int index) {
        Map<String, Object> valueMap = Maps.newHashMapWithExpectedSize(2);
        if (value == null || !value.containsKey("hasfilter")) {
            return valueMap;
        }
        boolean hasFilter = (boolean) value.get("hasfilter");
        String valueStr = (String) value.get("value");
        if (hasFilter) {
            valueMap.put("hasfilter" + index, true);
        } else {
            // 根据不同字段类型回显值
            if (property instanceof BasedataProp || property instanceof MulBasedataProp) {
                String entityNum;
                if (property instanceof BasedataProp) {
                    BasedataProp basedataProp = (BasedataProp) property;
                    entityNum = basedataProp.getBaseEntityId();
                } else {
                    MulBasedataProp mulBasedataProp = (MulBasedataProp) property;
                    entityNum = mulBasedataProp.getBaseEntityId();
                }
                // A comma-separated string such as "a,b" is split and resolved in one batch
                // against the field's base-data entity.
                String[] ids = valueStr.split(",");
                // 批量查询基础资料id并添加进map
                List<Object> idList = labelService.getBaseDataIds(ids, entityNum);
                valueMap.put("basedatafield" + index, idList.toArray());
            } else if (property instanceof ComboProp || property instanceof BooleanProp) {
                // Combo and boolean fields keep the raw string under mulcombofield plus the index.
                valueMap.put("mulcombofield" + index, valueStr);
            } else if (property instanceof DateTimeProp) {
                // Expects "start,end". The parsed dates go to daterangefieldN with the startdate
                // and enddate suffixes. A parse error is only logged, so if the end date fails,
                // the start date is already in the map.
                String[] dates = valueStr.split(",");
                try {
                    valueMap.put("daterangefield" + index + "startdate",  HRDateTimeUtils.parseDate(dates[0]));
                    valueMap.put("daterangefield" + index + "enddate", HRDateTimeUtils.parseDate(dates[1]));
                } catch (ParseException parseException) {
                    LOGGER.error("LabelStrategyPlugin_parseException:{}", parseException.getMessage());
                }
            }
        }
        return valueMap;
    }

}
