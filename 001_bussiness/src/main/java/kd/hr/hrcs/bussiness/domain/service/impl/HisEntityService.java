/*
 * Validates the records that assign an event group to a business entity (hrcs_entityevent), and
 * builds the filter for that entity's selector. setF7QFilter limits the selector to entity
 * metadata that inherits from one of the templates named in LINE_TIME_TPL and NON_LINE_TIME_TPL.
 * checkModify returns a message that blocks a change of pending data-version strategy or of event
 * group, or null when the change is allowed. checkRepeat stops one entity from being assigned
 * twice. Callers share one lazily created instance from getInstance.
 */
package kd.hr.hrcs.bussiness.domain.service.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.bussiness.domain.repository.hismodel.EventEntityRepository;
import kd.hr.hrcs.bussiness.service.hismodel.model.constant.HisSystemConstants;

public class HisEntityService implements HisSystemConstants {

    /**
     * Strategy value that triggers the duplicate pending-version check in checkModify.
     */
    private static final String STRATEGY = "1";

    private static volatile HisEntityService service = null;

    public static HisEntityService getInstance() {
        if (null == service) {
            synchronized (HisEntityService.class) {
                if (null == service) {
                    service = new HisEntityService();
                }
            }
        }
        return service;
    }

    public QFilter setF7QFilter() {
        // Copied into an ArrayList because the fixed-size list from Arrays.asList would reject
        // addAll.
        List<String> hisModelList = new ArrayList<>(Arrays.asList(LINE_TIME_TPL));
        List<String> nonLineTimeTpls = new ArrayList<>(Arrays.asList(NON_LINE_TIME_TPL));
        hisModelList.addAll(nonLineTimeTpls);
        QFilter filter = new QFilter("number", "in", hisModelList);
        DynamicObject[] result = EventEntityRepository.getOriginalDynamicObjects("bos_entitymeta", filter,"id");
        List<String> ids = Arrays.stream(result).map(id -> id.getString("id")).collect(Collectors.toList());
        ArrayList<Object> objects = Lists.newArrayListWithExpectedSize(16);
        // Loads all entity metadata and keeps each entry whose comma-separated inheritpath lists
        // any template id; for example, inheritpath "10,20" with template ids [20] is kept.
        DynamicObject[] dynamicObjects = EventEntityRepository.getOriginalDynamicObjects("bos_entitymeta", QFilter.of("1==1"),"id,"+"number,"+"inheritpath");
        for (DynamicObject dy : dynamicObjects) {
            String inheritpath = dy.getString("inheritpath");
            List<String> inheritpaths = Arrays.stream(inheritpath.split(",")).collect(Collectors.toList());
            for (String parentId : inheritpaths) {
                if (ids.contains(parentId)) {
                    objects.add(dy.get("id"));
                    // Stops at the first matching ancestor, so each entity id is added once.
                    break;
                }
            }
        }
        return new QFilter("dentityid", "in", objects);
    }

    public String checkModify(Long id, DynamicObject entity, String effectDataVersion, DynamicObject eventEntity) {
        // 根据实体id查询出修改之前的实体和待生效数据版本策略
        QFilter qFilter = new QFilter("id", "=", id);
        DynamicObject result = EventEntityRepository.getOriginalDynamicObject("hrcs_entityevent", qFilter,
            "entity,customclass,effectdataversion,evententity");
        String oldEffectDataVersion = result.getString("effectdataversion");
        Long oldEvententityId = result.getLong("evententity");
        // Runs only when the strategy actually changes to STRATEGY; changing it to any other value
        // skips this check.
        if (!effectDataVersion.equals(oldEffectDataVersion) && STRATEGY.equals(effectDataVersion)) {
            String entityNumber = entity.getString("number");
            QFilter fDatastatus = new QFilter("datastatus", "=","0");
            DynamicObject[] ids = EventEntityRepository.getOriginalDynamicObjects(entityNumber, fDatastatus, "boid");
            // Counts distinct business object ids among rows with datastatus "0"; for example,
            // three such rows over two boids gives 3 > 2, and the change is rejected.
            long count = Arrays.stream(ids).map(dy -> dy.getLong("boid")).distinct().count();
            if (ids.length > count) {
                return ResManager.loadKDString("存在具有多个待生效数据版本的基础资料，不允许修改待生效数据版本策略",
                    "HisEntityService_11",
                    "hrmp-hrcs-business", new Object[0]);
            }
        }

        // 当事件实体为空时，不需判断事件组是否存在数据
        if (eventEntity == null) {
            return null;
        }
        Long eventEntityId = eventEntity.getLong("id");
        // Only a change of group is checked, and hasAppData receives the old group id, so data
        // already stored under the previous group blocks the change.
        if (!eventEntityId.equals(oldEvententityId)) {
            boolean hasData = EventEntityRepository.hasAppData(entity, oldEvententityId);
            if (hasData) {
                return ResManager.loadKDString("该实体在事务组中已存在数据，不允许修改", "HisEntityService_0",
                    "hrmp-hrcs-business", new Object[0]);
            }
        }
        return null;
    }


    public boolean checkRepeat(Long id, DynamicObject entity) {
        QFilter qFilter = new QFilter("id", "!=", id);
        DynamicObject[] result = EventEntityRepository.getOriginalDynamicObjects("hrcs_entityevent", qFilter,"entity");
        List<String> entitys = Arrays.stream(result).map(dy -> dy.getString("entity")).collect(Collectors.toList());
        // True when another hrcs_entityevent record already holds this entity; the record's own id
        // is excluded by the filter above.
        return entitys.contains(entity.getString("id"));
    }

}
