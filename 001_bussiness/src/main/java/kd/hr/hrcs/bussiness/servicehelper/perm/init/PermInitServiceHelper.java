package kd.hr.hrcs.bussiness.servicehelper.perm.init;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.model.perminit.RoleFuncInfo;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * Bulk look-ups of the permission initialisation: roles, users, permission files, functions, data
 * rules and dimension values, keyed the way the import and finish checks and the record viewers
 * read them.
 */
public class PermInitServiceHelper {

    /** Struct project whose org teams count for every other struct project. */
    private static final Long ADMIN_STRUCT_PROJECT = 1010L;

    private PermInitServiceHelper() {
    }

    /**
     * The function permissions of the roles (app id, entity number, permission item id); an empty
     * list for a role without any.
     */
    public static Map<String, List<RoleFuncInfo>> queryRoleFuncInfo(Set<String> roleIds) {
        Map<String, List<RoleFuncInfo>> result = new HashMap<>(roleIds.size());
        // Every requested role gets a list first. Result.get below therefore finds a list, and a
        // role without permissions maps to an empty one.
        roleIds.forEach(roleId -> result.put(roleId, new ArrayList<>(16)));
        for (DynamicObject perm : query("perm_roleperm", "roleid.id,roleperm.bizapp.id,roleperm.entity.number,roleperm.permitem.id",
                new QFilter("roleid", "in", roleIds))) {
            result.get(perm.getString("roleid.id")).add(new RoleFuncInfo(perm.getString("roleperm.bizapp.id"),
                    perm.getString("roleperm.entity.number"), perm.getString("roleperm.permitem.id")));
        }
        return result;
    }

    public static Map<Long, DynamicObject> queryDataRuleInfo(Set<Long> dataRuleIds) {
        // A repeated id keeps its first row. Ids not found are absent; the other toMap look-ups
        // follow the same rule.
        return Arrays.stream(query("hrcs_datarule", "id,number,enable", new QFilter("id", "in", dataRuleIds)))
                .collect(Collectors.toMap(it -> it.getLong("id"), it -> it, (a, b) -> a));
    }

    public static Map<String, DynamicObject> querySysRoleInfo(Set<String> roleIds) {
        return Arrays.stream(query("perm_role", "id,number,enable", new QFilter("id", "in", roleIds)))
                .collect(Collectors.toMap(it -> it.getString("id"), it -> it, (a, b) -> a));
    }

    public static Map<Long, DynamicObject> querySysUserInfo(Set<Long> userIds) {
        return Arrays.stream(query("bos_user", "id,number,isforbidden", new QFilter("id", "in", userIds)))
                .collect(Collectors.toMap(it -> it.getLong("id"), it -> it, (a, b) -> a));
    }

    /**
     * The permission files of the users, keyed joinToKey(userId, orgId).
     */
    public static Map<String, DynamicObject> queryPermFileInfo(Set<Long> userIds) {
        // User 100 in org 200 gives the key "100#200". Only the first file of each user and org
        // pair is kept.
        return Arrays.stream(query("hrcs_permfiles", "id,user.id,org.id,permfileenable", new QFilter("user", "in", userIds)))
                .collect(Collectors.toMap(it -> joinToKey(it.getLong("user.id"), it.getLong("org.id")), it -> it, (a, b) -> a));
    }

