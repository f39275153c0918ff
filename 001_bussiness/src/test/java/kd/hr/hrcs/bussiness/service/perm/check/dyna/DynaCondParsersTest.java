/*
 * Checks how dynamic-condition dimension values become fixed values for a user. resolve wraps the
 * values in one group under role R1, converts it with the registered condition map and the
 * per-dimension property types, asserts that the input still holds its type "2" values, and
 * returns the single converted group. vals renders each value as its text plus "+" when it
 * includes subordinates, sorted, so results compare regardless of order.
 */
package kd.hr.hrcs.bussiness.service.perm.check.dyna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.hr.hrcs.bussiness.DynaPermSession;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.DimValueGroup;
import org.junit.jupiter.api.Test;

class DynaCondParsersTest {

    /**
     * Type "2" marks a dynamic value, and project 1010 is set so the test can see it carried onto
     * the resolved value.
     */
    private static DimValue dyna(long condId) {
        DimValue value = new DimValue();
        value.setValType("2");
        value.setDynaCondId(condId);
        value.setStructProjectId(1010L);
        return value;
    }

    private static Map<Long, List<DimValue>> resolve(long userId, Map<Long, List<DimValue>> values, Map<Long, String> propTypes) {
        DimValueGroup group = new DimValueGroup();
        group.setDimValuesMap(values);
        Map<String, List<DimValueGroup>> groups = Map.of("R1", List.of(group));
        Map<String, List<DimValueGroup>> resolved = DynaCondConverter.groupDynaCondConvertClone(userId, groups, propTypes, DynaCondConverter.getDynaCondMap());
        // Only the first value of dimension 1 is read, so every call must include dimension 1.
        assertTrue(group.getDimValuesMap().get(1L).get(0).getValType().equals("2"), "the clone leaves the input as it was");
        return resolved.get("R1").get(0).getDimValuesMap();
    }

    private static List<String> vals(List<DimValue> values) {
        return values.stream().map(v -> v.getDimVal() + (v.isContainsSub() ? "+" : "")).sorted().collect(Collectors.toList());
    }

    @Test
    void resolvesTheUsersCompaniesDeptsAndEmptinessThroughADimensionGroup() {
        DynaPermSession.load();
        Map<Long, List<DimValue>> values = resolve(1001L, Map.of(1L, List.of(dyna(801), dyna(802)), 2L, List.of(dyna(803), dyna(804)),
                3L, List.of(dyna(805)), 4L, List.of(dyna(806)), 5L, List.of(dyna(806), dyna(999))),
                Map.of(1L, "long", 2L, "long", 3L, "long", 4L, "string", 5L, "long"));
        assertEquals(List.of("300", "300+"), vals(values.get(1L)));
        assertEquals(List.of("310", "310+", "320", "320+"), vals(values.get(2L)));
        assertEquals(List.of("DYNACOND_DIMVAL_NOTNULL_TAG"), vals(values.get(3L)));
        // On the string dimension, condition 806 gives an empty string and one space; on the long
        // dimension 5 it gives 0.
        assertEquals(List.of("", " "), vals(values.get(4L)));
        assertEquals(List.of("0"), vals(values.get(5L)), "an unknown condition is dropped");
        DimValue fixed = values.get(1L).get(1);
        assertEquals("1", fixed.getValType());
        assertEquals(1010L, fixed.getStructProjectId());
        assertTrue(fixed.isAdminContainsSub());
    }

    @Test
    void aUserWithoutPersonGetsMinusOne() {
        DynaPermSession.load();
        Map<Long, List<DimValue>> values = resolve(1003L, Map.of(1L, List.of(dyna(801)), 2L, List.of(dyna(804))), Map.of(1L, "long", 2L, "long"));
        // A user without a person gets -1 from condition 801 and -1 with subordinates from
        // condition 804.
        assertEquals(List.of("-1"), vals(values.get(1L)));
        assertEquals(List.of("-1+"), vals(values.get(2L)));
    }
}
