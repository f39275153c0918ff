package kd.hr.hrcs.bussiness.service.perm.init;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.helper.EntityPropParser;
import kd.hr.hrcs.bussiness.servicehelper.perm.init.PermInitServiceHelper;
import kd.hr.hrcs.common.model.perminit.DimValueBean;
import kd.hr.hrcs.common.model.perminit.ObjStatus;
import kd.hr.hrcs.common.model.perminit.RoleInfoData;

/**
 * Look-ups and converters of the permission-init import: dimensions and struct projects of the
 * template columns, the sheet names of the user template, and the role, permission-file, app, data
 * rule, function and org data the user import is checked against.
 */
public class PermInitImportService {

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Enabled dimensions, number to id. Role (forRole) and user templates both carry every enabled
     * dimension; no caller or template tells them apart.
     */
    public Map<String, Long> getDims(boolean forRole) {
        DynamicObject[] dims = new HRBaseServiceHelper("hrcs_dimension").queryOriginalArray("id,number",
                new QFilter[]{new QFilter("enable", "=", "1")});
        // If two enabled dimensions share a number, the later row's id wins.
        Map<String, Long> result = new HashMap<>(dims.length);
        for (DynamicObject dim : dims) {
            result.put(dim.getString("number"), dim.getLong("id"));
        }
        return result;
    }

    /**
     * Adds the enabled struct projects, number to id, so that "dim#project" columns can be read.
     */
    public void getOtDim(Map<String, Long> dimMap) {
        DynamicObject[] projects = new HRBaseServiceHelper("haos_structproject").queryOriginalArray("id,number",
                new QFilter[]{new QFilter("enable", "=", "1")});
        for (DynamicObject project : projects) {
            // Projects share the map with the dimensions. A project number equal to a dimension
            // number replaces that dimension's id.
            dimMap.put(project.getString("number"), project.getLong("id"));
        }
    }

    /**
     * Whether a user template sheet name contains the sheet name.
     */
    public boolean containsValue(String sheetName) {
        // This is a substring test, so a name cut short by dealSheetName still matches its full
        // template name.
        return PermTemplateFieldMap.getTemplateNames().values().stream().anyMatch(it -> it.contains(sheetName));
    }

    /**
     * Sheet names longer than 32 characters are cut to 31.
     */
    public String dealSheetName(String sheetName) {
        // A 40-character name returns its first 31 characters. A name of exactly 32 characters is
        // kept whole.
        if (sheetName.length() > 32) {
            return sheetName.substring(0, 31);
        }
        return sheetName;
    }

    /**
     * The entity a base-data property of the entity refers to, or null.
     */
    public String getBdEntity(String entityNum, String bdProp) {
        // Empty arguments and unknown entities return null before the parser is asked.
        if (HRStringUtils.isEmpty(entityNum) || HRStringUtils.isEmpty(bdProp) || !isEntity(entityNum)) {
            return null;
        }
        return EntityPropParser.getPropF7EntityNumber(entityNum, bdProp);
    }

    /**
     * Whether the metadata service knows an entity of that number.
     */
    private static boolean isEntity(String entityNum) {
        // An unknown number may throw instead of returning null. Both cases count as not an
        // entity.
        try {
            return EntityMetadataCache.getDataEntityType(entityNum) != null;
        } catch (KDException e) {
            return false;
        }
    }

