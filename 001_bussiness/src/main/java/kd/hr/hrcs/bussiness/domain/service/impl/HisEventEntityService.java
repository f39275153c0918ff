/*
 * Filters the selectors and validates event group registrations (hrcs_evententityreg). Each
 * registration ties together three entities: an event entity, a business event relation entity and
 * a history relation entity. setF7QFilter limits each of the three selectors to metadata derived
 * from the matching template. Before a save, checkModify, checkRepeat, checkBizApp and
 * checkMustFill each check the registration. checkIsRef with assemleMsg builds the message that
 * blocks deleting a group still referenced by entity-event or application-default-event rows.
 * getEventEntityName supports checkRepeat by finding which other group owns a clashing entity.
 */
package kd.hr.hrcs.bussiness.domain.service.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.Conditional;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.repository.hismodel.EventEntityRepository;
import kd.hr.hrcs.bussiness.service.hismodel.model.constant.HisSystemConstants;

public class HisEventEntityService implements HisSystemConstants {

    /**
     * Each registration row adds three ids to the list in checkRepeat; this factor presizes that
     * list.
     */
    private static final Integer INITSIZE = 3;

    private static volatile HisEventEntityService service = null;

    public static HisEventEntityService getInstance() {
        if (null == service) {
            synchronized (HisEventEntityService.class) {
                if (null == service) {
                    service = new HisEventEntityService();
                }
            }
        }
        return service;
    }

    public QFilter setF7QFilter(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        QFilter qFilter = QFilter.of("1==1");
        // Maps each of the three selector fields to its template number; for any other field no
        // number condition is added to the base filter.
        switch (fieldKey) {
            case "evententity": {
                qFilter.and(new QFilter("number", "=", "hbp_eventtpl"));
                break;
            }
            case "busevententity": {
                qFilter.and(new QFilter("number", "=", "hbp_busieventreltpl"));
                break;
            }
            case "hisevententity": {
                qFilter.and(new QFilter("number", "=", "hbp_eventrelhistpl"));
                break;
            }
            default:
                break;
        }
        DynamicObject dy = EventEntityRepository.getOriginalDynamicObject("bos_entitymeta", qFilter, "id");
        String parentId = dy.getString("id");
        // Selects entity metadata whose inheritpath matches the template's id under a like
        // condition; the selector is then limited to those ids through dentityid.
        QFilter inheritpath = QFilter.like("inheritpath", parentId);
        DynamicObject[] dys = EventEntityRepository.getOriginalDynamicObjects("bos_entitymeta", inheritpath, "id");
        List<String> fidList =
            Arrays.stream(dys).map(dynamicObject -> dynamicObject.getString("id")).collect(Collectors.toList());
        return new QFilter("dentityid", "in", fidList);
    }

    public boolean checkModify(boolean fromDatabase, DynamicObject buseventDy, DynamicObject eventDy,
            DynamicObject hiseventDy, Long id) {
        // Only records loaded from the database are checked; new records return false at once.
        if (fromDatabase) {
            QFilter ffid = new QFilter("id", "=", id);
            DynamicObject dy = EventEntityRepository.getOriginalDynamicObject("hrcs_evententityreg", ffid,
                    "name," + "number,"
                    + "evententity,busevententity,hisevententity");
            String eventOldId = dy.getString("evententity");
            String buseventOldId = dy.getString("busevententity");
            String hiseventOldId = dy.getString("hisevententity");
            String eventNewId = eventDy.getString("id");
            String buseventNewId = buseventDy.getString("id");
            String hiseventNewId = hiseventDy.getString("id");

            // If all three ids are unchanged, the save needs no data check and returns false.
            if (eventOldId.equals(eventNewId) && buseventOldId.equals(buseventNewId)
                    && hiseventOldId.equals(hiseventNewId)) {
                return false;
            }

            // Uses the stored business event entity, not the newly chosen one, so the check looks
            // at the table that currently holds the group's data.
            String buseventEntity = dy.getString("busevententity");
            DynamicObject dynamicObject =
                EventEntityRepository.getDynamicObjectById(buseventEntity, "bos_entityobject");
            String entity = dynamicObject.getString("number");

            QFilter qFilter = QFilter.of("1==1");
            // True when that table has any row at all, so any existing data blocks changing any of
            // the three entities.
            return EventEntityRepository.isExists(entity, qFilter);
        }
        return false;
    }

