/*
 * Runs the two label upgrade services against tables loaded from a fixture and checks the
 * resulting rows by plain SQL: the dimension upgrade fills condition and display entries, and the
 * strategy filter upgrade sets flags and field keys. Each test reloads the fixture, so the alias
 * cleared in one test does not affect the others.
 */
package kd.hr.hrcs.bussiness.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.exception.KDException;
import kd.bos.host.Db;
import kd.bos.host.Runner;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The two label upgrades on the rows of examples/label-upgrade.json. */
class LabelUpgradeTest {

    @BeforeEach
    void load() throws Exception {
        Runner.load(JSON.parseObject(new String(Files.readAllBytes(Paths.get("../examples/label-upgrade.json")), StandardCharsets.UTF_8)));
    }

    /**
     * Collects each row's toString form; try-with-resources closes the DataSet even if iteration
     * throws.
     */
    private static List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        try (DataSet ds = Db.queryDataSet(sql, null)) {
            ds.forEach(row -> rows.add(row.toString()));
        }
        return rows;
    }

    @Test
    void dimensionUpgradeFillsConditionAndDisplayEntries() {
        assertTrue(new LabelDimensionUpgradeService().beforeExecuteSqlWithResult("1", "1", "hmp", "x.sql").isSuccess());
        // Field ids are the hashCode of alias plus field number, so the second use of hrpi_person,
        // aliased with δ1 and named with a 1, gets a different id.
        assertEquals(List.of("{fentryid=101, ffieldid=" + "hrpi_person.name".hashCode() + ", ffieldnumber=name, fentitynumberalias=hrpi_person, fentitynamealias=人员}",
                        "{fentryid=102, ffieldid=" + "hrpi_personδ1.gender".hashCode() + ", ffieldnumber=gender, fentitynumberalias=hrpi_personδ1, fentitynamealias=人员1}"),
                rows("select fentryid, ffieldid, ffieldnumber, fentitynumberalias, fentitynamealias from t_hrcs_lblobjcondentry order by fentryid"));
        assertEquals(List.of("{fentryid=201, ffieldnumber=LabelResult, ffieldname=标签结果}", "{fentryid=202, ffieldnumber=LabelTime, ffieldname=打标时间}",
                        "{fentryid=203, ffieldnumber=number, ffieldname=工号}"),
                rows("select fentryid, ffieldnumber, ffieldname from t_hrcs_lblobjdispentry order by fentryid"));
        // Only entries 201 and 203 get a multilingual name row.
        assertEquals(List.of("{fentryid=201, ffieldname=标签结果}", "{fentryid=203, ffieldname=工号}"),
                rows("select fentryid, ffieldname from t_hrcs_lblobjdispentry_l order by fentryid"));
    }

    @Test
    void dimensionUpgradeFailsOnAFieldWithoutAlias() {
        // Clearing field 11's alias makes the upgrade throw rather than return a result.
        Db.update("update t_hrcs_lblobjectfield set ffieldalias = null where fid = 11", null);
        assertThrows(KDException.class, () -> new LabelDimensionUpgradeService().beforeExecuteSqlWithResult("1", "1", "hmp", "x.sql"));
    }

    @Test
    void strategyFilterUpgradeCopiesTheFlagAndSetsFieldKeys() {
        assertTrue(new LabelStrategyFilterUpgradeService().afterExecuteSqlWithResult("1", "1", "hmp", "x.sql").isSuccess());
        // Aliased fields get alias.field as their key, while field 403 keeps its bare number;
        // fhasfilter is copied row by row.
        assertEquals(List.of("{fid=401, fhasfilter=1, ffieldkey=hrpi_person.name}", "{fid=402, fhasfilter=0, ffieldkey=hrpi_personδ1.gender}",
                        "{fid=403, fhasfilter=0, ffieldkey=number}"),
                rows("select fid, fhasfilter, ffieldkey from t_hrcs_lblpolicyfilter order by fid"));
    }
}
