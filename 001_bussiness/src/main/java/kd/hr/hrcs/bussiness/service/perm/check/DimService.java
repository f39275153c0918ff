/*
 * Reads dimension records from the hrcs_dimension entity to answer three lookups: whether each
 * dimension's values compare as long or string, the id for a dimension number, and the entity type
 * number for a dimension id. Each method creates its own HRBaseServiceHelper and runs one query,
 * so no state is shared and the methods can be called in any order.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class DimService {


    /**
     * 获取每个维度属性类型，维度属性类型只有long和string两种
     * @param dimIds
     * @return dimId、维度属性类型 map
     */
    public static Map<Long, String> calCheckPropType(Set<Long> dimIds) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrcs_dimension");
        // Only dimensions found by this query get an entry, so an id in dimIds with no matching
        // record is absent from the returned map and a lookup for it gives null.
        DynamicObject[] dimDynoArr = hrBaseServiceHelper.queryOriginalArray("id,datasource,entitytype",
                new QFilter[]{new QFilter("id", "in", dimIds)});
        Map<Long, String> propTypeMap = Maps.newHashMapWithExpectedSize(dimDynoArr.length);
        for (DynamicObject dimDyno : dimDynoArr) {
            Long dimId = dimDyno.getLong("id");
            String dataSource = dimDyno.getString("datasource");
            // The match ignores case, so "ENUM" also counts. Enum and hrbu sources are typed
            // directly, without reading any entity metadata.
            if (HRStringUtils.equalsIgnoreCase("enum", dataSource)) {
                propTypeMap.put(dimId, "string");
            } else if (HRStringUtils.equalsIgnoreCase("hrbu", dataSource)) {
                propTypeMap.put(dimId, "long");
            } else {
                String entityNumber = dimDyno.getString("entitytype");
                // Any other data source takes its type from the referenced entity's primary key. A
                // long or integer key gives "long" and any other key type gives "string"; for
                // example, an entity with a LongProp key maps the dimension to "long".
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                ISimpleProperty property = mainEntityType.getPrimaryKey();
                if (property instanceof LongProp || property instanceof IntegerProp) {
                    propTypeMap.put(dimId, "long");
                } else {
                    propTypeMap.put(dimId, "string");
                }
            }
        }
        return propTypeMap;
    }

    /**
     * 根据维度标识查询维度id
     * @param dimNumber 维度标识
     * @return 维度id
     */
    public static Long getDimIdByNumber(String dimNumber) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrcs_dimension");
        DynamicObject dimDyno = hrBaseServiceHelper.queryOne("id", new QFilter[]{new QFilter("number", "=", dimNumber)});
        if (dimDyno != null) {
            return dimDyno.getLong("id");
        }
        // Returns 0 rather than null when no dimension has this number, so callers must test for
        // 0.
        return 0L;
    }

    /**
     * 根据维度ID查询维度对应的实体类型
     * @param dimId 维度id
     * @return 维度对应的实体类型标识
     */
    public static String getDimEntityTypeById(Long dimId) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrcs_dimension");
        DynamicObject dimDyno = hrBaseServiceHelper.queryOne("entitytype.number", new QFilter[]{new QFilter("id", "=", dimId)});
        if (dimDyno != null) {
            return dimDyno.getString("entitytype.number");
        }
        // Returns null when no dimension has this id.
        return null;
    }
}