    public List<String> checkRepeat(Long id, DynamicObject buseventEntity, DynamicObject eventEntity,
            DynamicObject hiseventEntity) {
        // 获取已被其他事件组使用的事件实体
        List<String> errMsgList = new ArrayList<>(10);
        // Excludes the registration being saved so its own entities do not count as clashes.
        QFilter qFilter = new QFilter("id", "!=", id);
        DynamicObject[] result = EventEntityRepository.getOriginalDynamicObjects("hrcs_evententityreg", qFilter,
                "name,number,"
                    + "evententity,busevententity,hisevententity");
        // Flattens the three ids of every other registration into one list, so a clash is reported
        // whatever role the id plays there; for example, this group's event entity used as another
        // group's history entity is still reported.
        List<String> dataList = Lists.newArrayListWithExpectedSize(result.length * INITSIZE);
        Arrays.stream(result).forEach(data -> {
            dataList.add(data.getString("busevententity"));
            dataList.add(data.getString("evententity"));
            dataList.add(data.getString("hisevententity"));
        });
        // 获取当前事件组的三个事件实体
        String buseventEntityId = buseventEntity.getString("id");
        String eventEntityId = eventEntity.getString("id");
        String hiseventEntityId = hiseventEntity.getString("id");
        if (dataList.contains(buseventEntityId)) {
            String eventGroupName = getEventEntityName(buseventEntityId, result);
            // A message is added only when an owning group name is found, and that name comes from
            // the first matching row.
            if (StringUtils.isNotEmpty(eventGroupName)) {
                String buseventEntityMsg = String.format(Locale.ROOT,
                    ResManager.loadKDString("业务事务关系实体 已被 “%s” 事务组引用，", "HisEventEntityService_17",
                        "hrmp-hrcs-business", new Object[0]),
                    eventGroupName);
                errMsgList.add(buseventEntityMsg);
            }
        }
        if (dataList.contains(eventEntityId)) {
            String eventGroupName = getEventEntityName(eventEntityId, result);
            if (StringUtils.isNotEmpty(eventGroupName)) {
                String eventEntityMsg = String.format(Locale.ROOT,
                    ResManager.loadKDString("事务实体 已被 “%s” 事务组引用，", "HisEventEntityService_18",
                        "hrmp-hrcs-business", new Object[0]),
                    eventGroupName);
                errMsgList.add(eventEntityMsg);
            }
        }
        if (dataList.contains(hiseventEntityId)) {
            String eventGroupName = getEventEntityName(hiseventEntityId, result);
            if (StringUtils.isNotEmpty(eventGroupName)) {
                String hiseventEntityMsg = String.format(Locale.ROOT,
                    ResManager.loadKDString("历史版本事务关系实体 已被 “%s” 事务组引用，", "HisEventEntityService_19",
                        "hrmp-hrcs-business", new Object[0]),
                    eventGroupName);
                errMsgList.add(hiseventEntityMsg);
            }
        }
        // Empty when nothing clashes; otherwise up to three messages, one per role, in the order
        // business, event, history.
        return errMsgList;
    }

    /**
     * Returns the name of the first row in which any of the three entity fields equals tableId, or
     * null if no row matches.
     */
    private String getEventEntityName(String tableId, DynamicObject[] result) {
        for (DynamicObject data : result) {
            if (tableId.equals(data.getString("busevententity")) || tableId.equals(data.getString("evententity"))
                    || tableId.equals(data.getString("hisevententity"))) {
                return data.getString("name");
            }
        }
        return null;
    }

    public String checkIsRef(Long id, String name) {
        // 检查事件组是否被实体事件(hrcs_entityevent)引用
        QFilter entityFilter = new QFilter("evententity", "=", id);
        // Names are gathered into sets, so several rows that reference the same entity or
        // application yield one name.
        DynamicObject[] entityResult = EventEntityRepository.getDynamicObjects("hrcs_entityevent", entityFilter, "entity.name");
        Set<String> entityNames = Arrays.stream(entityResult).map(dy -> dy.getString("entity.name")).collect(Collectors.toSet());
        // 检查事件组是否被默认应用事件组（hrcs_appdefaultevent）引用
        QFilter appFilter = new QFilter("evententity", "=", id);
        DynamicObject[] appResult = EventEntityRepository.getDynamicObjects("hrcs_appdefaultevent", appFilter, "actionapp.name");
        Set<String> appNames = Arrays.stream(appResult).map(dy -> dy.getString("actionapp.name")).collect(Collectors.toSet());
        return assemleMsg(appNames, entityNames, name);
    }

