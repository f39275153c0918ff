/*
 * Tests the viewer forms that show a permission-init record's user dimensions and role data
 * ranges. Each test loads a fixture, opens a viewer with a recordId through PermInitSession.open,
 * which returns the column layout the form printed, and then compares the printed entry rows. An
 * org team dimension becomes one group column with a sub-column per struct project, keyed
 * "dimension#structProject", for example "41#1010". Multi-values are joined with ";", absent
 * values print empty, and a dimension flagged as all prints ALL.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import kd.bos.host.Runner;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

class PermInitDimViewersTest {

    @BeforeEach
    void load() {
        // Reloads the shared fixture before each test, because some tests replace the rows with
        // their own through Runner.load.
        PermInitSession.load();
    }

    @Test
    void userDimensionViewerShowsUserRowsWithValueNamesPerDimensionAndStructProject() {
        // Record 901 holds the user entries; the returned text contains the run-time columns the
        // viewer added.
        String shown = PermInitSession.open("hrcs_perminitdimview", "901");
        // Dimension 41 becomes a group column with one sub-column for each of struct projects 1010
        // and 2001.
        assertTrue(shown.contains("41#行政组织 行政组织 [41#1010 行政组织架构, 41#2001 财务架构]"), shown);
        assertTrue(shown.contains("dim_validstartmodel 有效期开始时间, dim_validendmodel 有效期结束时间,"), shown);
        // Lisi's row has no validity dates, so they print as null, while his org range and org
        // team cells print empty.
        assertEquals(List.of(
                "{id=0, seq=1, dim_usermodel=张三, dim_fileorgmodel=总部, dim_rolemodel=人事专员, dim_validstartmodel=2024-01-01, dim_validendmodel=2024-12-31,"
                        + " dim_customenablemodel=自定义范围, dim_bucafuncmodel=人事管理, dim_orgrangemodel=总部;分部, 41#1010=总部人力部, 41#2001=财务中心,"
                        + " 44=ALL, 45=, 42=P5;P6}",
                "{id=0, seq=2, dim_usermodel=李四, dim_fileorgmodel=分部, dim_rolemodel=薪酬专员, dim_validstartmodel=null, dim_validendmodel=null,"
                        + " dim_customenablemodel=与角色范围一致, dim_bucafuncmodel=薪酬管理, dim_orgrangemodel=, 41#1010=, 41#2001=,"
                        + " 44=薪酬经理;招聘专员, 45=分部, 42=}"),
                PermInitSession.rows("userdimentrymodel"));
    }

    @Test
    void validityAndOrgRangeColumnsAreHiddenWhenNotInUse() {
        // Replaces all loaded rows with a single record 902 whose only user entry has no validity
        // dates or org range and has dim_customenable "0".
        Runner.load(JSON.parseObject("{\"rows\": {\"bos_user\": [{\"id\": 1001, \"name\": \"张三\"}], \"hbss_hrbucafunc\": [{\"id\": 801, \"name\": \"人事管理\"}],"
                + "\"hrcs_perminitrecord\": [{\"id\": 902, \"userdimentry\": [{\"dim_user\": 1001, \"dim_bucafunc\": 801, \"dim_customenable\": \"0\"}]}]}}"));
        String shown = PermInitSession.open("hrcs_perminitdimview", "902");
        // Columns the record does not use still appear in the layout but are printed with a
        // "(hidden)" suffix.
        assertTrue(shown.contains("dim_validstartmodel 有效期开始时间 (hidden), dim_validendmodel 有效期结束时间 (hidden)"), shown);
        assertTrue(shown.contains("dim_orgrangemodel 业务组织范围 (hidden)]"), shown);
        // The viewer shows the single entry of record 902.
        assertEquals(1, PermInitSession.rows("userdimentrymodel").size());
    }

    @Test
    void dataRangeViewerShowsStructProjectsInCreationOrderAndValueNames() {
        // Record 900 holds the role data-range entries.
        String shown = PermInitSession.open("hrcs_roleinitdrview", "900");
        // the record lists 财务架构 first; the columns follow the struct projects' creation time
        assertTrue(shown.contains("columns [rdata_rolename 角色, rdata_bucafunc 职能类型, rdata_orgrange 业务组织范围,"
                + " 41#行政组织 行政组织 [41#1010 行政组织架构, 41#2001 财务架构], 44 岗位, 42 职级]"), shown);
        // The second role's org team cells are empty, and its dimension 44 prints ALL instead of a
        // value list.
        assertEquals(List.of(
                "{id=0, seq=1, rdata_rolename=人事专员, rdata_bucafunc=人事, rdata_orgrange=总部;分部, 41#1010=总部人力部, 41#2001=财务中心, 44=薪酬经理, 42=P5;P6}",
                "{id=0, seq=2, rdata_rolename=薪酬专员, rdata_bucafunc=薪酬, rdata_orgrange=分部, 41#1010=, 41#2001=, 44=ALL, 42=P6}"),
                PermInitSession.rows("roledataentrymodel"));
    }

    @Test
    void dataRangeViewerShowsAllInTheStructProjectColumnOfAnOrgTeamDimension() throws Exception {
        // The fixture is read raw so an entry can be added before it is loaded.
        JSONObject session = JSON.parseObject(Files.readString(Paths.get("../examples/perminit-forms.json")));
        // Adds to the first data-range entry of the first record a dimension-41 value with the all
        // flag for struct project 1010 only.
        session.getJSONObject("rows").getJSONArray("hrcs_perminitrecord").getJSONObject(0).getJSONArray("roledataentry").getJSONObject(0)
                .getJSONArray("roledatavalentry").add(JSON.parseObject("{\"rdata_dimension\": 41, \"rdata_isall\": true, \"rdata_structproject\": 1010}"));
        // The "steps" key is removed before loading, as PermInitSession.load also does.
        session.remove("steps");
        Runner.load(session);
        PermInitSession.open("hrcs_roleinitdrview", "900");
        // Index 1 is the second printed row, seq=2.
        String row = PermInitSession.rows("roledataentrymodel").get(1);
        // ALL lands only in the column of struct project 1010; the 2001 column of the same
        // dimension stays empty.
        assertTrue(row.contains("rdata_rolename=薪酬专员") && row.contains("41#1010=ALL, 41#2001=,"), row);
    }
}
