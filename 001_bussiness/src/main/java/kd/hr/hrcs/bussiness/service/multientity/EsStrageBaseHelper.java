/*
 * Static helpers for building a data set's ES storage. One picks a single entity's fields out of a
 * set of dotted paths, one maps a field's property type to an ES data type, and one reads a data
 * set's design metadata as its QueryEntity.
 */
package kd.hr.hrcs.bussiness.service.multientity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.QueryEntity;
import kd.hr.hbp.business.service.query.es.EsDataType;

/**
 * ES存储公共方法
 */
public class EsStrageBaseHelper {

    /**
     * Only static members exist, so instances are blocked.
     */
    private EsStrageBaseHelper() {
    }

    /**
     * 过滤出某实体的字段：取以“实体名.”开头的字段，去掉前缀后按字母顺序返回
     */
    public static List<String> filterPropertys(Set<String> propertys, String entityName) {
        String prefix = entityName + ".";
        // For {"emp.name","emp.id","org.name",null} and entityName "emp" the result is
        // ["id","name"]. Nulls and duplicates are dropped, and a deeper path such as
        // "emp.org.name" keeps "org.name".
        return propertys.stream().filter(property -> property != null && property.startsWith(prefix))
                .map(property -> property.substring(prefix.length())).distinct().sorted().collect(Collectors.toList());
    }

    /**
     * 字段类型转ES类型：主键及基础资料id为长整型，多语言文本分词，其他文本为关键字
     */
    public static EsDataType convertPropertyType(IDataEntityProperty property, String propertyName) {
        // Base data fields and id paths become LONG before the Java type is examined. propertyName
        // must not be null.
        if (property instanceof BasedataProp || "id".equals(propertyName) || propertyName.endsWith(".id")) {
            return EsDataType.LONG;
        }
        Class<?> type = property.getPropertyType();
        if (ILocaleString.class.isAssignableFrom(type)) {
            return EsDataType.TEXT;
        }
        if (type == Long.class || type == long.class) {
            return EsDataType.LONG;
        }
        if (type == Integer.class || type == int.class) {
            return EsDataType.INTEGER;
        }
        if (type == BigDecimal.class || type == Double.class || type == double.class) {
            return EsDataType.DOUBLE;
        }
        if (Date.class.isAssignableFrom(type)) {
            return EsDataType.DATE;
        }
        if (type == Boolean.class || type == boolean.class) {
            return EsDataType.BOOLEAN;
        }
        // Every type not matched above, String and Float included, becomes KEYWORD.
        return EsDataType.KEYWORD;
    }

    /**
     * 数据集的设计元数据
     */
    public static QueryEntity getQueryEntity(String number) {
        // Both casts assume that the number names an entity whose root entity is a QueryEntity;
        // otherwise a ClassCastException follows.
        String id = MetadataDao.getIdByNumber(number, MetaCategory.Entity);
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(id, MetaCategory.Entity);
        return (QueryEntity) entityMetadata.getRootEntity();
    }
}