    /**
     * The business-unit functions of the roles: the functions whose spec lists an app and entity
     * the role has a permission on.
     */
    public static Map<String, Set<Long>> queryRoleBucaFuncInfo(Set<String> roleIds) {
        Map<String, Set<Long>> specFuncs = new HashMap<>(16);
        // One row per spec entry, so a function with several entries is filed under several keys.
        // The key must match joinToKey(appId, entityNum) used for the roles below.
        for (DynamicObject func : query("hbss_hrbucafunc", "id,entryentity.bizapp.id,entryentity.entitytype.id", null)) {
            specFuncs.computeIfAbsent(joinToKey(func.getString("entryentity.bizapp.id"), func.getString("entryentity.entitytype.id")),
                    key -> new HashSet<>(2)).add(func.getLong("id"));
        }
        // Every role from queryRoleFuncInfo gets a set, empty when no spec matches.
        Map<String, Set<Long>> result = new HashMap<>(roleIds.size());
        for (Map.Entry<String, List<RoleFuncInfo>> entry : queryRoleFuncInfo(roleIds).entrySet()) {
            Set<Long> funcs = new HashSet<>(4);
            entry.getValue().forEach(info -> funcs.addAll(specFuncs.getOrDefault(joinToKey(info.getAppId(), info.getEntityNum()),
                    Collections.emptySet())));
            result.put(entry.getKey(), funcs);
        }
        return result;
    }

    /** All business-unit functions, id to name. */
    public static Map<Long, String> queryBucaFuncInfo() {
        Map<Long, String> result = new HashMap<>(16);
        for (DynamicObject func : query("hbss_hrbucafunc", "id,name", null)) {
            result.put(func.getLong("id"), func.getString("name"));
        }
        return result;
    }

    /**
     * The functions for which the roles have a business-unit range (hrcs_rolebu).
     */
    public static Map<String, List<Long>> queryRoleBus(Set<String> roleIds) {
        Map<String, List<Long>> result = new HashMap<>(roleIds.size());
        for (DynamicObject roleBu : query("hrcs_rolebu", "role,hrbucafunc", new QFilter("role", "in", roleIds))) {
            // Roles without a range get no entry at all, unlike queryRoleFuncInfo.
            result.computeIfAbsent(roleBu.getString("role"), key -> new ArrayList<>(4)).add(roleBu.getLong("hrbucafunc"));
        }
        return result;
    }

    public static Map<String, DynamicObject> queryHrRoleInfo(Set<String> roleIds) {
        return Arrays.stream(query("hrcs_role", "id,number,property", new QFilter("id", "in", roleIds)))
                .collect(Collectors.toMap(it -> it.getString("id"), it -> it, (a, b) -> a));
    }

    /**
     * The dimensions of the roles per function, keyed joinToKey(roleId, bucaFuncId).
     */
    public static Map<String, Set<Long>> queryRoleDimensionInfo(Set<String> roleIds) {
        Map<String, Set<Long>> result = new HashMap<>(16);
        for (DynamicObject roleDim : query("hrcs_roledimension", "role.id,bucafunc.id,dimension.id", new QFilter("role", "in", roleIds))) {
            // Role "R1" with function 5 gives the key "R1#5".
            result.computeIfAbsent(joinToKey(roleDim.getString("role.id"), roleDim.getLong("bucafunc.id")),
                    key -> new HashSet<>(4)).add(roleDim.getLong("dimension.id"));
        }
        return result;
    }

    public static Map<Long, String> queryDimNameInfo() {
        Map<Long, String> result = new HashMap<>(16);
        for (DynamicObject dim : query("hrcs_dimension", "id,name", null)) {
            result.put(dim.getLong("id"), dim.getString("name"));
        }
        return result;
    }

    /** The values joined by "#". */
    public static String joinToKey(Object... values) {
        // String.valueOf turns null into "null". A Long and a String of the same digits give the
        // same key, e.g. (100L, 200L) gives "100#200".
        return Arrays.stream(values).map(String::valueOf).collect(Collectors.joining("#"));
    }

    /**
     * Names and numbers of dimension values by id: dimension id → value id → (name, number).
     */
    public static Map<Long, Map<String, Pair<String, String>>> structDimInfo(Map<Long, List<String>> dimValues) {
        // Empty maps mean no org-team look-up and nothing to collect.
        return structDimInfo(dimValues, new HashMap<>(0), new HashMap<>(0));
    }

