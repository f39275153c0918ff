/*
 * Saves a batch of label-object field rows in one transaction. Rows with id 0 are inserted with
 * the current user as creator and a default field type. Rows that already have an id are reloaded
 * from the database, take only the submitted fieldname and selectedfield, and get the current user
 * and time as modifier. The result tells whether both the inserts and the updates went through.
 */
package kd.hr.hrcs.bussiness.service.label;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.constants.label.LabelConstants;

/**
 * 标签对象字段辅助包
 *
 */
public class ObjectFieldServiceHelper {

    private static final Log logger = LogFactory.getLog(ObjectFieldServiceHelper.class);

    /**
     * 批量保存 标签对象字段
     *
     * @param objs DynamicObject
     * @return 是否保存成功
     */

    public static boolean saveBatchFields(List<DynamicObject> objs) {
        // A null or empty list returns false without touching the database.
        if (CollectionUtils.isEmpty(objs)) {
            return false;
        }
        // An id of 0 marks a row not yet stored, so for ids 0, 0 and 15, two rows are inserted and
        // row 15 is updated.
        List<DynamicObject> newObjects = objs.stream().filter(obj -> obj.getLong("id") == 0).collect(Collectors.toList());
        // This is the caller's own list, not a copy, so removeAll leaves the caller's list holding
        // only the rows to update.
        List<DynamicObject> updateObjects = objs;
        updateObjects.removeAll(newObjects);
        Long userId = RequestContext.get().getCurrUserId();
        newObjects.forEach(obj -> {
            obj.set("creator", userId);
            obj.set("fieldtypeid", LabelConstants.VAL_DEFAULT_NODE_ID);
        });
        HRBaseServiceHelper fieldServiceHelper = new HRBaseServiceHelper("hrcs_lblobjectfield");
        DynamicObject[] updateFields = null;
        if (CollectionUtils.isNotEmpty(updateObjects)) {
            // Ids must be unique here, because Collectors.toMap throws IllegalStateException on a
            // duplicate key.
            Map<Long, DynamicObject> updateObjectMap = updateObjects.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
            QFilter qFilter = new QFilter("id", "in", updateObjectMap.keySet());
            // The stored rows are updated instead of the submitted ones, so any submitted value
            // other than fieldname and selectedfield is dropped, and an id not found in the
            // database is skipped.
            updateFields = fieldServiceHelper.query("id,fieldname,modifier,modifytime,selectedfield", new QFilter[]{qFilter});
            if (updateFields != null && updateFields.length > 0) {
                for (DynamicObject obj : updateFields) {
                    DynamicObject oldDy = updateObjectMap.get(obj.getLong("id"));
                    obj.set("fieldname", oldDy.getString("fieldname"));
                    obj.set("selectedfield", oldDy.getBoolean("selectedfield"));
                    obj.set("modifier", userId);
                    obj.set("modifytime", new Date());
                }
            }
        }

        // Inserts and updates share one transaction, so an exception in either rolls back both and
        // the method returns false.
        try (TXHandle txHandle = TX.required()) {
            try {
                if (CollectionUtils.isNotEmpty(newObjects)) {
                    int newSize = newObjects.size();
                    DynamicObject[] newObjectArray = new DynamicObject[newSize];
                    newObjects.toArray(newObjectArray);
                    fieldServiceHelper.save(newObjectArray);
                }
                if (updateFields != null && updateFields.length > 0) {
                    fieldServiceHelper.updateDatas(updateFields);
                }
            } catch (Exception ex) {

                txHandle.markRollback();
                if (logger.isErrorEnabled()) {
                    logger.error("save or update label object fields  failed :", ex);
                }
                return false;
            }
        }
        return true;
    }



}
