package kd.hr.hrcs.bussiness.strategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.HRBUExtServiceHelper;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;
import kd.hr.hrcs.common.strategy.InitStrategyOrgModel;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 策略初始化的查询: enabled orgs and project teams, stored strategies, business and strategy types.
 */
public class InitStrategyServiceHelper {

    private static final String BUSINESS_TYPE = "hrcs_bussinesstype";

    /** The enabled current admin orgs with their parent, level, enable flag and start date. */
    public static List<DynamicObject> getEnableAdminOrg() {
        // Only enabled rows of the current version.
        QFilter filter = new QFilter("enable", "=", "1").and("iscurrentversion", "=", "1");
        return Arrays.asList(new HRBaseServiceHelper("haos_adminorghr")
            .query("id,number,name,parent,level,enable,bsed", new QFilter[] {filter}));
    }

    /** The stored strategies of the entity by their org team. */
    public static Map<Long, DynamicObject> getExistsStrategy(String entityNumber) {
        DynamicObject[] strategys = new HRBaseServiceHelper(entityNumber).loadDynamicObjectArray(new QFilter[0]);
        Map<Long, DynamicObject> result = new HashMap<>(strategys.length);
        for (DynamicObject strategy : strategys) {
            // One strategy is kept per org team; if several share one, the last loaded wins.
            result.put(strategy.getLong("orgteam.id"), strategy);
        }
        return result;
    }

    /**
     * The org teams whose strategy has an entry for every business type (left) and, for the others,
     * the business types they lack (right).
     */
    public static Pair<Set<Long>, Map<Long, Set<Long>>> compareStrategy(Map<Long, DynamicObject> existStrategys,
        Set<Long> typeIds) {
        Set<Long> complete = new HashSet<>();
        Map<Long, Set<Long>> lacks = new HashMap<>();
        existStrategys.forEach((orgId, strategy) -> {
            // A per-org copy, so the caller's set is not emptied. A null typeIds counts as no
            // types, which makes every strategy complete.
            Set<Long> lack = typeIds == null ? new HashSet<>() : new HashSet<>(typeIds);
            // Entries of types outside typeIds are ignored. For example, types {1, 2, 3} with
            // entries 1 and 3 leave {2} lacking.
            strategy.getDynamicObjectCollection("entryentity").forEach(entry -> lack.remove(entry.getLong("bussinessfield.id")));
            if (lack.isEmpty()) {
                complete.add(orgId);
            } else {
                lacks.put(orgId, lack);
            }
        });
        return Pair.of(complete, lacks);
    }

    /** The org nodes of the ids, with the parent row and the level of each org. */
    public static List<InitStrategyOrgModel> getInitModel(Set<Long> orgIds, Map<Long, DynamicObject> orgDetails) {
        List<InitStrategyOrgModel> models = new ArrayList<>(orgIds.size());
        for (Long orgId : orgIds) {
            // Every id must be a key of orgDetails, because the row is read without a null check.
            DynamicObject org = orgDetails.get(orgId);
            models.add(new InitStrategyOrgModel(orgId, org.getDynamicObject("parent"), org.getInt("level")));
        }
        return models;
    }

    /** Business type (hrcs_bussinesstype of the business object) to the orgs that are its HR business units. */
    public static Map<Long, List<Long>> getHrBuByAdminOrg(Set<Long> orgIds, Long businessObjectId) {
        Map<Long, List<Long>> hrOrgs = HRBUExtServiceHelper.getHROrgByIds(new ArrayList<>(orgIds));
        Map<Long, List<Long>> result = new HashMap<>();
        for (DynamicObject type : new HRBaseServiceHelper(BUSINESS_TYPE).query("id,bussinesstype",
            new QFilter[] {new QFilter("bussinessobject", "=", businessObjectId)})) {
            // The lookup uses the referenced business type, but the result is keyed by the
            // hrcs_bussinesstype row's own id. Types with no orgs are left out.
            List<Long> orgs = hrOrgs.get(type.getLong("bussinesstype.id"));
            if (orgs != null) {
                result.put(type.getLong("id"), orgs);
            }
        }
        return result;
    }

    /**
     * The consumer runs only on a non-empty list; null and empty do nothing.
     */
    public static void notEmptyExecute(List<DynamicObject> rows, Consumer<List<DynamicObject>> consumer) {
        if (rows != null && !rows.isEmpty()) {
            consumer.accept(rows);
        }
    }

    /** The enabled business types (not all-field) of the business objects of an org form. */
    public static DynamicObject[] getAllBusinessTypeReal(Long orgType) {
        return new HRBaseServiceHelper(BUSINESS_TYPE).query("id,bussinessobject,bussinesstype",
            new QFilter[] {businessTypeFilter(orgType)});
    }

    public static DynamicObject[] getAllBusinessTypeReal(Long orgForm, Long[] businessObjectIds) {
        // The same filter as the single-argument form, narrowed to the given business objects.
        QFilter filter = businessTypeFilter(orgForm).and("bussinessobject", "in", businessObjectIds);
        return new HRBaseServiceHelper(BUSINESS_TYPE).query("id,bussinessobject,bussinesstype", new QFilter[] {filter});
    }

    private static QFilter businessTypeFilter(Long orgType) {
        // isallfield != "1" leaves out the all-field business types.
        return new QFilter("bussinessobject.orgtype", "=", orgType).and("enable", "=", "1")
            .and("isallfield", "!=", "1");
    }

    /** Every strategy type with its business field and the field's business object. */
    public static DynamicObject[] getAllStrategyType() {
        return new HRBaseServiceHelper("hrcs_strategy").query(
            "id,number,name,strategytype,classname,bussinessfield,bussinessfield.bussinessobject", new QFilter[0]);
    }

    /** The fields a new strategy starts with: audited, the org's enable flag, created now by the user. */
    public static void setCommonField(DynamicObject strategy, Date date, Object enable) {
        long userId = RequestContext.get().getCurrUserId();
        strategy.set("status", "C");
        strategy.set("enable", enable);
        // Creator and modifier are the same user with the same time.
        strategy.set("creator", userId);
        strategy.set("createtime", date);
        strategy.set("modifier", userId);
        strategy.set("modifytime", date);
        strategy.set("changetype", "0");
    }

    /** The enabled project teams (org teams not of the admin-org class). */
    public static List<Long> getEnableProjectTeam() {
        // Teams of the admin-org class are excluded by otclassify.
        QFilter filter = new QFilter("enable", "=", "1").and("otclassify", "!=",
            ManageStrategyConstants.LONG_ORGTEAM_ADMINORG);
        return Arrays.stream(new HRBaseServiceHelper("haos_adminorgteam").query("id", new QFilter[] {filter}))
            .map(dy -> dy.getLong("id")).collect(Collectors.toList());
    }
}
