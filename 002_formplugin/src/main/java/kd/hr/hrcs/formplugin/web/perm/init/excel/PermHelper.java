/*
 * Builds the member-role rows of the permission-init workbooks in three passes inside getRole.
 * First it fills a role-side function map from business-org rows, role value groups and controlled
 * dimensions, each keyed by role id and function id through function(), which creates each
 * FunctionType on first sight. Second, when members are wanted, it reads the user-role relations
 * grouped by role, and then their own value groups and data rules in bulk, keyed by relation id.
 * Third, each input role becomes either itself or one copy per relation; custom relations get
 * functions rebuilt by customFuns and rules added by addRules. dims only looks value names up, so
 * valueNames must see the same groups that dims later reads.
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.init.PermInitServiceHelper;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * Expands roles into the rows of the permission-init workbooks: each role's HR functions
 * (hrcs_rolebu, with their business orgs, and hrcs_roledimgrp) with the dimension value groups of
 * the function (values by struct project for org-team dimensions), or the dimensions the function is
 * controlled by (hrcs_roledimension) when it has no group; and, per user the role is assigned to
 * (hrcs_userrolerelat), a member row with the user's permission-file org, validity and range
 * property, the user's own value groups and data rules when the range is custom.
 */
public class PermHelper {

    /**
     * Shared by the role groups and the user groups so that dims and valueNames can read
     * entry.dimension, entry.isall, entry.structproject and entry.dimval from either kind of
     * record; the role query prefixes role, the user query userrolerelat.
     */
    private static final String GRP_FIELDS = "id,bucafunc,entry.dimension,entry.isall,entry.structproject,entry.dimval";

    /**
     * Same as the four-argument form with withMember true, so roles with assignments come back as
     * one row per assigned user.
     */
    public static List<MemberRoleSheet> getRole(Consumer<Triple<String, Long, Long>> feedbackProgress,
            List<MemberRoleSheet> roles, boolean queryDimValue) {
        return getRole(feedbackProgress, roles, queryDimValue, true);
    }

