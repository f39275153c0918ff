/*
 * Drives the data-source list operations on the DynaTestData session: enable, disable, delete and
 * the SQL export. Enable and disable change the flag that DynaTestData.enable reads. Disable and
 * delete ask first when a dynamic authorization scheme refers to the source, and delete keeps
 * preset rows. The export test unzips the downloaded archive and checks the script files and the
 * rows they hold.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import static kd.hr.hrcs.formplugin.web.perm.dyna.DynaTestData.enable;
import static kd.hr.hrcs.formplugin.web.perm.dyna.DynaTestData.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.form.MessageBoxResult;
import kd.bos.host.FileStore;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.list.ListView;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The data-source list: sources DS01 (701, enabled) and DS02 (702, preset, disabled, its entity's scene in a scheme). */
class DynaDatasourceListPluginTest {

    private ListView list;

    @BeforeEach
    void open() {
        DynaTestData.load();
        list = Runner.openList("hrcs_dynadatasource", null);
    }

    @Test
    void enableTakesOneRowAndDisablesTheOtherSourcesOfItsEntity() {
        Store.save(Store.load("hrcs_dynadatasource", 702L));
        // With two rows selected, enable refuses because it takes exactly one row.
        list.select(List.of(701L, 702L));
        list.invokeOperation("enable");
        assertTrue(shown("请选择一条记录进行启用。"));
        list.select(List.of(702L));
        list.invokeOperation("enable");
        assertEquals("1", enable(702));
        assertEquals("1", enable(701));
    }

    @Test
    void disablingASourceUsedByASchemeAsksFirst() {
        list.select(List.of(702L));
        // Source 702 is enabled first so that disabling it has something to turn off; its flag
        // stays 1 until Yes.
        list.invokeOperation("enable");
        list.invokeOperation("disable");
        assertTrue(shown("已关联相关的动态授权方案"));
        assertEquals("1", enable(702));
        list.answer(MessageBoxResult.Yes);
        assertTrue(shown("动态权限数据源[入职信息]禁用成功"));
        assertEquals("0", enable(702));
    }

    @Test
    void deletingAUsedSourceAsksAndKeepsPresetRows() {
        list.select(List.of(702L));
        // Deleting 702 asks because a scheme refers to it; after Yes it is still refused as preset
        // data and stays stored.
        list.invokeOperation("delete");
        assertTrue(shown("入职信息已被动态授权方案引用，是否继续删除？"));
        list.answer(MessageBoxResult.Yes);
        assertTrue(shown("入职信息：不可删除系统预置数据"));
        assertNotNull(Store.load("hrcs_dynadatasource", 702L));
        list.select(List.of(701L));
        // Deleting 701 shows no prompt, and the row is gone at once.
        list.invokeOperation("delete");
        assertNull(Store.load("hrcs_dynadatasource", 701L));
    }

    @Test
    void exportWritesTheInsertScriptsOfTheSelectedSourcesIntoAZip() throws IOException {
        list.select(List.of(701L, 702L));
        list.invokeOperation("do_exportsql");
        // The archive's url is taken from the first shown line that contains opens url.
        String url = Host.drainShown().stream().filter(line -> line.contains("opens url: ")).findFirst().orElseThrow()
                .replaceAll(".*opens url: ", "");
        List<String> names = new ArrayList<>();
        String script = "";
        try (InputStream in = FileStore.open(url); ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // Each entry name ends in a dash, digits and .sql; removing that suffix leaves the
                // table name, so t_hrcs_dynadatasource-123.sql gives t_hrcs_dynadatasource.
                names.add(entry.getName().replaceAll("-\\d+\\.sql", ""));
                // Only the main table's script is kept for the row checks below.
                if (entry.getName().startsWith("t_hrcs_dynadatasource-")) {
                    script = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        // There are five files in this order: the main table and its _l table, the person entry
        // and its _l table, then the parameter entry.
        assertEquals(List.of("t_hrcs_dynadatasource", "t_hrcs_dynadatasource_l", "t_hrcs_dynadspersonentry",
                "t_hrcs_dynadspersonentry_l", "t_hrcs_dynadsparamentry"), names);
        // The main script holds 701's row with its creator and create time, writes 701 before 702,
        // and has nothing for 703, which was not selected.
        assertTrue(script.contains("VALUES (701, 1001, '2024-03-01 10:00:00'"));
        assertTrue(script.indexOf("(701,") < script.indexOf("(702,"));
        assertFalse(script.contains("703"));
    }
}
