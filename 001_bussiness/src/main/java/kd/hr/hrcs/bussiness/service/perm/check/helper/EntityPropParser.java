package kd.hr.hrcs.bussiness.service.perm.check.helper;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Reads field paths of an entity: "field", "entry.field" or a path through base data ("org.parent").
 */
public class EntityPropParser {

    private EntityPropParser() {
    }

    /** The key the data rules of a field are kept under: the field's own key, without the entry it sits in. */
    public static String getDataRuleFieldKey(String entityNumber, String propKey) {
        int dot = propKey.indexOf('.');
        if (dot < 0) {
            return propKey;
        }
        // The rest after the first dot is looked up as a field. The prefix is dropped only when it
        // names the entry that holds that field.
        IDataEntityProperty field = EntityMetadataCache.getDataEntityType(entityNumber).findProperty(propKey.substring(dot + 1));
        boolean inEntry = field != null && field.getParent() instanceof EntryType
                && field.getParent().getName().equals(propKey.substring(0, dot));
        // "entryentity.amount" gives "amount" when amount sits in entryentity; "org.name" stays
        // whole.
        return inEntry ? propKey.substring(dot + 1) : propKey;
    }

    /** The base entity the last field of the path refers to, following base-data fields; null if it is not base data. */
    public static String getPropTargetEntityNumber(String entityNumber, String propFullKey) {
        String current = entityNumber;
        for (String part : propFullKey.split("\\.")) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(current);
            // An entry part does not change the entity, so "entry.org" finds org in the same
            // entity.
            if (entityType.getProperty(part) instanceof EntryProp) {
                continue;
            }
            // Each base-data part moves on to its base entity. A part that is not base data, even
            // midway, ends the walk with null.
            current = baseEntityOf(entityType.findProperty(part));
            if (current == null) {
                return null;
            }
        }
        return current;
    }

    /** The entity an F7 (base-data) property of the entity selects from, or null. */
    public static String getPropF7EntityNumber(String entityNumber, String propKey) {
        // Null or empty keys give null without a metadata look-up.
        if (propKey == null || propKey.isEmpty()) {
            return null;
        }
        return getPropTargetEntityNumber(entityNumber, propKey);
    }

    /** The base entity of a base-data field of the entity (header or entry), or null. */
    public static String getBaseEntityId(String entityNumber, String propKey) {
        return baseEntityOf(EntityMetadataCache.getDataEntityType(entityNumber).findProperty(propKey));
    }

    private static String baseEntityOf(IDataEntityProperty field) {
        if (field instanceof BasedataProp) {
            return ((BasedataProp) field).getBaseEntityId();
        }
        if (field instanceof MulBasedataProp) {
            return ((MulBasedataProp) field).getBaseEntityId();
        }
        return null;
    }
}