    /**
     * As structDimInfo(dimValues); the org-team values of otDims ("dimId#structProjectId" → value
     * ids) are looked up in their struct project (or 1010) and given to outOt as (struct project id,
     * number, value id) per dimension.
     */
    public static Map<Long, Map<String, Pair<String, String>>> structDimInfo(Map<Long, List<String>> dimValues,
            Map<String, List<String>> otDims, Map<Long, List<Triple<Long, String, Long>>> outOt) {
        Map<Long, Map<String, Pair<String, String>>> result = new HashMap<>(dimValues.size());
        // A dimension id that is not found gets no entry in the result.
        Map<Long, DynamicObject> dims = queryDims(dimValues.keySet());
        for (Map.Entry<Long, List<String>> entry : dimValues.entrySet()) {
            DynamicObject dim = dims.get(entry.getKey());
            if (dim != null) {
                Map<String, Pair<String, String>> values = new HashMap<>(16);
                // Each row is {id, number, name}, stored as the pair (name, number).
                valueRows(dim, "id", entry.getValue()).forEach(row -> values.put(row[0], Pair.of(row[2], row[1])));
                result.put(entry.getKey(), values);
            }
        }
        // Org teams go only to outOt, never to the result. Triples already in outOt stay and count
        // for de-duplication.
        otTriples(otDims, "orgteam.id", outOt);
        return result;
    }

    /**
     * Value ids by code: dimension key ("dimId", or "dimId#structProjectId" for org teams) → code →
     * value id; org-team codes also go to outOt as (struct project id, number, value id).
     */
    public static Map<String, Map<String, String>> structDimInfoByNumber(Map<String, List<String>> dimCodes,
            Map<Long, List<Triple<Long, String, Long>>> outOt) {
        Map<String, Map<String, String>> result = new HashMap<>(dimCodes.size());
        Map<String, List<String>> otDims = new HashMap<>(4);
        Set<Long> dimIds = new HashSet<>(16);
        dimCodes.forEach((key, codes) -> {
            // A key with "#" is an org-team dimension with its struct project. Every other key
            // must parse as a Long.
            if (key.contains("#")) {
                otDims.put(key, codes);
            } else {
                dimIds.add(Long.valueOf(key));
            }
        });
        Map<Long, DynamicObject> dims = queryDims(dimIds);
        for (Long dimId : dimIds) {
            DynamicObject dim = dims.get(dimId);
            if (dim != null) {
                Map<String, String> values = new HashMap<>(16);
                // Maps number (row[1]) to id (row[0]). Codes that are not found are absent.
                valueRows(dim, "number", dimCodes.get(String.valueOf(dimId))).forEach(row -> values.put(row[1], row[0]));
                result.put(String.valueOf(dimId), values);
            }
        }
        // Keys with "#" get no entry in the result; their codes reach only outOt.
        otTriples(otDims, "orgteam.number", outOt);
        return result;
    }

    /**
     * As structDimInfo(dimValues), with the org teams of orgteamIds added to every org-team
     * dimension.
     */
    public static Map<Long, Map<String, Pair<String, String>>> structDimInfoById(Map<Long, List<String>> dimValues,
            List<Long> orgteamIds) {
        Map<Long, Map<String, Pair<String, String>>> result = structDimInfo(dimValues);
        Map<Long, DynamicObject> dims = queryDims(dimValues.keySet());
        List<DynamicObject> teams = Arrays.asList(query("haos_adminorghr", "id,number,name", new QFilter("id", "in", orgteamIds)));
        // Teams are added to each org-team dimension. A team id already present is overwritten
        // with the team's own name and number.
        dims.values().stream().filter(dim -> "orgteam".equals(dim.getString("datasource"))).forEach(dim -> {
            Map<String, Pair<String, String>> values = result.computeIfAbsent(dim.getLong("id"), key -> new HashMap<>(16));
            teams.forEach(team -> values.put(team.getString("id"), Pair.of(team.getString("name"), team.getString("number"))));
        });
        return result;
    }

