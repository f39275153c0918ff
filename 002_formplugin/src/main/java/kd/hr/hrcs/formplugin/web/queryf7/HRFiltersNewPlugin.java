/*
 * Opens a filter editor for a query entity and fills its filter grid with columns and a saved
 * condition. In beforeBindData it rebuilds the condition from the "value" custom parameter and
 * resolves the query entity from the source control serialized in the "context" parameter. It then
 * builds filter columns by merging the entity's own filter columns with its select fields, adding
 * name and number sub-columns for basedata references. afterBindData then strips the GetValue
 * wrapper from field-compare values and hands the condition to the grid. The resolved entity id is
 * cached in the page cache, so the second column build skips deserializing the control again.
 */
package kd.hr.hrcs.formplugin.web.queryf7;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.dao.FormTemplateFactory;
import kd.bos.designer.dao.IFormTemplate;
import kd.bos.designer.property.FiltersNewPlugin;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterMetadata;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.list.JoinProperty;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.FilterGrid;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.IBasedataField;

/**
 * @Description: 继承FiltersNewPlugin，重写了其中初始化过滤条件、获取过滤字段等部分方法
 **/
public class HRFiltersNewPlugin extends FiltersNewPlugin {
    /**
     * Custom parameter holding a list of lists: element 0 describes the entity metadata for field
     * columns, element 1 holds the serialized source control.
     */
    private static final String CONTEXT = "context";
    private static final String FILTER_GRIDAP = "filtergridap";
    private static final String FOR_LIST = "forlist";
    /**
     * Page cache key for the master id of the basedata entity, written once by getBaseEntityType2
     * and reused on later calls.
     */
    private static final String ENTITY_ID = "entityId";
    /**
     * Filled only when the "value" parameter is a map; stays null otherwise and every later step
     * then skips condition handling.
     */
    private FilterCondition condition;

    /**
     * 初始化相关参数
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {

        // Must run before the rest because the forlist value below and afterBindData both read the
        // parsed condition.
        initFilterCondition2();

        // set filterColumns
        FilterGrid filterGrid = this.getControl(FILTER_GRIDAP);
        // Null when context element 1 is null or empty or yields a blank entity id, which aborts
        // page setup with the exception below.
        QueryEntityType entityType = getBaseEntityType2();
        if (entityType == null) {
            throw new KDException(BosErrorCode.metaNotFound,
                ResManager.loadKDString("实体对象为空,页面初始化失败", "FiltersNewPlugin_0", "bos-designer-plugin"));
        }
        filterGrid.setEntityNumber(entityType.getName());
        filterGrid.setFilterColumns(getFilterColumns2(entityType));

        // set fieldColumns
        EntityMetadata entityMetadata = getEntityMetadata2();
        EntityMetadataUtil entityMetadataUtil = new EntityMetadataUtil();
        // Field columns come from context element 0, separately from the filter columns built for
        // the query entity above.
        List<Map<String, Object>> fieldColumns = entityMetadataUtil.getFilterColumns(entityMetadata);
        filterGrid.setFieldColumns(fieldColumns);
        // The forlist flag is only written when a condition was passed in.
        if (condition != null) {
            this.getModel().setValue(FOR_LIST, condition.isForList());
        }
    }

    /**
     * 初始化filterGrid的值
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {

        // Runs after beforeBindData, so the condition is already parsed and the entity id is
        // cached.
        setFilterCondition2();
    }

    /**
     * For each saved row it finds the filter column with the same field name, then the compare
     * type with the same id; when that type compares against another field, the first value is
     * unwrapped, e.g. "GetValue(org.name)" becomes "org.name". Because replace drops every ")"
     * character, not just the wrapper's, any other closing parenthesis in the value also
     * disappears.
     */
    private void setFilterCondition2() {
        if (condition == null) {
            return;
        }

        FilterGrid filterGrid = this.getControl(FILTER_GRIDAP);

        // Rebuilds the same column list as beforeBindData so compare types can be looked up here.
        List<Map<String, Object>> filterColumns = getFilterColumns2();
        List<SimpleFilterRow> simpleFilterRows = this.condition.getFilterRow();
        for (SimpleFilterRow simpleFilterRow : simpleFilterRows) {
            for (Map<String, Object> map : filterColumns) {
                String fieldName = (String)map.get("fieldName");
                String compareType = simpleFilterRow.getCompareType();
                if (fieldName.equals(simpleFilterRow.getFieldName())) {
                    List<CompareTypeDto> compareTypeDtos = (List<CompareTypeDto>)map.get("compareTypes");
                    for (CompareTypeDto compareTypeDto : compareTypeDtos) {
                        if (compareType.equals(compareTypeDto.getId())) {
                            if (compareTypeDto.isFieldCompare()) {
                                FilterValue filterValue = simpleFilterRow.getValue().get(0);
                                filterValue.setValue(
                                    filterValue.getValue().toString().replace("GetValue(", "").replace(")", ""));
                                break;
                            }
                        }
                    }
                    // Only the first column with a matching field name is examined per row.
                    break;
                }
            }
        }
        // The grid receives the condition object whose field-compare values were just rewritten in
        // place.
        filterGrid.SetValue(this.condition);

    }