    /**
     * withMember: one row per user the role is assigned to (a role assigned to nobody keeps one row
     * without a member); else the roles themselves with their functions. queryDimValue: the value
     * names of the dimensions are read (else only the dimensions and struct projects).
     */
    public static List<MemberRoleSheet> getRole(Consumer<Triple<String, Long, Long>> feedbackProgress,
            List<MemberRoleSheet> roles, boolean queryDimValue, boolean withMember) {
        // A set, so a role listed twice is queried once, though the loop over roles below still
        // emits rows for each listing.
        Set<String> roleIds = roles.stream().map(MemberRoleSheet::getRoleId).collect(Collectors.toSet());
        // Role id to function id to function; the inner LinkedHashMap keeps functions in the order
        // first met: business-org rows, then value groups, then controlled dimensions.
        Map<String, Map<Long, MemberRoleSheet.FunctionType>> roleFuns = new HashMap<>(roleIds.size());
        // A function is registered even when the row has no business org, so a function held
        // without orgs still appears with an empty org list.
        for (DynamicObject roleBu : new HRBaseServiceHelper("hrcs_rolebu").query("role,hrbucafunc,bu",
                new QFilter[]{new QFilter("role", "in", roleIds)})) {
            MemberRoleSheet.FunctionType fun = function(roleFuns, roleBu.getString("role"), roleBu.getLong("hrbucafunc"));
            if (roleBu.getDynamicObject("bu") != null) {
                fun.getBuOrgs().add(Pair.of(roleBu.getString("bu.number"), roleBu.getString("bu.name")));
            }
        }
        // Read once and used twice: to collect the value ids whose names are needed, then to build
        // the dimensions.
        DynamicObject[] roleGroups = new HRBaseServiceHelper("hrcs_roledimgrp").query("role," + GRP_FIELDS,
                new QFilter[]{new QFilter("role", "in", roleIds)});
        // Without names, dims finds no value for any entry and adds none, leaving only dimensions
        // and struct projects.
        Map<Long, Map<String, Pair<String, String>>> names = queryDimValue ? valueNames(roleGroups) : Collections.emptyMap();
        for (DynamicObject group : roleGroups) {
            // A function with several groups gets the dimensions of each, every Dim carrying the
            // id of the group it came from.
            function(roleFuns, group.getString("role.id"), group.getLong("bucafunc.id")).getDims().addAll(dims(group, names, queryDimValue));
        }
        // Must run after the groups: a function counts as grouped when any of its dimensions has a
        // non-zero group id, and then the dimensions it is controlled by are not added.
        for (DynamicObject roleDim : new HRBaseServiceHelper("hrcs_roledimension").query("role,dimension,bucafunc",
                new QFilter[]{new QFilter("role", "in", roleIds)})) {
            MemberRoleSheet.FunctionType fun = function(roleFuns, roleDim.getString("role.id"), roleDim.getLong("bucafunc.id"));
            DynamicObject dimension = roleDim.getDynamicObject("dimension");
            boolean grouped = fun.getDims().stream().anyMatch(dim -> dim.getGroupId() != 0L);
            // Group id 0 marks a dimension not taken from a group; a dimension already present by
            // id is not added again, e.g. two rows for dimension 5 on one ungrouped function yield
            // one Dim.
            if (dimension != null && !grouped && fun.getDims().stream().noneMatch(dim -> dim.getId() == dimension.getLong("id"))) {
                fun.getDims().add(dim(0L, dimension, false));
            }
        }
        // Reported once, between building the role side and reading the members.
        feedbackProgress.accept(Triple.of(ResManager.loadKDString("解析中", "PermSheetHelper_62", "hrmp-hrcs-formplugin"), 100L, 50L));

        List<MemberRoleSheet> result = new ArrayList<>(roles.size());
        // Empty when members are not wanted, which sends every role through the no-relation branch
        // below.
        Map<String, List<DynamicObject>> relations = withMember ? relations(roleIds) : Collections.emptyMap();
        Map<Long, List<DynamicObject>> userGroups = withMember ? userGroups(relations) : Collections.emptyMap();
        // Names for all users' groups are resolved in one call; with no user groups valueNames
        // returns an empty map without calling the service.
        Map<Long, Map<String, Pair<String, String>>> userNames = queryDimValue
                ? valueNames(userGroups.values().stream().flatMap(List::stream).toArray(DynamicObject[]::new)) : Collections.emptyMap();
        Map<Long, List<DynamicObject>> userRules = withMember ? userRules(relations) : Collections.emptyMap();
        for (MemberRoleSheet role : roles) {
            // Non-custom members of the same role share this list and its FunctionType objects, so
            // a change to one member's functions shows in the others.
            List<MemberRoleSheet.FunctionType> funs = new ArrayList<>(roleFuns.getOrDefault(role.getRoleId(), Collections.emptyMap()).values());
            List<DynamicObject> roleRelations = relations.getOrDefault(role.getRoleId(), Collections.emptyList());
            // A role with no relation, or every role when members are not wanted, is returned as
            // the same object it came in as, with its functions set.
            if (roleRelations.isEmpty()) {
                role.setFuns(funs);
                result.add(role);
                continue;
            }
            for (DynamicObject relation : roleRelations) {
                // Each member starts from a fresh sheet holding only the role id, number, name and
                // property.
                MemberRoleSheet member = copy(role);
                member.setMemberNumber(relation.getString("user.number"));
                member.setMemberName(relation.getString("user.name"));
                member.setOrgNumber(relation.getString("permfile.org.number"));
                member.setOrgName(relation.getString("permfile.org.name"));
                member.setValidStart(relation.getDate("validstart"));
                member.setValidEnd(relation.getDate("validend"));
                boolean custom = relation.getBoolean("customenable");
                // Written as the strings "1" and "0".
                member.setCustomEnable(custom ? "1" : "0");
                // A custom relation with no groups of its own still gets every role function,
                // without business orgs and with the role's dimensions copied under group id 0.
                member.setFuns(custom ? customFuns(funs, userGroups.getOrDefault(relation.getLong("id"), Collections.emptyList()), userNames,
                        queryDimValue) : funs);
                // Data rules are read only for custom relations; those of a non-custom relation
                // are ignored.
                if (custom) {
                    addRules(member, userRules.getOrDefault(relation.getLong("id"), Collections.emptyList()));
                }
                result.add(member);
            }
        }
        return result;
    }

    /**
     * The name is read when a (role, function) pair is first seen, so the same function is looked
     * up again under another role; a missing function record leaves the name null.
     */
    private static MemberRoleSheet.FunctionType function(Map<String, Map<Long, MemberRoleSheet.FunctionType>> roleFuns, String roleId, long funcId) {
        return roleFuns.computeIfAbsent(roleId, key -> new LinkedHashMap<>()).computeIfAbsent(funcId, id -> {
            DynamicObject func = new HRBaseServiceHelper("hbss_hrbucafunc").queryOne("name", id);
            return new MemberRoleSheet.FunctionType(id, func == null ? null : func.getString("name"));
        });
    }

    /**
     * enable is parsed as an integer, null or empty read as 0, and a non-numeric value throws
     * NumberFormatException; a null datasource becomes the string "null" through String.valueOf.
     */
    private static MemberRoleSheet.Dim dim(long groupId, DynamicObject dimension, boolean isAll) {
        String enable = dimension.getString("enable");
        return new MemberRoleSheet.Dim(groupId, dimension.getLong("id"), dimension.getString("name"), dimension.getString("number"),
                enable == null || enable.isEmpty() ? 0 : Integer.parseInt(enable), String.valueOf(dimension.getString("datasource")), isAll);
    }

