package kd.hr.hrcs.bussiness.service.perm.check.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Dynamic forms and reports: entities that store nothing (no table) and are not query entities. Their
 * base-data fields carry the entity the permission rules are set on.
 */
public class DynamicFormHelper {

    private DynamicFormHelper() {
    }

    public static boolean isDynamicFormOrReport(String entityNumber) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // A missing or empty alias means the entity has no table of its own. Query entities are
        // never counted, whatever their alias.
        return !(entityType instanceof QueryEntityType) && (entityType.getAlias() == null || entityType.getAlias().isEmpty());
    }

    /** The base entity of the field (the first part of a cascade key) of a dynamic form or report; empty otherwise. */
    public static String getPropTypeFromDynamicForm(String entityNumber, String propKey) {
        if (!isDynamicFormOrReport(entityNumber)) {
            return "";
        }
        // Only the first part of a cascade key is looked up: "org.parent" uses the base entity of
        // "org". Unknown fields give "".
        String baseEntity = getMultiPropEnityNumber(entityNumber).get(propKey.split("\\.")[0]);
        return baseEntity == null ? "" : baseEntity;
    }

    /** Field key to base entity of every base-data field of a dynamic form or report; empty for other entities. */
    public static Map<String, String> getMultiPropEnityNumber(String entityNumber) {
        Map<String, String> result = new HashMap<>();
        if (!isDynamicFormOrReport(entityNumber)) {
            return result;
        }
        for (Map.Entry<String, IDataEntityProperty> field : EntityMetadataCache.getDataEntityType(entityNumber).getAllFields().entrySet()) {
            // Single and multi base-data fields both map to their base entity; other fields are
            // left out.
            if (field.getValue() instanceof BasedataProp) {
                result.put(field.getKey(), ((BasedataProp) field.getValue()).getBaseEntityId());
            } else if (field.getValue() instanceof MulBasedataProp) {
                result.put(field.getKey(), ((MulBasedataProp) field.getValue()).getBaseEntityId());
            }
        }
        return result;
    }
}
