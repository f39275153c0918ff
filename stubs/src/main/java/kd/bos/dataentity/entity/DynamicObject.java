// Stand-in for the host platform: a data entity whose properties come from its type. A
// reference to a base-data row may be held as its id; it is loaded when first read.
// Dotted names ("org.number") read through references; "org_id" reads a reference's id.
// A multi-language field never set reads as an empty multi-language value, never null.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty property : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) property;
            if (p instanceof DynamicCollectionProperty) {
                values.put(p.getName(), p instanceof kd.bos.entity.property.MulBasedataProp
                        ? new MulBasedataDynamicObjectCollection(((DynamicCollectionProperty) p).getItemType(), this)
                        : new DynamicObjectCollection(((DynamicCollectionProperty) p).getItemType(), this));
            } else {
                values.put(p.getName(), p.getDefaultValue());
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public DataEntityState getDataEntityState() {
        return new DataEntityState(this);
    }

    public Object getPkValue() {
        IDataEntityProperty pk = type.getPrimaryKey();
        return pk == null ? null : values.get(pk.getName());
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(IDataEntityProperty property) {
        String name = property.getName();
        Object value = values.get(name);
        if (value == null && property instanceof kd.bos.entity.property.MuliLangTextProp) {
            value = new OrmLocaleValue(new HashMap<>());
            values.put(name, value);
        }
        if (value != null && property instanceof DynamicComplexProperty && !(value instanceof DynamicObject)) {
            DynamicObject ref = ((DynamicComplexProperty) property).resolve(value);
            if (ref != null) {
                values.put(name, ref);
            }
            return ref;
        }
        return value;
    }

    /** The stored value without loading a referenced row: its id, or the row when loaded. */
    public Object getRaw(String name) {
        return values.get(name);
    }

    public Object get(String name) {
        DynamicProperty refId = refOfIdName(name);
        if (refId != null) {
            Object raw = values.get(refId.getName());
            return raw instanceof DynamicObject ? ((DynamicObject) raw).getPkValue() : raw;
        }
        DynamicProperty property = type.getProperty(name);
        if (property != null) {
            return get(property);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            DynamicProperty head = property(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicComplexProperty) {
                Object raw = values.get(head.getName());
                if (raw != null && !(raw instanceof DynamicObject) && "id".equals(rest)) {
                    return raw;
                }
                DynamicObject ref = (DynamicObject) get(head);
                return ref == null ? null : ref.get(rest);
            }
        }
        throw new IllegalArgumentException("Property " + name + " does not exist in " + type.getName());
    }

    public void set(IDataEntityProperty property, Object value) {
        values.put(property.getName(), ((DynamicProperty) property).convert(value));
    }

    public void set(String name, Object value) {
        DynamicProperty property = refOfIdName(name);
        if (property == null) {
            property = type.getProperty(name);
        }
        if (property != null) {
            set(property, value);
            return;
        }
        throw new IllegalArgumentException("Property " + name + " does not exist in " + type.getName());
    }

    private DynamicProperty property(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            throw new IllegalArgumentException("Property " + name + " does not exist in " + type.getName());
        }
        return property;
    }

    private DynamicProperty refOfIdName(String name) {
        if (name.endsWith("_id")) {
            DynamicProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicComplexProperty) {
                return ref;
            }
        }
        return null;
    }

    /** The value as text; a date as "yyyy-MM-dd HH:mm:ss". */
    public String getString(String name) {
        Object value = get(name);
        // a reference reads as the id of the row it refers to, as the host's query rows carry it
        value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        return value == null ? null : value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value) : value.toString();
    }

    public long getLong(String name) {
        DynamicProperty complex = type.getProperty(name);
        Object value = complex instanceof DynamicComplexProperty ? values.get(name) : get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value)) {
            return 0L;
        }
        if (value instanceof DynamicObject) {
            return getLong(name + ".id"); // a reference set by its id reads back as that id
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return 0;
        }
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        return value == null || value instanceof ILocaleString ? (ILocaleString) value : new LocaleString(value.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return (DynamicObjectCollection) get(property);
    }
}
