/*
 * Validates saving, editing and deleting the default event group record of an application
 * (hrcs_appdefaultevent). Both checkHasData variants follow the same path. They load the
 * application's entities from bos_entityobject and drop those already assigned in
 * hrcs_entityevent. They then find the group's business event table through hrcs_evententityreg
 * and look in that table for rows whose sourceentity is one of the remaining entities. checkModify
 * takes the group from the stored default-event row of the application, and checkDelete takes it
 * from the event entity the caller passes. Callers share one lazily created instance from
 * getInstance.
 */
package kd.hr.hrcs.bussiness.domain.service.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.bussiness.domain.repository.hismodel.EventEntityRepository;
import kd.hr.hrcs.bussiness.service.hismodel.model.constant.HisSystemConstants;

/**
 * 默认应用事件组服务类
 */
public class HisAppDefultEventService implements HisSystemConstants {

    /**
     * Declared volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile HisAppDefultEventService service = null;

    public static HisAppDefultEventService getInstance() {
        // The outer null test skips the lock once the instance exists; the inner test stops two
        // threads that both passed the outer test from each creating an instance.
        if (null == service) {
            synchronized (HisAppDefultEventService.class) {
                if (null == service) {
                    service = new HisAppDefultEventService();
                }
            }
        }
        return service;
    }

    /**
     * 应用保存去重
     */
    public boolean checkRepeat(Long id, DynamicObject actionApp) {
        // Excludes the record being saved, so it never counts as a duplicate of itself.
        QFilter qFilter = new QFilter("id", "!=", id);
        DynamicObject[] result = EventEntityRepository.getOriginalDynamicObjects("hrcs_appdefaultevent", qFilter,"actionapp,evententity");
        List<String> appIdList = Arrays.stream(result).map(dy -> dy.getString("actionapp")).collect(Collectors.toList());
        // True when another record already uses this application; the ids are compared as strings,
        // so actionapp must read back in the same string form as the application's id.
        return appIdList.contains(actionApp.getString("id"));
    }

    /**
     * 修改后，数据库是否有相关数据
     */
    public boolean checkModify(boolean fromDatabase, DynamicObject actionApp) {
        // Only a record loaded from the database is checked; an unsaved record returns false
        // without running any query.
        if (fromDatabase) {
            return checkHasData(actionApp);
        }
        return false;
    }

    /**
     * 同一应用下，分配给事件组的实体不能存在数据
     */
    private static boolean checkHasData(DynamicObject actionApp) {
        // 查询出当前应用下的实体列表
        String appId = actionApp.getString("id");
        QFilter qFilter = new QFilter("bizappid", "=", appId);
        DynamicObject[] result = EventEntityRepository.getOriginalDynamicObjects("bos_entityobject", qFilter,"id");
        List<String> entitys = Arrays.stream(result).map(dy -> dy.getString("id")).collect(Collectors.toList());
        // 查询已分配给实体事件的实体
        QFilter noFilter = QFilter.of("1==1");
        // Loads every hrcs_entityevent row with no condition, so the cost grows with that whole
        // table.
        DynamicObject[] entityDys = EventEntityRepository.getOriginalDynamicObjects("hrcs_entityevent", noFilter,"entity");
        List<String> customEntitys = Arrays.stream(entityDys).map(dy -> dy.getString("entity")).collect(Collectors.toList());
        // 找到未分配实体
        List<String> noAllocateEntitys = entitys.stream().filter(id -> !customEntitys.contains(id)).collect(Collectors.toList());

        // 查询事件实体表名称
        String actionAppId = actionApp.getString("id");
        QFilter appDefaultEventFilter = new QFilter("actionapp", "=", actionAppId);
        // If no default event row exists for this app, the check passes with false.
        DynamicObject appDefaultEventDy = EventEntityRepository.getOriginalDynamicObject("hrcs_appdefaultevent", appDefaultEventFilter, "evententity");
        if (appDefaultEventDy == null) {
            return false;
        }
        // The stored evententity id points to a hrcs_evententityreg row, whose busevententity
        // value is then used as the name of the entity to query.
        Long eventEntityId = appDefaultEventDy.getLong("evententity");
        QFilter eventEntityFilter = new QFilter("id", "=", eventEntityId);
        DynamicObject eventEntityDy = EventEntityRepository.getOriginalDynamicObject("hrcs_evententityreg", eventEntityFilter, "busevententity");
        String buseventEntity = eventEntityDy.getString("busevententity");

        // 未分配的实体在事件实体中是否已被应用，如果未被应用则校验通过
        QFilter dataFilter = new QFilter("sourceentity", "in", noAllocateEntitys);
        DynamicObject[] dataResult = EventEntityRepository.getOriginalDynamicObjects(buseventEntity, dataFilter, "sourceentity");
        // True means the default group's business event table already holds rows for an unassigned
        // entity of this application, so the check fails.
        return dataResult.length > 0;
    }

