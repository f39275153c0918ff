/*
 * Tests PermPageCacheUtil, the role editor's typed view over a page cache. Business unit
 * functions, assigned apps and clouds, dimension values and field permissions are stored by page
 * id, so a second util on the same page sees earlier writes while another page loads afresh.
 */
package kd.hr.hrcs.bussiness.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.form.PageCache;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PermPageCacheUtilTest {

    @BeforeEach
    void load() {
        Runner.load(JSON.parseObject("""
                {"rows": {
                  "bos_devportal_bizapp": [{"id": "A-HR"}, {"id": "A-TM"}],
                  "bos_entityobject": [{"id": "hrpi_employee", "number": "hrpi_employee"}],
                  "hbss_hrbucafunc": [{"id": 801, "name": "人事管理", "entryentity": [{"bizapp": "A-HR", "entitytype": "hrpi_employee"}]},
                    {"id": 802, "name": "人才管理", "entryentity": [{"bizapp": "A-TM", "entitytype": "hrpi_employee"}]}],
                  "hrcs_dimension": [{"id": 41, "number": "sex", "name": "性别", "showtype": "checkbox", "datasource": "enum",
                    "entry": [{"id": 411, "value": "M"}, {"id": 412, "value": "F"}]}],
                  "hrcs_roledimension": [{"id": 51, "role": "R1", "dimension": 41}]}}
                """));
    }

    @Test
    void roleEditorCacheKeepsTypedValuesOfThePage() {
        PermPageCacheUtil cache = new PermPageCacheUtil(new PageCache("role-page"));
        assertEquals(7, cache.getKeyList().size());
        assertEquals(Set.of("801", "802"), cache.getAllHrBuCaMap().keySet());
        // Ids with no matching function, such as 899, are kept with a null value; 802's appId list
        // comes from the apps of its entries.
        cache.setAssignedHrBuCaSet(Set.of("802", "899"));
        Map<String, Map<String, Object>> assigned = cache.getAssignedHrBuCaMap();
        assertEquals(List.of("A-TM"), assigned.get("802").get("appId"));
        assertTrue(assigned.containsKey("899") && assigned.get("899") == null);

        // Each assigned app maps to the functions that have an entry for it, by id and name.
        cache.setAssignedAppSet(Set.of("A-HR"));
        assertEquals(Map.of("A-HR", Map.of("801", "人事管理")), cache.getAssignedAppHrBuCaMap());

        cache.addAssignedCloud(Set.of("C1", "C2"));
        cache.removeAssignedCloud(Set.of("C1"));
        assertEquals(Set.of("C2"), cache.getAssignedCloudSet());

        cache.setAssignedDimIntoCache("R1");
        // Reading through a new util on the same page id proves the dimension was written to the
        // page cache; enumList holds the entry values in order.
        Map<String, Object> dim = new PermPageCacheUtil(new PageCache("role-page")).getAssignedDimInfo().get("41");
        assertEquals("sex", dim.get("dimensionNumber"));
        assertEquals(List.of("M", "F"), dim.get("enumList"));

        cache.put("fieldPermCache", "{\"R1\": {}}");
        assertEquals(Set.of("R1"), cache.getFieldPermData().keySet());
        // A missing key gives an empty map, not null.
        assertTrue(cache.<Map<String, Object>>getMapData("nothing").isEmpty());
    }

    @Test
    void loadedBusinessUnitFunctionsStayAsFirstReadForThePage() {
        PermPageCacheUtil cache = new PermPageCacheUtil(new PageCache("role-page"));
        assertEquals(2, cache.getAllAppHrBuCaMap().size());
        // The first read is kept for the page, so the deletion of 802 is not seen there, while
        // other-page reads the store again and finds one.
        Store.delete("hbss_hrbucafunc", List.of(802L));
        assertEquals(2, cache.getAllAppHrBuCaMap().size());
        assertEquals(1, new PermPageCacheUtil(new PageCache("other-page")).getAllAppHrBuCaMap().size());
    }
}
