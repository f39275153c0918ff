/*
 * Checks that custom data source 702 gives one row per admin org, 310 and 320, for a known pair of
 * ids, and each row carries the employee id passed in. An unknown pair of ids gives no rows.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.host.Store;
import kd.hr.hrcs.bussiness.DynaPermSession;
import org.junit.jupiter.api.Test;

class PermDiyDataServiceTest {

    @Test
    void joinsEachCustomServiceOnceIntoRows() {
        DynaPermSession.load();
        List<Map<String, Object>> rows = new PermDiyDataService().getDiyData(Store.load("hrcs_dynadatasource", 702L), 5001L, 6001L);
        assertEquals(List.of(310L, 320L), rows.stream().map(row -> row.get("adminorg_id")).sorted().collect(Collectors.toList()));
        rows.forEach(row -> assertEquals(6001L, row.get("employee")));
        assertEquals(List.of(), new PermDiyDataService().getDiyData(Store.load("hrcs_dynadatasource", 702L), 5009L, 6009L));
    }
}
