/*
 * Builds and updates the management strategies of project teams. addStrategyByProjectTeam first
 * reads the project business types of the entity's business object, the default type-"1"
 * strategies, the teams and, when not new, their existing strategies. It then adds one entry for
 * each missing business type, taking the HR business unit from the team's parent org through
 * getHrBuByInheritedorg, and saves everything in one call. getChildStrategyEntrysDys rewrites the
 * unit of entries that inherit from given orgs and records each change for the caller.
 */
package kd.hr.hrcs.bussiness.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.md.StrategyChangeInfo;
import kd.hr.hrcs.bussiness.strategy.InitStrategyServiceHelper;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;

/**
 * 项目团队管理关系策略: project-team strategies inheriting their HR business unit from the parent
 * org (type 1), the belonging admin org (2), themselves (3) or a chosen org (4).
 */
public class ProjStrategyServiceHelper {

    /**
     * Name of the entry collection on a strategy header; it is used both to read existing entries
     * and to generate new ones.
     */
    private static final String ENTRY = "entryentity";
    /** The type a new project-team strategy starts with: the parent org's. */
    private static final String DEFAULT_TYPE = "1";

    /**
     * Collects the project entries of the business field (or business type) inheriting from the
     * orgs, with their HR business unit set to hrbu (an id or a row), into result.
     */
    public static void getChildStrategyEntrysDys(Long parentId, Long bussinessFieldId, List<Long> orgIds, Object hrbu,
        List<DynamicObject> result, HRBaseServiceHelper helper, String strategyType, List<StrategyChangeInfo> changeInfos) {
        // hrbu may arrive as a row or as a bare id, and either way the id is written. A row with
        // primary key 100 and the value 100L give the same result.
        Object hrbuId = hrbu instanceof DynamicObject ? ((DynamicObject) hrbu).getPkValue() : hrbu;
        // Matches entries whose field is the given id, or whose field belongs to a business type
        // with that id. One id can therefore select a single field or every field of a type.
        QFilter fieldFilter = new QFilter("bussinessfield", "=", bussinessFieldId)
            .or("bussinessfield.bussinesstype", "=", bussinessFieldId);
        QFilter filter = new QFilter("inheritedorg", "in", orgIds).and(fieldFilter);
        Date now = new Date();
        // The helper's entity must be the entry entity. Entries are changed only in memory and
        // collected in result; saving them is left to the caller.
        for (DynamicObject entry : helper.query(new QFilter[] {filter})) {
            // The old unit is read before it is overwritten, so the change record can carry both
            // values.
            long oldHrbu = entry.getLong("hrbu.id");
            entry.set("hrbu", hrbuId);
            entry.set("effdt", now);
            result.add(entry);
            changeInfos.add(new StrategyChangeInfo(entry.getLong("orgteam.id"), entry.getLong("bussinessfield.id"), oldHrbu,
                hrbuId == null ? 0L : ((Number) hrbuId).longValue()));
        }
    }

    /**
     * New strategies for project teams (isNew) or the entries the teams' strategies lack: each
     * business type of the entity's project business object inherits from the team's parent org.
     */
    public static void addStrategyByProjectTeam(List<Long> teamIds, String entityNumber, boolean isNew) {
        // Returns before any query when there are no teams.
        if (teamIds.isEmpty()) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        String entryEntity = entryEntityOf(entityNumber);
        Long businessObjectId = businessObjectOf(entityNumber);
        // Keeps only the business types that belong to this entity's project business object;
        // these are the fields each strategy must have an entry for.
        DynamicObject[] types = Arrays.stream(InitStrategyServiceHelper.getAllBusinessTypeReal(
                ManageStrategyConstants.LONG_ORGTYPE_PROJECT))
            .filter(dy -> dy.getLong("bussinessobject.id") == businessObjectId).toArray(DynamicObject[]::new);
        // Default strategy type "1" per business field id, attached to each new entry.
        Map<Long, DynamicObject> strategyTypes = getEntryStrategyTypeMap(businessObjectId, DEFAULT_TYPE);
        Map<Long, DynamicObject> teams = new HashMap<>();
        for (DynamicObject team : new HRBaseServiceHelper("haos_adminorgteam").query("id,parentorg,enable,bsed",
            new QFilter[] {new QFilter("id", "in", teamIds)})) {
            teams.put(team.getLong("id"), team);
        }
        Map<Long, DynamicObject> exists = new HashMap<>();
        // For existing strategies they are keyed by team id. If a team has several, the one loaded
        // last replaces the others.
        if (!isNew) {
            for (DynamicObject strategy : helper.loadDynamicObjectArray(new QFilter[] {new QFilter("orgteam", "in", teamIds)})) {
                exists.put(strategy.getLong("orgteam.id"), strategy);
            }
        }
        // Header default strategy: the all-field type-"1" strategy of this business object, or
        // null when none exists.
        DynamicObject allFieldType = new HRBaseServiceHelper("hrcs_strategy").queryOne("id", new QFilter[] {
            new QFilter("bussinessfield.bussinessobject", "=", businessObjectId), new QFilter("bussinessfield.isallfield", "=", "1"),
            new QFilter("strategytype", "=", DEFAULT_TYPE)});
        Date now = new Date();
        List<DynamicObject> saves = new ArrayList<>();
        for (Long teamId : teamIds) {
            DynamicObject team = teams.get(teamId);
            DynamicObject strategy = exists.get(teamId);
            // Teams not found are skipped. When isNew is false, teams without a strategy are
            // skipped too, so this path only fills gaps and never creates headers.
            if (team == null || !isNew && strategy == null) {
                continue;
            }
            long parentOrg = team.getLong("parentorg.id");
            if (strategy == null) {
                strategy = helper.generateEmptyDynamicObject();
                InitStrategyServiceHelper.setCommonField(strategy, now, team.get("enable"));
                strategy.set("orgteam", teamId);
                strategy.set("defstrategytype", allFieldType);
                strategy.set("inheritedorg", parentOrg);
                // The team's bsed is the effective date, falling back to now when it is empty.
                strategy.set("effdt", team.get("bsed") == null ? now : team.get("bsed"));
            }
            DynamicObjectCollection entries = strategy.getDynamicObjectCollection(ENTRY);
            // Business fields the strategy already has. A rerun therefore adds only the missing
            // ones and never duplicates an entry.
            List<Long> have = new ArrayList<>();
            entries.forEach(entry -> have.add(entry.getLong("bussinessfield.id")));
            for (DynamicObject type : types) {
                long fieldId = type.getLong("id");
                if (have.contains(fieldId)) {
                    continue;
                }
                DynamicObject entry = helper.generateEmptyEntryDynamicObject(ENTRY);
                // Looked up by business type with field 0. A result of 0 means no unit was found
                // and is stored as an empty unit.
                Long hrbu = getHrBuByInheritedorg(parentOrg, type.getLong("bussinesstype.id"), 0L, entryEntity);
                entry.set("bussinessfield", fieldId);
                entry.set("entrydefstrategy", strategyTypes.get(fieldId));
                entry.set("entryinheritedorg", parentOrg);
                entry.set("entryhrbu", hrbu == 0L ? null : hrbu);
                entry.set("entryorgteam", teamId);
                entry.set("entryenable", strategy.get("enable"));
                entry.set("entryeffdt", strategy.get("effdt"));
                entry.set("strategyentrytype", "0");
                entries.add(entry);
            }
            saves.add(strategy);
        }
        // One save covers new and updated headers together; if every team was skipped, an empty
        // array is passed.
        helper.save(saves.toArray(new DynamicObject[0]));
    }

