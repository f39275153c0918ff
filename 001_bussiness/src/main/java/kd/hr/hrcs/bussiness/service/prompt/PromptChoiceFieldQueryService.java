/*
 * Builds the list of selectable fields for a prompt field picker from an entity's filter columns.
 * It overrides listResult of the parent choice-field query service. Each filter column that
 * belongs to the entity itself becomes a map with field_id, field_name and field_entityNum.
 * Columns of other entities, and dotted fields that resolve to a property on an entry, are
 * dropped.
 */
package kd.hr.hrcs.bussiness.service.prompt;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.ChoiceFieldPageCustomQueryService;

public class PromptChoiceFieldQueryService extends ChoiceFieldPageCustomQueryService {

    @Override
    protected List<Map<String, String>> listResult(IDataEntityType entityType, List<String> selectedFields, Map<String, Object> formViewCustomParam, DataEntityPropertyCollection propertyCollection) {
        // The property count is only a size hint; the list holds one map per kept filter column.
        List<Map<String, String>> resultList = Lists.newArrayListWithExpectedSize(propertyCollection.size());
        // 获取选择字段的单据列表的列集合
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        List<Map<String, Object>> filterColumns = entityTypeUtil.createFilterColumns(entityType, false, false);
        filterColumns.forEach(column -> {
            String fieldName = String.valueOf(column.get("fieldName"));
            String fieldCaption = String.valueOf(column.get("fieldCaption"));
            String entityId = String.valueOf(column.get("entityId"));
            String entryEntity = String.valueOf(column.get("entryEntity"));
            // Keeps only columns whose entryEntity equals the entity's own name; returning from
            // the lambda skips the column.
            if (!HRStringUtils.equals(entityType.getName(), entryEntity)) {
                return;
            }
            boolean isEntry = false;
            if (fieldName.contains(".")) {
                MainEntityType mainEntityType = Objects.isNull(entityId) ? (MainEntityType) entityType : EntityMetadataCache.getDataEntityType(entityId);
                // Only the last dotted segment is looked up, so for "org.name" the property
                // searched is "name".
                IDataEntityProperty property = mainEntityType.findProperty(fieldName.split("\\.")[fieldName.split("\\.").length - 1]);
                if (property != null) {
                    // A dotted field whose property sits on an entry is excluded; when the
                    // property is not found, the column is kept.
                    isEntry = property.getParent() instanceof EntryType;
                }
            }
            if (!isEntry) {
                Map<String, String> propertieMap = Maps.newHashMapWithExpectedSize(3);
                propertieMap.put("field_id", fieldName);
                propertieMap.put("field_name", fieldCaption);
                propertieMap.put("field_entityNum", fieldName);
                resultList.add(propertieMap);
            }
        });
        return resultList;
    }
}