    private EntityMetadata getEntityMetadata2() {
        List<List<Map<String, Object>>> formContext =
            (List<List<Map<String, Object>>>)this.getView().getFormShowParameter().getCustomParams().get(CONTEXT);
        // Reads context element 0; a missing context parameter would fail here before any entity
        // check.
        List<Map<String, Object>> context = formContext.get(0);
        return EntityMetadataUtil.getEntityMetadata(context);
    }

    private QueryEntityType getBaseEntityType2() {
        // On the first call the id is derived from the serialized control; later calls in the same
        // page read it back from the cache.
        String entityId = getPageCache().get(ENTITY_ID);
        if (entityId == null) {
            List<List<Map<String, Object>>> contextList =
                (List<List<Map<String, Object>>>)this.getView().getFormShowParameter().getCustomParams().get(CONTEXT);
            // Element 1 holds the serialized source control; its first map is what
            // getSourceControl2 deserializes.
            List<Map<String, Object>> item = contextList.get(1);
            if (item == null || item.isEmpty()) {
                return null;
            }
            entityId = getEntityId2(item);

            if (StringUtils.isBlank(entityId)) {
                return null;
            }
            getPageCache().put(ENTITY_ID, entityId);
        }

        // The entity found by this id is assumed to be a query entity type; any other type fails
        // the cast.
        return (QueryEntityType)EntityMetadataCache.getDataEntityTypeById(entityId);
    }

    private void initFilterCondition2() {
        Object valJson = null;
        Object value = this.getView().getFormShowParameter().getCustomParams().get("value");
        // Null and empty strings are treated as no value.
        if (value != null && !StringUtils.isEmpty(value.toString())) {
            valJson = value;
        }

        // A non-empty value that is not a map, such as a JSON string, is ignored and leaves the
        // condition null.
        if (valJson instanceof Map) {
            Map<String, Object> filterConditionMap = (Map<String, Object>)valJson;
            List<IDataEntityType> dts = Lists.newArrayListWithExpectedSize(16);
            // Both the condition and its row type are registered so the serializer can rebuild the
            // nested SimpleFilterRow list.
            dts.add(OrmUtils.getDataEntityType(FilterCondition.class));
            dts.add(OrmUtils.getDataEntityType(SimpleFilterRow.class));
            DcJsonSerializer ser = new DcJsonSerializer(dts);
            this.condition = (FilterCondition)ser.deserializeFromMap(filterConditionMap, null);
        }
    }

    private String getEntityId2(List<Map<String, Object>> item) {
        String entityId = "";
        Object ctrl = getSourceControl2(item);
        // Only a basedata field carries a base entity id; for any other control the id stays as
        // initialised above.
        if (ctrl instanceof IBasedataField) {
            entityId = ((IBasedataField)ctrl).getBaseEntityId();
        }

        // The master id of the base entity is what gets cached and used for the metadata lookup.
        return MetadataDao.getMasterId(entityId);
    }

