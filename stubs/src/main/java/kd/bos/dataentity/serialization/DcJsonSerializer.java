// Stand-in for the host platform: reads objects of the given types from their JSON maps; the
// first type is the root's (a filter condition with its rows here).
package kd.bos.dataentity.serialization;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson2.JSON;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DcJsonSerializer {

    private final List<IDataEntityType> types;

    public DcJsonSerializer(List<IDataEntityType> types) {
        this.types = types;
    }

    public Object deserializeFromMap(Map<String, Object> map, Object option) {
        String root = types.get(0).getName();
        if ("FilterCondition".equals(root)) {
            return JSON.parseObject(JSON.toJSONString(map), kd.bos.entity.filter.FilterCondition.class);
        }
        throw new IllegalArgumentException("Cannot read " + root);
    }
}
