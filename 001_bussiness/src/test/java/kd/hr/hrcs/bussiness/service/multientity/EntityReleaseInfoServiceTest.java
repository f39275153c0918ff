/*
 * Tests lookups of release rows for query entities by name, and the helper lookups by business
 * apply type and extension id. In the loaded metadata, q1_ext (F2) inherits from q1 (F1), and the
 * extension's row is expected to win over its source. Each test first calls load, so the host
 * holds the given release rows beside fixed form-metadata rows and design-table inserts.
 */
package kd.hr.hrcs.bussiness.service.multientity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDException;
import kd.bos.host.Runner;
import org.junit.jupiter.api.Test;

class EntityReleaseInfoServiceTest {

    /**
     * Only the release rows change between tests. F2 is always the extension of F1, while F3 (q2)
     * has no extension, so q2 is resolved from its own rows alone.
     */
    private static void load(String releaseRows) {
        Runner.load(JSON.parseObject("{\"rows\": {\"hrcs_entityreleaseinfo\": [" + releaseRows + "],"
                + "\"bos_formmeta\": [{\"id\": \"F1\", \"number\": \"q1\", \"modeltype\": \"QueryListModel\", \"inheritpath\": \" \"},"
                + " {\"id\": \"F2\", \"number\": \"q1_ext\", \"modeltype\": \"QueryListModel\", \"inheritpath\": \"F1\"}]},"
                + "\"sql\": [\"insert into t_meta_entitydesign (fid, fnumber, fmodeltype, fparentid) values ('F1', 'q1', 'QueryListModel', null)\","
                + " \"insert into t_meta_entitydesign (fid, fnumber, fmodeltype, fparentid) values ('F2', 'q1_ext', 'QueryListModel', 'F1')\","
                + " \"insert into t_meta_entitydesign (fid, fnumber, fmodeltype, fparentid) values ('F3', 'q2', 'QueryListModel', null)\"]}"));
    }

    @Test
    void theExtensionsReleaseInfoIsPreferredOverTheSources() {
        load("{\"id\": 1, \"queryentityname\": \"q1\", \"datasourcetype\": \"ALGO\"}, {\"id\": 2, \"queryentityname\": \"q1_ext\", \"datasourcetype\": \"ES\"},"
                + " {\"id\": 3, \"queryentityname\": \"q2\", \"datasourcetype\": \"KSQL\", \"bizapplytype\": \"2\"}");
        assertEquals("ES", EntityReleaseInfoService.getEntityReleaseInfoByName("q1").getString("datasourcetype"));
        assertEquals("KSQL", EntityReleaseInfoService.getEntityReleaseInfoByName("q2").getString("datasourcetype"));
        // q9 has neither a release row nor metadata, so null is expected rather than an exception.
        assertNull(EntityReleaseInfoService.getEntityReleaseInfoByName("q9"));
        assertEquals(List.of("q2"), EntityReleaseInfoService.findQueryentitynameByBizapplytype("2"));
        assertEquals(List.of("F2"), EntityReleaseInfoService.findExtentQueryentityId());
        assertTrue(EntityReleaseInfoService.isExtentQueryentity("F2"));
    }

    @Test
    void twoRowsWithoutTheExtensionsAreAmbiguous() {
        load("{\"id\": 1, \"queryentityname\": \"q2\"}, {\"id\": 2, \"queryentityname\": \"q2\"}");
        // With two rows for q2 and no extension to choose between them, a KDException is expected.
        // After q2's rows are deleted, the same lookup is expected to return null.
        assertThrows(KDException.class, () -> EntityReleaseInfoService.getEntityReleaseInfoByName("q2"));
        EntityReleaseInfoService.deleteByEntityNumber("q2");
        assertNull(EntityReleaseInfoService.getEntityReleaseInfoByName("q2"));
    }
}