    private List<Map<String, Object>> getFilterColumns2() {
        QueryEntityType entityType = this.getBaseEntityType2();
        if (null == entityType) {
            return Lists.newArrayListWithExpectedSize(16);
        }

        return this.getFilterColumns2(entityType);
    }

    /**
     * 获取实体过滤字段：
     * 先加入filterColumns中同时存在于selectFields的字段，
     * 再补充其余selectFields字段以及基础资料的名称、编码子字段。
     *
     * @param entityType
     * @return
     */
    private List<Map<String, Object>> getFilterColumns2(QueryEntityType entityType) {
        // Keeps callers safe when the entity could not be resolved; they get an empty, mutable
        // list.
        if (null == entityType) {
            return Lists.newArrayListWithExpectedSize(16);
        }

        // 获取过滤字段
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        List<Map<String, Object>> filterColumns = entityTypeUtil.createFilterColumns(entityType, true);

        List<QuerySelectField> selectFields = entityType.getSelectFields();
        // Select fields are keyed by alias; Collectors.toMap throws IllegalStateException if two
        // select fields share an alias.
        Map<String, QuerySelectField> fieldMap =
            selectFields.stream().collect(Collectors.toMap(QuerySelectField::getAlias, Function.identity()));

        List<String> filterFieldNames =
            filterColumns.stream().map(map -> (String)map.get("fieldName")).collect(Collectors.toList());
        
        // 剩余选中字段
        List<String> shaodeList = Lists.newArrayListWithExpectedSize(100);
        for (String key : fieldMap.keySet()) {
            if (!filterFieldNames.contains(key)) {
                shaodeList.add(key);
            }
        }
        // Field names already emitted, used to stop duplicate columns across both passes and the
        // helper methods.
        List<String> addList = Lists.newArrayListWithExpectedSize(10);
        List<CompareTypeDto> compareTypes = getBasedataCompareTypes();
        List<Map<String, Object>> columns = Lists.newArrayListWithExpectedSize(selectFields.size());
        for (Map<String, Object> column : filterColumns) {
            String fieldName = (String)column.get("fieldName");
            QuerySelectField querySelectField = fieldMap.get(fieldName);
            // Filter columns whose field is not among the select fields are dropped from the
            // result.
            if (querySelectField != null) {
                column.put("fieldCaption", querySelectField.getDisplayName());
                // A two-part name whose first part is a join property is redirected to the join's
                // foreign-key basedata field, e.g. "dept.name" on a join keyed by basedata
                // "deptid" becomes "deptid.name" if that basedata has a "name" property.
                if (fieldName.contains(".")) {
                    String[] names = fieldName.split("\\.");
                    if (names.length == 2) {
                        // 关联属性改为其外键基础资料属性下的字段名
                        DynamicProperty property = entityType.getProperty(names[0]);
                        if (property instanceof JoinProperty) {
                            String propName = ((JoinProperty)property).getFKProperty().getName();
                            if (entityType.getProperty(propName) != null
                                && entityType.getProperty(propName) instanceof BasedataProp) {
                                BasedataProp basedataProp = (BasedataProp)entityType.getProperty(propName);
                                BasedataEntityType basedataEntityType =
                                    (BasedataEntityType)basedataProp.getComplexType();
                                if (basedataEntityType.getProperty(names[1]) != null) {
                                    column.put("fieldName", propName + "." + names[1]);
                                }
                            }
                        }
                    }
                    else if (names.length > 2) {
                        boolean flag =
                            addColumn(entityType, names, fieldMap, fieldName, compareTypes, columns, addList);
                        if (flag) {
                            continue;
                        }
                    }
                }
                // Read after the possible rewrite, so duplicates are judged on the redirected
                // name.
                String key = (String)column.get("fieldName");
                if (!addList.contains(key)) {
                    addList.add((String)column.get("fieldName"));
                    columns.add(column);
                }
            }
        }

        if (!shaodeList.isEmpty()) {
            for (String fieldName : shaodeList) {
                // A leftover alias is skipped when it, or its ".name" or ".number" sub-field, was
                // already emitted in the first pass.
                if (!addList.contains(fieldName) && !addList.contains(fieldName + ".name")
                    && !addList.contains(fieldName + ".number")) {
                    if (fieldName.contains(".")) {
                        String[] names = fieldName.split("\\.");
                        if (names.length > 2) {
                            addColumn(entityType, names, fieldMap, fieldName, compareTypes, columns, addList);
                        }
                    }
                    else {
                        // A single-part leftover that is basedata with a reference type is not
                        // added itself; only its name and number sub-columns are.
                        DynamicProperty dynamicProperty = entityType.getProperty(fieldName);
                        if (dynamicProperty instanceof BasedataProp) {
                            IDataEntityType iDataEntityType = ((BasedataProp)dynamicProperty).getComplexType();
                            if (iDataEntityType instanceof RefEntityType) {
                                String entityId = ((BasedataProp)dynamicProperty).getBaseEntityId();
                                String name = ((RefEntityType)iDataEntityType).getNameProperty();
                                String number = ((RefEntityType)iDataEntityType).getNumberProperty();
                                addNameAndNumber(entityType, entityId, name, number, fieldMap, fieldName, compareTypes,
                                    columns, addList);
                            }
                        }
                    }
                }
            }
        }

        return columns;
    }