    /**
     * What each role of the import may be given: its functions (PermInitServiceHelper.
     * queryRoleBucaFuncInfo) with their required dimensions, its
     * apps, entities and permission items, the fields and base-data fields of the entities named on
     * the sheets, the data rules of those entities and the role's data scope ("0"/"1").
     */
    public Map<String, RoleInfoData> getRoleInitInfo(Set<String> roleNums, Map<String, String> roleNumId,
            Map<String, Set<String>> roleEntities, Map<String, Set<String>> roleBdEntities) {
        Map<String, RoleInfoData> result = new HashMap<>(roleNums.size());
        Map<Long, String> funcNames = new HashMap<>(16);
        for (DynamicObject func : new HRBaseServiceHelper("hbss_hrbucafunc").queryOriginalArray("id,name", new QFilter[0])) {
            funcNames.put(func.getLong("id"), func.getString("name"));
        }
        // A function name shared by several ids appears once, in first-seen order.
        Collection<String> allFuncNames = new LinkedHashSet<>(funcNames.values());
        // Function ids for all roles are fetched in one query rather than one per role.
        Map<String, Set<Long>> roleFuncs = PermInitServiceHelper.queryRoleBucaFuncInfo(new HashSet<>(roleNumId.values()));
        for (String roleNum : roleNums) {
            String roleId = roleNumId.get(roleNum);
            // Role numbers with no id are left out of the result.
            if (roleId == null) {
                continue;
            }
            RoleInfoData data = new RoleInfoData();
            data.setBuType(allFuncNames);
            List<String> roleBuType = new ArrayList<>(4);
            roleFuncs.getOrDefault(roleId, new HashSet<>(0)).forEach(funcId -> roleBuType.add(funcNames.get(funcId)));
            data.setRoleBuType(roleBuType);
            Map<String, List<DimValueBean>> dimValuesMap = new HashMap<>(4);
            // Required dimensions are grouped by function name, so two functions with the same
            // name share one list.
            for (DynamicObject roleDim : new HRBaseServiceHelper("hrcs_roledimension").queryOriginalArray("dimension.id,bucafunc.id",
                    new QFilter[]{new QFilter("role", "=", roleId)})) {
                dimValuesMap.computeIfAbsent(funcNames.get(roleDim.getLong("bucafunc.id")), key -> new ArrayList<>(4))
                        .add(new DimValueBean(roleDim.getLong("dimension.id"), 0L, null));
            }
            data.setDimValuesMap(dimValuesMap);
            Set<String> appSet = new HashSet<>(4);
            Map<String, Set<String>> entityNumberMap = new HashMap<>(4);
            Map<String, List<ObjStatus>> entityNumPermMap = new HashMap<>(4);
            for (DynamicObject perm : new HRBaseServiceHelper("perm_roleperm").queryOriginalArray(
                    "roleperm.bizapp.number,roleperm.entity.number,roleperm.permitem.id,roleperm.permitem.name",
                    new QFilter[]{new QFilter("roleid", "=", roleId)})) {
                String appNum = perm.getString("roleperm.bizapp.number");
                String entityNum = perm.getString("roleperm.entity.number");
                appSet.add(appNum);
                entityNumberMap.computeIfAbsent(appNum, key -> new HashSet<>(4)).add(entityNum);
                ObjStatus item = new ObjStatus();
                item.setPermId(perm.getString("roleperm.permitem.id"));
                item.setName(perm.getString("roleperm.permitem.name"));
                entityNumPermMap.computeIfAbsent(entityNum, key -> new ArrayList<>(4)).add(item);
            }
            data.setAppSet(appSet);
            data.setEntityNumberMap(entityNumberMap);
            data.setEntityNumPermMap(entityNumPermMap);
            Set<String> entities = roleEntities.getOrDefault(roleNum, new HashSet<>(0));
            Set<String> bdEntities = roleBdEntities.getOrDefault(roleNum, new HashSet<>(0));
            Map<String, Set<String>> fieldMap = new HashMap<>(4);
            Map<String, Set<String>> bdFieldMap = new HashMap<>(4);
            // The union view visits an entity found in both sets once.
            for (String entity : Sets.union(entities, bdEntities)) {
                if (!isEntity(entity)) {
                    continue;
                }
                for (Map.Entry<String, IDataEntityProperty> field :
                        EntityMetadataCache.getDataEntityType(entity).getAllFields().entrySet()) {
                    fieldMap.computeIfAbsent(entity, key -> new HashSet<>(16)).add(field.getKey());
                    // Single and multi base-data fields both count as base-data fields.
                    if (field.getValue() instanceof BasedataProp || field.getValue() instanceof MulBasedataProp) {
                        bdFieldMap.computeIfAbsent(entity, key -> new HashSet<>(16)).add(field.getKey());
                    }
                }
            }
            data.setEntityFieldProMap(fieldMap);
            data.setEntityBdFieldProMap(bdFieldMap);
            // Data rules are read only for the sheet entities, not for the base-data entities.
            data.setEntityDataRuleMap(queryDataRules(entities));
            // A role id with no hrcs_role row leaves the data scope null.
            DynamicObject hrRole = new HRBaseServiceHelper("hrcs_role").queryOne("property", roleId);
            data.setDataScope(hrRole == null ? null : hrRole.getString("property"));
            result.put(roleNum, data);
        }
        return result;
    }

