// Stand-in for the host platform: reads design-time metadata. Metadata ids are those of
// t_meta_entitydesign (fid by fnumber), or a form's number (bos_entityobject rows, whose ids are
// their numbers); an entity's run-time metadata is made from its entity type.
package kd.bos.metadata.dao;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.hr.hbp.common.util.HRDBUtil;

public class MetadataDao {

    private MetadataDao() {
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return first("select fid from t_meta_entitydesign where fnumber = ?", number);
    }

    /** The number of a design row's id, else of a form or entity (bos_entityobject, ids are numbers). */
    public static String getNumberById(String id) {
        String number = first("select fnumber from t_meta_entitydesign where fid = ?", id);
        kd.bos.dataentity.entity.DynamicObject form = number != null ? null : kd.bos.host.Store.load("bos_entityobject", id);
        return form == null ? number : form.getString("number");
    }

    private static String first(String sql, String value) {
        return HRDBUtil.query(DBRoute.meta, sql, new Object[] {value}, rs -> rs.next() ? rs.getString(1) : null);
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        String number = getNumberById(id);
        if (number == null) {
            throw new IllegalArgumentException("No metadata " + id);
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(number);
        EntityMetadata metadata = new EntityMetadata(number);
        List<IDataEntityProperty> properties = type.getProperties();
        for (IDataEntityProperty property : properties) {
            if (!(property instanceof EntryProp) && !(property instanceof PKFieldProp)) {
                Field field = new Field();
                field.setId(number + "." + property.getName());
                field.setKey(property.getName());
                field.setName(property.getDisplayName());
                metadata.getItems().add(field);
            }
        }
        return metadata;
    }

    /** The design of an entity; a query entity's design (fdata, JSON) is its root QueryEntity. */
    public static kd.bos.metadata.AbstractMetadata readMeta(String id, MetaCategory category) {
        String data = first("select fdata from t_meta_entitydesign where fid = ?", id);
        if (data == null) {
            return (EntityMetadata) readRuntimeMeta(id, category);
        }
        kd.bos.metadata.entity.QueryEntity queryEntity = com.alibaba.fastjson2.JSON.parseObject(data, kd.bos.metadata.entity.QueryEntity.class);
        EntityMetadata metadata = new EntityMetadata(queryEntity.getKey());
        metadata.setRootEntity(queryEntity);
        metadata.setIsv(first("select fisv from t_meta_entitydesign where fid = ?", id));
        metadata.setParentId(first("select fparentid from t_meta_entitydesign where fid = ?", id));
        return metadata;
    }

    /** Keeps a query entity's design (JSON of its root QueryEntity) under the id, a new row for a new id. */
    public static void saveQueryEntityDesign(String id, String number, String data) {
        if (first("select fid from t_meta_entitydesign where fid = ?", id) == null) {
            HRDBUtil.execute(DBRoute.meta, "insert into t_meta_entitydesign (fid, fnumber, fmodeltype, fdata) values (?, ?, 'QueryListModel', ?)", id, number, data);
        } else {
            HRDBUtil.execute(DBRoute.meta, "update t_meta_entitydesign set fnumber = ?, fdata = ? where fid = ?", number, data, id);
        }
    }

    /** The master of a design (bos_formmeta masterid), the id itself when it has none. */
    public static String getMasterId(String id) {
        kd.bos.dataentity.entity.DynamicObject form = id == null || id.isEmpty() ? null : kd.bos.host.Store.load("bos_formmeta", id);
        String masterId = form == null ? null : form.getString("masterid");
        return masterId == null || masterId.isEmpty() ? id : masterId;
    }
}
