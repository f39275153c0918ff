// Stand-in for the host platform: rows to and from a JSON text (references as ids).
package kd.bos.servicehelper.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.host.Rows;

public class DynamicObjectSerializeUtil {

    private DynamicObjectSerializeUtil() {
    }

    public static String serialize(Object[] rows, DynamicObjectType type) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object row : rows) {
            list.add(toMap((DynamicObject) row));
        }
        return JSON.toJSONString(list);
    }

    private static Map<String, Object> toMap(DynamicObject row) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
            Object value = row.getRaw(property.getName());
            if (property instanceof MulBasedataProp) {
                value = Rows.refIds((DynamicObjectCollection) value);
            } else if (property instanceof DynamicCollectionProperty) {
                List<Map<String, Object>> items = new ArrayList<>();
                ((DynamicObjectCollection) value).forEach(item -> items.add(toMap(item)));
                value = items;
            } else if (property instanceof DynamicComplexProperty && value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            map.put(property.getName(), value);
        }
        return map;
    }

    public static Object[] deserialize(String text, DynamicObjectType type) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object item : JSON.parseArray(text)) {
            rows.add(Rows.fromJson(type, (JSONObject) item));
        }
        return rows.toArray(new DynamicObject[0]);
    }
}