    /**
     * Each name is wrapped in quotes and followed by the list separator, deleteCharAt removes the
     * trailing separator, and a localized label is appended. For example, applications {X, Y} give
     * “X”、“Y” and the label. Names appear in the set's iteration order, which is not fixed.
     */
    private String assemleMsg(Set<String> appNames, Set<String> entityNames, String name){
        StringBuilder appMsg = new StringBuilder();
        StringBuilder entityMsg = new StringBuilder();
        String msg = "";
        if (appNames.size() > 0) {
            for (String appName : appNames) {
                appName = "“" + appName + "”、";
                appMsg.append(appName);
            }
            appMsg.deleteCharAt(appMsg.length() - 1).append(ResManager.loadKDString("应用", "HisEventEntityService_20",
                "hrmp-hrcs-business", new Object[0]));
        }
        if (entityNames.size() > 0) {
            for (String entityName : entityNames) {
                entityName = "“" + entityName + "”、";
                entityMsg.append(entityName);
            }
            entityMsg.deleteCharAt(entityMsg.length() - 1).append(ResManager.loadKDString("实体", "HisEventEntityService_21",
                "hrmp-hrcs-business", new Object[0]));
        }
        // Three cases: both kinds of reference, only applications, or only entities; with no
        // references the empty string is returned, which means the deletion is allowed.
        if (appMsg.length() > 0) {
            if (entityMsg.length() > 0) {
                msg = String.format(Locale.ROOT,
                    ResManager.loadKDString("“ %1$s ”事务组：已被%2$s、%3$s引用，不允许删除", "HisEventEntityService_9",
                        "hrmp-hrcs-business", new Object[0]),
                    name, appMsg, entityMsg);
            } else {
                msg = String.format(Locale.ROOT,
                    ResManager.loadKDString("“ %1$s ”事务组：已被%2$s引用，不允许删除", "HisEventEntityService_22",
                        "hrmp-hrcs-business", new Object[0]),
                    name, appMsg);
            }
        } else if (entityMsg.length() > 0) {
            msg = String.format(Locale.ROOT,
                ResManager.loadKDString("“ %1$s ”事务组：已被%2$s引用，不允许删除", "HisEventEntityService_22",
                    "hrmp-hrcs-business", new Object[0]),
                name, entityMsg);
        }
        return msg;
    }

    /**
     * True only when all three entities belong to the same business application, compared by the
     * application's number; each entity must have a bizappid.
     */
    public boolean checkBizApp(DynamicObject buseventEntity, DynamicObject eventEntity, DynamicObject hiseventEntity) {
        DynamicObject busDy = buseventEntity.getDynamicObject("bizappid");
        DynamicObject evnDy = eventEntity.getDynamicObject("bizappid");
        DynamicObject hisDy = hiseventEntity.getDynamicObject("bizappid");
        String busApp = busDy.getString("number");
        String evnApp = evnDy.getString("number");
        String hisApp = hisDy.getString("number");
        return (busApp.equals(evnApp)) && (busApp.equals(hisApp));
    }

    public boolean checkMustFill(String name, String number, DynamicObject busevententity, DynamicObject evententity,
            DynamicObject hisevententity) {
        // True means a required value is missing; an empty entity returns before the lambdas below
        // read the entity numbers.
        if (ObjectUtils.isEmpty(busevententity) || ObjectUtils.isEmpty(evententity) || ObjectUtils.isEmpty(
                hisevententity)) {
            return true;
        }
        // The chained conditions are ORed, so the result is true if the number, the name or any of
        // the three entity numbers is empty.
        return Conditional.getNew(() -> HRStringUtils.isEmpty(number))
                          .or(() -> HRStringUtils.isEmpty(name))
                          .or(() -> HRStringUtils.isEmpty(busevententity.getString("number")))
                          .or(() -> HRStringUtils.isEmpty(evententity.getString("number")))
                          .or(() -> HRStringUtils.isEmpty(hisevententity.getString("number")))
                          .getValue();
    }
}