    /** The dimensions of a value group: values (name, number), under their struct project when they have one. */
    private static List<MemberRoleSheet.Dim> dims(DynamicObject group, Map<Long, Map<String, Pair<String, String>>> names, boolean queryDimValue) {
        // One Dim per dimension id in entry order; the first entry of a dimension fixes its group
        // id and isall, later entries only add values.
        Map<Long, MemberRoleSheet.Dim> dims = new LinkedHashMap<>();
        // Dimension id to struct-project number to (number, name, values); a project appears even
        // when none of its values is resolved.
        Map<Long, Map<String, Triple<String, String, Set<Pair<String, String>>>>> projects = new HashMap<>();
        for (DynamicObject entry : group.getDynamicObjectCollection("entry")) {
            DynamicObject dimension = entry.getDynamicObject("dimension");
            if (dimension == null) {
                continue;
            }
            MemberRoleSheet.Dim dim = dims.computeIfAbsent(dimension.getLong("id"), id -> dim(group.getLong("id"), dimension, entry.getBoolean("isall")));
            DynamicObject project = entry.getDynamicObject("structproject");
            // Entries without a struct project put their value on the Dim itself, others into
            // their project's set, e.g. two entries of dimension 5 under project P1 share one
            // triple.
            Set<Pair<String, String>> values = project == null ? dim.getDimValues() : projects.computeIfAbsent(dim.getId(), id -> new LinkedHashMap<>())
                    .computeIfAbsent(project.getString("number"), number -> Triple.of(number, project.getString("name"), new HashSet<>())).getRight();
            // Null when the value was not resolved or names were not queried.
            Pair<String, String> value = names.getOrDefault(dim.getId(), Collections.emptyMap()).get(entry.getString("dimval"));
            // A dimension marked all keeps no values; an unresolved value is dropped without
            // notice.
            if (queryDimValue && !dim.isAll() && value != null) {
                values.add(value);
            }
        }
        // Added once filled: a triple's hash follows its values.
        projects.forEach((dimId, byNumber) -> dims.get(dimId).getStructProject().addAll(byNumber.values()));
        return new ArrayList<>(dims.values());
    }

    /** Value id to (name, number) per dimension, for the values of the groups. */
    private static Map<Long, Map<String, Pair<String, String>>> valueNames(DynamicObject[] groups) {
        // Dimension id to the value ids to resolve; a value used by several groups is listed more
        // than once.
        Map<Long, List<String>> values = new HashMap<>();
        for (DynamicObject group : groups) {
            for (DynamicObject entry : group.getDynamicObjectCollection("entry")) {
                // Entries without a dimension, without a value or marked all need no name.
                if (entry.getDynamicObject("dimension") != null && entry.getString("dimval") != null && !entry.getBoolean("isall")) {
                    values.computeIfAbsent(entry.getLong("dimension.id"), id -> new ArrayList<>()).add(entry.getString("dimval"));
                }
            }
        }
        // With nothing to resolve the service is not called.
        return values.isEmpty() ? Collections.emptyMap() : PermInitServiceHelper.structDimInfo(values);
    }

    /**
     * Sorted by user number and grouped into a LinkedHashMap of lists, so a role's members come
     * out in user-number order; roles nobody holds have no key.
     */
    private static Map<String, List<DynamicObject>> relations(Set<String> roleIds) {
        return Arrays.stream(new HRBaseServiceHelper("hrcs_userrolerelat").query("id,user,role,permfile,customenable,validstart,validend",
                new QFilter[]{new QFilter("role", "in", roleIds)}, "user.number"))
                .collect(Collectors.groupingBy(relation -> relation.getString("role.id"), LinkedHashMap::new, Collectors.toList()));
    }

    /**
     * Value groups of every relation in one query, grouped by relation id; a relation without
     * groups has no key.
     */
    private static Map<Long, List<DynamicObject>> userGroups(Map<String, List<DynamicObject>> relations) {
        Set<Long> ids = relations.values().stream().flatMap(List::stream).map(it -> it.getLong("id")).collect(Collectors.toSet());
        return Arrays.stream(new HRBaseServiceHelper("hrcs_userroledimgrp").query("userrolerelat," + GRP_FIELDS,
                new QFilter[]{new QFilter("userrolerelat", "in", ids)})).collect(Collectors.groupingBy(it -> it.getLong("userrolerelat.id")));
    }