    /**
     * Builds keys from the field and the basedata's name and number properties, e.g. "org" with
     * "name" and "number" gives "org.name" and "org.number"; each is added only when the property
     * name is non-empty and the key is new. The caption comes from the field's select entry, so
     * fieldName must be a key of fieldMap.
     */
    private void addNameAndNumber(QueryEntityType entityType, String entityId, String name, String number,
        Map<String, QuerySelectField> fieldMap, String fieldName, List<CompareTypeDto> compareTypes,
        List<Map<String, Object>> columns, List<String> addList) {
        String nameKey = fieldName + "." + name;
        if (StringUtils.isNotEmpty(name) && !addList.contains(nameKey)) {
            String fieldCaption = getNameCaption(fieldMap.get(fieldName).getDisplayName());
            columns.add(getBasedataColumn(entityType.getName(), nameKey, fieldCaption, compareTypes, entityId));
            addList.add(nameKey);
        }

        String numberKey = fieldName + "." + number;
        if (StringUtils.isNotEmpty(number) && !addList.contains(numberKey)) {
            String fieldCaption = getNumberCaption(fieldMap.get(fieldName).getDisplayName());
            columns.add(getBasedataColumn(entityType.getName(), numberKey, fieldCaption, compareTypes, entityId));
            addList.add(numberKey);
        }
    }