    /**
     * The dimension value groups of the roles with these numbers (function, values per dimension).
     */
    public static Map<String, List<DynamicObject>> batchQueryRoleDimGrp(Set<String> roleNumbers) {
        Map<String, List<DynamicObject>> result = new HashMap<>(roleNumbers.size());
        for (DynamicObject group : new HRBaseServiceHelper("hrcs_roledimgrp").loadDynamicObjectArray(
                new QFilter[]{new QFilter("role.number", "in", roleNumbers)})) {
            result.computeIfAbsent(group.getString("role.number"), key -> new ArrayList<>(4)).add(group);
        }
        return result;
    }

    private static DynamicObject[] query(String entity, String fields, QFilter filter) {
        // A null filter reads the whole entity.
        return new HRBaseServiceHelper(entity).queryOriginalArray(fields, filter == null ? new QFilter[0] : new QFilter[]{filter});
    }

    private static Map<Long, DynamicObject> queryDims(Collection<Long> dimIds) {
        return Arrays.stream(query("hrcs_dimension", "id,datasource,entitytype.number", new QFilter("id", "in", dimIds)))
                .collect(Collectors.toMap(it -> it.getLong("id"), it -> it, (a, b) -> a));
    }

    /**
     * The values {id, number, name} of a dimension whose field (id or number) is in values: base
     * data from the dimension's entity, HR business units from bos_org, org teams from
     * haos_adminorghr; an enum value (entry of the dimension) is its own id, number and name.
     */
    private static List<String[]> valueRows(DynamicObject dim, String field, List<String> values) {
        String entity;
        // String.valueOf turns a null datasource into "null", so the switch goes to default
        // instead of throwing.
        switch (String.valueOf(dim.getString("datasource"))) {
            case "enum":
                // An enum value stands for its own id, number and name. Values are matched in
                // memory, whatever field is passed.
                return new HRBaseServiceHelper("hrcs_dimension").loadDynamicObject(dim.getLong("id"))
                        .getDynamicObjectCollection("entry").stream().map(item -> item.getString("value"))
                        .filter(values::contains).map(value -> new String[]{value, value, value}).collect(Collectors.toList());
            case "hrbu":
                entity = "bos_org";
                break;
            case "orgteam":
                entity = "haos_adminorghr";
                break;
            default:
                entity = dim.getString("entitytype.number");
        }
        return Arrays.stream(query(entity, "id,number,name", new QFilter(field, "in", values)))
                .map(row -> new String[]{row.getString("id"), row.getString("number"), row.getString("name")})
                .collect(Collectors.toList());
    }

    /**
     * Org teams of the "dimId#structProjectId" keys whose field (orgteam.id or orgteam.number) is
     * listed, in that struct project or in 1010.
     */
    private static void otTriples(Map<String, List<String>> otDims, String field, Map<Long, List<Triple<Long, String, Long>>> outOt) {
        for (Map.Entry<String, List<String>> entry : otDims.entrySet()) {
            // "7#1001" gives dimension 7 and struct project 1001. The key needs both parts.
            String[] key = entry.getKey().split("#");
            Long dimId = Long.valueOf(key[0]);
            // Teams of the admin struct project count for every project, so both projects are
            // searched.
            List<Long> projects = Arrays.asList(Long.valueOf(key[1]), ADMIN_STRUCT_PROJECT);
            List<Triple<Long, String, Long>> triples = outOt.computeIfAbsent(dimId, k -> new ArrayList<>(16));
            for (DynamicObject struct : query("haos_adminorgstructure", "structproject.id,orgteam.id,orgteam.number",
                    new QFilter(field, "in", entry.getValue()).and(new QFilter("structproject", "in", projects)))) {
                Triple<Long, String, Long> triple = Triple.of(struct.getLong("structproject.id"),
                        struct.getString("orgteam.number"), struct.getLong("orgteam.id"));
                // Triple compares by its parts. A team seen in both projects, or seen earlier in
                // outOt, is kept once.
                if (!triples.contains(triple)) {
                    triples.add(triple);
                }
            }
        }
    }
}