    /**
     * 删除前，事件实体是否已被应用，如果已被应用则不允许删除
     */
    public String checkDelete(DynamicObject actionApp, DynamicObject eventEntity) {

        // Stays null when deletion is allowed; otherwise holds a localized message that names the
        // application.
        String msg = null;
        boolean hasData = checkHasData(actionApp, eventEntity);

        if (hasData) {
            // Locale.ROOT keeps the formatting independent of the server locale; the %s
            // placeholder receives the application's name.
            msg = String.format(Locale.ROOT,
                ResManager.loadKDString("“%s”应用下的实体在该事务组中已存在数据，不允许删除",
                    "HisAppDefultEventService_0",
                    "hrmp-hrcs-business", new Object[0]),
                actionApp.getString("name"));
        }
        return msg;
    }

    /**
     * 同一应用下，分配给事件组的实体不能存在数据
     */
    private boolean checkHasData(DynamicObject actionApp, DynamicObject eventEntity) {
        // 查询出当前应用下的实体
        String appId = actionApp.getString("id");
        QFilter qFilter = new QFilter("bizappid", "=", appId);
        DynamicObject[] result = EventEntityRepository.getOriginalDynamicObjects("bos_entityobject", qFilter,"id");
        List<String> entitys = Arrays.stream(result).map(dy -> dy.getString("id")).collect(Collectors.toList());
        // 查询已分配给实体事件的实体
        QFilter noFilter = QFilter.of("1==1");
        DynamicObject[] entityDys = EventEntityRepository.getOriginalDynamicObjects("hrcs_entityevent", noFilter,"entity");
        List<String> customEntitys = Arrays.stream(entityDys).map(dy -> dy.getString("entity")).collect(Collectors.toList());
        // 当前应用下未分配的实体
        List<String> noAllocateEntitys = entitys.stream().filter(id -> !customEntitys.contains(id)).collect(Collectors.toList());

        // 查询事件实体表名称
        if (eventEntity == null) {
            // A null event entity gives false, but only after the entity lists above have already
            // been queried.
            return false;
        }
        String entityId = eventEntity.getString("id");
        // The id is read as a string and parsed back to a long to match the id field; a
        // non-numeric value throws NumberFormatException.
        QFilter eventEntityFilter = new QFilter("id", "=", Long.parseLong(entityId));
        DynamicObject eventEntityDy = EventEntityRepository.getOriginalDynamicObject("hrcs_evententityreg", eventEntityFilter, "busevententity");
        String buseventEntity = eventEntityDy.getString("busevententity");

        // 未分配的实体在事件实体中是否已被应用
        QFilter dataFilter = new QFilter("sourceentity", "in", noAllocateEntitys);
        DynamicObject[] dataResult = EventEntityRepository.getOriginalDynamicObjects(buseventEntity, dataFilter, "sourceentity");
        return dataResult.length > 0;
    }
}