    private Map<String, List<ObjStatus>> queryDataRules(Set<String> entities) {
        Map<String, List<ObjStatus>> result = new HashMap<>(entities.size());
        // With no entities, the result is empty and the query with an empty "in" list is never
        // run.
        if (entities.isEmpty()) {
            return result;
        }
        for (DynamicObject rule : new HRBaseServiceHelper("hrcs_datarule").queryOriginalArray("number,name,enable,entitytype.number",
                new QFilter[]{new QFilter("entitytype.number", "in", entities)})) {
            ObjStatus status = new ObjStatus();
            status.setNumber(rule.getString("number"));
            status.setName(rule.getString("name"));
            status.setEnable(rule.getString("enable"));
            result.computeIfAbsent(rule.getString("entitytype.number"), key -> new ArrayList<>(4)).add(status);
        }
        return result;
    }

    /**
     * The permission files of the users by user number: org number and status ("0" = no longer
     * valid).
     */
    public Map<String, List<ObjStatus>> getUserPermFile(Set<String> userNums) {
        Map<String, List<ObjStatus>> result = new HashMap<>(userNums.size());
        for (DynamicObject file : new HRBaseServiceHelper("hrcs_permfiles").queryOriginalArray("user.number,org.number,permfileenable",
                new QFilter[]{new QFilter("user.number", "in", userNums)})) {
            ObjStatus status = new ObjStatus();
            status.setNumber(file.getString("user.number"));
            status.setOrgNumber(file.getString("org.number"));
            status.setStatus(file.getBoolean("permfileenable") ? "1" : "0");
            // A user with several permission files gets one entry per file.
            result.computeIfAbsent(status.getNumber(), key -> new ArrayList<>(2)).add(status);
        }
        return result;
    }

    /**
     * The id of the app with this number, or null.
     */
    public String getAppId(String appNum) {
        DynamicObject app = new HRBaseServiceHelper("bos_devportal_bizapp").queryOne("id",
                new QFilter[]{new QFilter("number", "=", appNum)});
        return app == null ? null : app.getString("id");
    }

    /**
     * The id of the data rule with this number, or null.
     */
    public Long queryDataRuleColByNumber(String ruleNum) {
        DynamicObject rule = new HRBaseServiceHelper("hrcs_datarule").queryOne("id",
                new QFilter[]{new QFilter("number", "=", ruleNum)});
        return rule == null ? null : rule.getLong("id");
    }

    /**
     * Whether the text is a date of the template (yyyy-MM-dd).
     */
    public boolean checkDate(String date) {
        if (HRStringUtils.isEmpty(date)) {
            return false;
        }
        // SimpleDateFormat keeps state and is not thread-safe, so each call builds its own.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        // Strict parsing rejects a day or month out of range instead of rolling it into the next
        // one.
        format.setLenient(false);
        try {
            format.parse(date);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * The date of the text (yyyy-MM-dd); null for an empty text.
     */
    public Date parseDate(String date) throws ParseException {
        if (HRStringUtils.isEmpty(date)) {
            return null;
        }
        return new SimpleDateFormat(DATE_FORMAT).parse(date);
    }

    /**
     * The texts that mean "all values" in a dimension cell.
     */
    public Collection<String> getAllDimValTip() {
        String unlimited = ResManager.loadKDString("不限", "PermInitImportValidateService_38", "hrmp-hrcs-business");
        // Matching is exact, so only the casings listed here are read as "all"; others such as
        // "ALl" are not.
        return Sets.newHashSet(Arrays.asList(unlimited, "all", "All", "ALL", "aLL", "alL", "aLl", "AlL"));
    }

    /**
     * The id of the business-unit function with this name, or null.
     */
    public Long getBuId(String funcName) {
        DynamicObject func = new HRBaseServiceHelper("hbss_hrbucafunc").queryOne("id",
                new QFilter[]{new QFilter("name", "=", funcName)});
        return func == null ? null : func.getLong("id");
    }

    /**
     * The ids of the orgs with these numbers in the function's org view.
     */
    public List<Long> getBuIdByCode(Set<String> orgNums, Long buId) {
        Map<String, Long> ids = Maps.newLinkedHashMap();
        for (DynamicObject struct : new HRBaseServiceHelper("bos_org_structure").queryOriginalArray("org.id,org.number",
                new QFilter[]{new QFilter("view", "=", buId), new QFilter("org.number", "in", orgNums)})) {
            // The first row per org number wins. Numbers absent from the view are dropped, so the
            // list can be shorter than orgNums.
            ids.putIfAbsent(struct.getString("org.number"), struct.getLong("org.id"));
        }
        return new ArrayList<>(ids.values());
    }
}