    /**
     * Data rules of every relation in one query, grouped by the relation id read from
     * userrolerelate.
     */
    private static Map<Long, List<DynamicObject>> userRules(Map<String, List<DynamicObject>> relations) {
        Set<Long> ids = relations.values().stream().flatMap(List::stream).map(it -> it.getLong("id")).collect(Collectors.toSet());
        return Arrays.stream(new HRBaseServiceHelper("hrcs_userdatarule").query(
                "userrolerelate,bizapp,entitytype,permitem,datarule,bddataruleentry.propkey,bddataruleentry.datarule",
                new QFilter[]{new QFilter("userrolerelate", "in", ids)})).collect(Collectors.groupingBy(it -> it.getLong("userrolerelate.id")));
    }

    /** The role's functions with the dimensions of the user's own value groups (business orgs are the user's to fill). */
    private static List<MemberRoleSheet.FunctionType> customFuns(List<MemberRoleSheet.FunctionType> roleFuns, List<DynamicObject> groups,
            Map<Long, Map<String, Pair<String, String>>> names, boolean queryDimValue) {
        // Fresh functions in role order carrying only id and name, so nothing of the role's own
        // functions is shared with the member.
        Map<Long, MemberRoleSheet.FunctionType> funs = new LinkedHashMap<>();
        roleFuns.forEach(fun -> funs.put(fun.getId(), new MemberRoleSheet.FunctionType(fun.getId(), fun.getName())));
        for (DynamicObject group : groups) {
            // Groups for a function the role does not have are dropped.
            MemberRoleSheet.FunctionType fun = funs.get(group.getLong("bucafunc.id"));
            if (fun != null) {
                fun.getDims().addAll(dims(group, names, queryDimValue));
            }
        }
        // A function without groups of the user keeps the dimensions it is controlled by, with no values.
        roleFuns.forEach(roleFun -> {
            MemberRoleSheet.FunctionType fun = funs.get(roleFun.getId());
            // Always found, since funs was filled from roleFuns; the copies take group id 0, and
            // distinct keeps one of any copies Dim.equals finds equal.
            if (fun.getDims().isEmpty()) {
                roleFun.getDims().stream().map(dim -> new MemberRoleSheet.Dim(0L, dim.getId(), dim.getName(), dim.getNumber(), dim.getEnable(),
                        dim.getDataSource(), dim.isAll())).distinct().forEach(fun.getDims()::add);
            }
        });
        return new ArrayList<>(funs.values());
    }

    private static void addRules(MemberRoleSheet member, List<DynamicObject> rules) {
        // Names of every permission item in one query; a rule whose item is not found gets a null
        // name.
        Set<String> permItemIds = rules.stream().map(rule -> rule.getString("permitem")).collect(Collectors.toSet());
        Map<String, String> permItems = Arrays.stream(new HRBaseServiceHelper("perm_permitem").query("id,name",
                new QFilter[]{new QFilter("id", "in", permItemIds)})).collect(Collectors.toMap(it -> it.getString("id"), it -> it.getString("name")));
        for (DynamicObject rule : rules) {
            // A rule without its own data rule still contributes its base-data rows.
            if (rule.getDynamicObject("datarule") != null) {
                member.getDataRules().add(new MemberRoleSheet.DataRule(rule.getString("bizapp.number"), rule.getString("bizapp.name"),
                        rule.getString("entitytype.number"), rule.getString("entitytype.name"), permItems.get(rule.getString("permitem")),
                        rule.getString("datarule.number"), rule.getString("datarule.name")));
            }
            // One base-data rule per entry; the field's display name comes from the entity's
            // metadata and is null when the entity has no field with that key.
            for (DynamicObject bdRule : rule.getDynamicObjectCollection("bddataruleentry")) {
                String propKey = bdRule.getString("propkey");
                IDataEntityProperty prop = EntityMetadataCache.getDataEntityType(rule.getString("entitytype.number")).getAllFields().get(propKey);
                member.getBaseDataRules().add(new MemberRoleSheet.BaseDataRule(rule.getString("bizapp.number"), rule.getString("bizapp.name"),
                        rule.getString("entitytype.number"), rule.getString("entitytype.name"), propKey,
                        prop == null ? null : prop.getDisplayName().getLocaleValue(), bdRule.getString("datarule.number"), bdRule.getString("datarule.name")));
            }
        }
    }

    /**
     * Only these four values are carried; the caller sets members and functions.
     */
    private static MemberRoleSheet copy(MemberRoleSheet role) {
        MemberRoleSheet member = new MemberRoleSheet();
        member.setRoleId(role.getRoleId());
        member.setRoleNumber(role.getRoleNumber());
        member.setRoleName(role.getRoleName());
        member.setRoleProperty(role.getRoleProperty());
        return member;
    }
}