    /**
     * 处理三级基础资料引用字段，为其名称、编码添加过滤列，返回是否新增了列。
     * @param entityType
     * @param names
     * @param fieldMap
     * @param fieldName
     * @param compareTypes
     * @param columns
     * @param addList
     * @return
     */
    private boolean addColumn(QueryEntityType entityType, String[] names, Map<String, QuerySelectField> fieldMap,
        String fieldName, List<CompareTypeDto> compareTypes, List<Map<String, Object>> columns, List<String> addList) {
        // Snapshot of the list size, so the return value tells whether this call added any column.
        int length = addList.size();
        DynamicProperty baseProperty = entityType.getProperty(names[0]);
        if (baseProperty instanceof BasedataProp) {
            // Walks three basedata levels using names[0], names[1] and names[2]; if any level is
            // not basedata, nothing is added and the method returns false.
            Object level2Property = ((BasedataProp)baseProperty).getComplexType().getProperties().get(names[1]);
            if (level2Property instanceof BasedataProp) {
                Object level3Property = ((BasedataProp)level2Property).getComplexType().getProperties().get(names[2]);
                if (level3Property instanceof BasedataProp) {
                    IDataEntityType iDataEntityType = ((BasedataProp)level3Property).getComplexType();
                    if (iDataEntityType instanceof RefEntityType) {
                        String entityId = ((BasedataProp)level3Property).getBaseEntityId();
                        String name = ((RefEntityType)iDataEntityType).getNameProperty();
                        String number = ((RefEntityType)iDataEntityType).getNumberProperty();
                        // For "a.b.c" the third-level reference gets name and number sub-columns;
                        // for four or more parts only names[3] is checked, and a match with the
                        // name or number property adds the whole field name as one column.
                        if (names.length == 3) {
                            addNameAndNumber(entityType, entityId, name, number, fieldMap, fieldName, compareTypes,
                                columns, addList);
                        }
                        else if (names[3].equals(name) || names[3].equals(number)) {
                            if (!addList.contains(fieldName)) {
                                Map<String, Object> nameColumn = getBasedataColumn(entityType.getName(), fieldName,
                                    fieldMap.get(fieldName).getDisplayName(), compareTypes, entityId);
                                columns.add(nameColumn);
                                addList.add(fieldName);
                            }
                        }
                    }
                }
            }
        }
        return addList.size() > length;
    }

    private String getNameCaption(String fieldCaption) {
        // The caption pattern is localized and the field caption is inserted for %s, e.g. "Org"
        // gives "Org" followed by the name suffix.
        return String.format(ResManager.loadKDString("%s.名称", "HRFiltersNewPlugin_1", "hrmp-hrcs-formplugin"), fieldCaption);
    }

    private String getNumberCaption(String fieldCaption) {
        return String.format(ResManager.loadKDString("%s.编码", "HRFiltersNewPlugin_2", "hrmp-hrcs-formplugin"), fieldCaption);
    }

    /**
     * Describes one basedata filter column keyed on the given entity name and field path; the
     * compare types list is the same instance for every column built in one getFilterColumns2
     * call.
     */
    private Map<String, Object> getBasedataColumn(String entryEntity, String fieldName, String fieldCaption,
        List<CompareTypeDto> compareTypes, String entityId) {
        Map<String, Object> numberColumn = Maps.newHashMapWithExpectedSize(8);
        numberColumn.put("entryEntity", entryEntity);
        numberColumn.put("fieldName", fieldName);
        // Same group string used in getBasedataCompareTypes, so the column's group and its compare
        // type list agree.
        numberColumn.put("compareGroupID", "0,1,2,3,4");
        numberColumn.put("fieldCaption", fieldCaption);
        numberColumn.put("compareTypes", compareTypes);
        numberColumn.put("entityId", entityId);
        numberColumn.put("type", "basedata");
        numberColumn.put("fieldType", -9);
        return numberColumn;
    }

    private List<CompareTypeDto> getBasedataCompareTypes() {
        List<CompareType> myCompareTypes = Lists.newArrayListWithExpectedSize(18);
        // Loads the compare types of groups "0,1,2,3,4" from filter metadata, then filters them
        // through setCompareTypes with the flags shown before converting to DTOs for the grid.
        myCompareTypes.addAll(FilterMetadata.get().getCompareTypes("0,1,2,3,4"));
        myCompareTypes = EntityTypeUtil.setCompareTypes(myCompareTypes, true, true, false);
        return FilterUtil.getCompareTypeDtos(myCompareTypes);
    }

    /**
     * 获取控件
     *
     * @param item 控件数据
     * @return object 控件
     */
    private Object getSourceControl2(List<Map<String, Object>> item) {
        // The model type from the show parameters chooses the template that can turn the control
        // map back into a control object.
        String modelType = (String)this.getView().getFormShowParameter().getCustomParams().get("modelType");
        IFormTemplate template = FormTemplateFactory.createTemplate(modelType);
        // Only the first map of the context item is deserialized; an empty item is rejected
        // earlier in getBaseEntityType2.
        return template.deserializeFromMap(item.get(0), null);
    }

}
