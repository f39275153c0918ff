/*
 * Tests how FieldPageCustomQueryService turns entity metadata into field rows, each a map read
 * through the service's KEY_ID, KEY_NAME and KEY_ENTITYNUM keys. parseProperty lists top-level and
 * entry fields, optionally limited to chosen "id||name" pairs. parsePropertySub lists fields and
 * base-data sub-fields shaped by the param_showType and targetBdTypes parameters and a filter
 * text. Both tests read the hrcs_roledimension metadata.
 */
package kd.hr.hrcs.bussiness.service.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;

import kd.bos.entity.EntityMetadataCache;
import org.junit.jupiter.api.Test;

class FieldPageCustomQueryServiceTest {

    /**
     * Maps field rows to their ids in order, so whole lists can be compared.
     */
    private static List<String> ids(List<Map<String, String>> fields) {
        return fields.stream().map(field -> field.get(FieldPageCustomQueryService.KEY_ID)).collect(Collectors.toList());
    }

    @Test
    void fieldsOfAnEntityIncludeEntryFieldsAndBaseDataTargets() {
        FieldPageCustomQueryService service = new FieldPageCustomQueryService();
        List<Map<String, String>> fields = service.parseProperty(EntityMetadataCache.getDataEntityType("hrcs_roledimension"));
        assertEquals(List.of("role", "dimension", "bucafunc", "entitytype", "app", "propkey"), ids(fields));
        // The entry field keeps its id propkey, but its name carries the entry prefix:
        // entry.propkey.
        assertEquals("entry.propkey", fields.get(5).get(FieldPageCustomQueryService.KEY_NAME));
        // dimension is a base-data field, and its target entity is expected under KEY_ENTITYNUM.
        assertEquals("hrcs_dimension", fields.get(1).get(FieldPageCustomQueryService.KEY_ENTITYNUM));

        List<Map<String, String>> chosen = service.parseProperty(EntityMetadataCache.getDataEntityType("hrcs_roledimension"),
                List.of("propkey||entry.propkey", "role||role"));
        assertEquals(List.of("role", "propkey"), ids(chosen));
    }

    @Test
    void subFieldsFollowTheShowTypeTargetTypesAndFilter() {
        FieldPageCustomQueryService service = new FieldPageCustomQueryService();
        List<String> noDb = new ArrayList<>();
        Map<String, Object> params = new HashMap<>(Map.of("param_showType", "baseDataProp"));
        // noDb is an empty list here, and the filter "1=1" keeps everything the show type allows.
        List<String> bd = ids(service.parsePropertySub(EntityMetadataCache.getDataEntityType("hrcs_roledimension"), null, params, "1=1", noDb));
        assertTrue(bd.containsAll(List.of("role.createadmingrp", "dimension.hrbu", "bucafunc.bizapp", "app.bizcloud")));
        // Under baseDataProp, number sub-fields and the plain propkey field are expected to be
        // left out.
        assertTrue(bd.stream().noneMatch(id -> id.endsWith("number") || id.equals("propkey")));

        params.put("targetBdTypes", JSONArray.parseArray("[\"bos_entityobject\"]"));
        // With targetBdTypes, only fields whose base data is bos_entityobject are kept, both
        // sub-fields and the top-level entitytype.
        assertEquals(List.of("dimension.entitytype", "bucafunc.entitytype", "entitytype"),
                ids(service.parsePropertySub(EntityMetadataCache.getDataEntityType("hrcs_roledimension"), null, params, null, noDb)));

        params = new HashMap<>(Map.of("param_showType", "nonBaseDataProp"));
        // The filter text keeps ids starting with dimension and drops the listed ones by name.
        // Under nonBaseDataProp, that leaves dimension itself with its value and number
        // sub-fields.
        assertEquals(List.of("dimension", "dimension.value", "dimension.number"), ids(service.parsePropertySub(
                EntityMetadataCache.getDataEntityType("hrcs_roledimension"), null, params, "fieldid ftlike 'dimension%' and fieldid != 'dimension.name'"
                        + " and fieldid not in ('dimension.enable', 'dimension.isadminorg', 'dimension.datasource', 'dimension.showtype', 'dimension.entry',"
                        + " 'dimension.issyspreset', 'dimension.createtime')", noDb)));
    }
}