    /**
     * The HR business unit the inherited org has for the business type (or for the business type of
     * the field): from its admin-org strategy entries, else from its project-team entries; 0 if none.
     */
    public static Long getHrBuByInheritedorg(Long inheritedOrgId, Long businessTypeId, Long bussinessFieldId,
        String entryEntity) {
        // Without an inherited org there is no unit to find, so 0 is returned at once.
        if (inheritedOrgId == null || inheritedOrgId == 0L) {
            return 0L;
        }
        Long typeId = businessTypeId;
        // The field's type is looked up only when no type was given but a field was. A missing
        // field leads to type 0.
        if ((typeId == null || typeId == 0L) && bussinessFieldId != null && bussinessFieldId != 0L) {
            DynamicObject field = new HRBaseServiceHelper("hrcs_bussinesstype").queryOne(bussinessFieldId);
            typeId = field == null ? 0L : field.getLong("bussinesstype.id");
        }
        QFilter filter = new QFilter("orgteam", "=", inheritedOrgId).and("enable", "=", "1")
            .and("bussinessfield.bussinesstype", "=", typeId);
        // Picks the admin-side entity to search first. For "hrcs_projorgstrentry" the order is
        // hrcs_orgstrentry, then hrcs_projorgstrentry; for any other entry entity,
        // hrcs_empstrentry comes first.
        String adminEntry = "hrcs_projorgstrentry".equals(entryEntity) ? "hrcs_orgstrentry" : "hrcs_empstrentry";
        for (String entity : Arrays.asList(adminEntry, entryEntity)) {
            // A null entryEntity leaves only the admin-side entity to search.
            if (entity == null) {
                continue;
            }
            DynamicObject[] entries = new HRBaseServiceHelper(entity).query("hrbu", new QFilter[] {filter});
            for (DynamicObject entry : entries) {
                // The first entry with a non-zero unit wins; entries without a unit are passed
                // over.
                if (entry.getLong("hrbu.id") != 0L) {
                    return entry.getLong("hrbu.id");
                }
            }
        }
        return 0L;
    }

    /** The strategy of the type for each business field of the business object, by field id. */
    public static Map<Long, DynamicObject> getEntryStrategyTypeMap(Long businessObjectId, String strategyType) {
        Map<Long, DynamicObject> result = new HashMap<>();
        for (DynamicObject strategy : new HRBaseServiceHelper("hrcs_strategy").query(new QFilter[] {
            new QFilter("bussinessfield.bussinessobject", "=", businessObjectId), new QFilter("strategytype", "=", strategyType)})) {
            // If a field has several strategies of the type, the one read last is kept.
            result.put(strategy.getLong("bussinessfield.id"), strategy);
        }
        return result;
    }

    private static String entryEntityOf(String entityNumber) {
        // Maps the strategy entity to its entry entity by text, so "hrcs_projorgstrategy" becomes
        // "hrcs_projorgstrentry".
        return entityNumber.replace("strategy", "strentry");
    }

    /** The project business object of the strategy entity (employee or org). */
    private static Long businessObjectOf(String entityNumber) {
        DynamicObject bo = new HRBaseServiceHelper("hrcs_bussinessobject").queryOne("id", new QFilter[] {
            new QFilter("orgtype", "=", ManageStrategyConstants.LONG_ORGTYPE_PROJECT),
            new QFilter("objecttype", "=", entityNumber.contains("emp") ? "1" : "2")});
        return bo == null ? 0L : bo.getLong("id");
    }
}
