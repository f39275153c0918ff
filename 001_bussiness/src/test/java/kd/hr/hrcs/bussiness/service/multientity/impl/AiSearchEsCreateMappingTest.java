/*
 * Tests how AiSearchEsCreateMapping builds an Elasticsearch index mapping from a QueryEntity
 * against a local SearchServer. Each test starts the server, wraps it in an EsStorage and calls
 * createMapping with a query over hrpi_employee joined to hrpi_person. It then reads the stored
 * mapping properties back from the server. The sync scheme rows loaded by scheme decide whether
 * the joined entity becomes a nested or an object field, and which of its fields it holds.
 * Entities whose select fields include an entry are expected to be refused.
 */
package kd.hr.hrcs.bussiness.service.multientity.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.bos.host.Runner;
import kd.bos.host.SearchServer;
import kd.bos.metadata.entity.QueryEntity;
import kd.hr.hbp.business.service.query.es.storage.EsStorage;
import org.junit.jupiter.api.Test;

class AiSearchEsCreateMappingTest {

    /**
     * Every SearchServer.start and EsStorage in this class uses this port, so the storage under
     * test and the read-back checks reach the same server.
     */
    private static final int PORT = 19295;

    /**
     * Each alias becomes one selectFields element, so ("leavedate", "person.number") gives
     * [{"alias": "leavedate"}, {"alias": "person.number"}]. The join on FKProperty person is what
     * ties hrpi_person.* aliases to the joined entity.
     */
    private static QueryEntity employeeQuery(String... selects) {
        String fields = String.join(",", List.of(selects).stream().map(s -> "{\"alias\": \"" + s + "\"}").toList());
        return com.alibaba.fastjson2.JSON.parseObject("{\"key\": \"hrpi_empquery\", \"entityName\": \"hrpi_employee\","
                + "\"joinEntitys\": [{\"entityName\": \"hrpi_person\", \"FKProperty\": \"person\"}], \"selectFields\": [" + fields + "]}",
                QueryEntity.class);
    }

    private static JSONObject properties(String index) {
        return SearchServer.start(PORT, null, null).indices().get(index).getJSONObject("mappings").getJSONObject("properties");
    }

    /**
     * modelType and arrayField fill the single relation entry of scheme 801 for hrpi_person. The
     * second test uses "1" with no array field, then "3" with "name".
     */
    private static void scheme(String modelType, String arrayField) {
        Runner.load(JSON.parseObject("{\"rows\": {\"bos_entityobject\": [{\"id\": \"hrpi_empquery\", \"number\": \"hrpi_empquery\"}],"
                + "\"hrcs_essyncschemecfig\": [{\"id\": 801, \"number\": \"S01\", \"queryentity\": \"hrpi_empquery\", \"queryrelationenrtry\":"
                + " [{\"childentityalias\": \"hrpi_person\", \"modeltype\": \"" + modelType + "\", \"arrayfiled\": \"" + arrayField + "\"}]}]}}"));
    }

    @Test
    void theIndexIsMadeAfreshWithTheQueryEntitysMapping() {
        Runner.load(new JSONObject());
        SearchServer.start(PORT, null, null);
        EsStorage storage = new EsStorage("127.0.0.1", PORT, null, null);
        // Index q1 already exists under alias old before createMapping, and the test expects it to
        // be made afresh, with alias hr and the new mapping.
        storage.createIndex("old", "q1", null);
        new AiSearchEsCreateMapping().createMapping(storage, employeeQuery("leavedate", "person.number", "hrpi_person.name"), "q1");

        JSONObject held = SearchServer.start(PORT, null, null).indices().get("q1");
        assertTrue(held.getJSONObject("aliases").containsKey("hr"));
        JSONObject properties = properties("q1");
        // Besides the three selected fields, id and person.id are expected, and hrpi_person.name
        // is folded into one hrpi_person key. Both lists are sorted, so key order does not matter.
        assertEquals(List.of("hrpi_person", "leavedate", "person.number", "id", "person.id").stream().sorted().toList(),
                properties.keySet().stream().sorted().toList());
        assertEquals("date", properties.getJSONObject("leavedate").getString("type"));
        assertEquals("long", properties.getJSONObject("person.id").getString("type"));
        JSONObject person = properties.getJSONObject("hrpi_person");
        assertEquals("nested", person.getString("type"));
        // The joined name field is expected as localised keys such as name_l.zh_CN and
        // name_l.GLang rather than a plain name, each with its own analyzers.
        JSONObject name = person.getJSONObject("properties").getJSONObject("name_l.zh_CN");
        assertEquals("ik_max_word", name.getString("analyzer"));
        assertEquals("ik_smart", name.getString("search_analyzer"));
        assertTrue(person.getJSONObject("properties").containsKey("name_l.GLang"));
    }

    @Test
    void theSchemeMakesAJoinedEntityAnObjectOrItsArrayFields() {
        SearchServer.start(PORT, null, null);
        EsStorage storage = new EsStorage("127.0.0.1", PORT, null, null);
        scheme("1", "");
        new AiSearchEsCreateMapping().createMapping(storage, employeeQuery("hrpi_person.number"), "q2");
        JSONObject person = properties("q2").getJSONObject("hrpi_person");
        assertEquals("object", person.getString("type"));
        // Under model type 1 the joined entity is expected as an object holding id and the
        // selected number, in that order.
        assertEquals(List.of("id", "number"), List.copyOf(person.getJSONObject("properties").keySet()));

        // A second createMapping on q2 with another scheme replaces the earlier mapping. Under
        // model type 3 with array field name, the object is expected to hold id, the name field
        // and its localised keys, and no longer the selected number.
        scheme("3", "name");
        new AiSearchEsCreateMapping().createMapping(storage, employeeQuery("hrpi_person.number"), "q2");
        person = properties("q2").getJSONObject("hrpi_person");
        assertEquals("object", person.getString("type"));
        assertEquals(List.of("id", "name_l.zh_CN", "name_l.GLang", "name"), List.copyOf(person.getJSONObject("properties").keySet()));
    }

    @Test
    void entitiesWithEntriesAndAnExistingIndexNameAreRefused() {
        Runner.load(new JSONObject());
        SearchServer.start(PORT, null, null);
        EsStorage storage = new EsStorage("127.0.0.1", PORT, null, null);
        QueryEntity withEntry = com.alibaba.fastjson2.JSON.parseObject("{\"key\": \"q3\", \"entityName\": \"hrcs_essyncschemecfig\","
                + "\"selectFields\": [{\"alias\": \"queryrelationenrtry\"}]}", QueryEntity.class);
        KDBizException error = assertThrows(KDBizException.class, () -> new AiSearchEsCreateMapping().createMapping(storage, withEntry, "q3"));
        // The exact message text is compared, with the entity number in brackets.
        assertEquals("实体[hrcs_essyncschemecfig]包含分录数据，目前不支持此类型实体同步ES数据!", error.getMessage());

        // Creating q4 under alias hr a second time is expected to throw, because the index name is
        // already taken.
        storage.createIndex("hr", "q4", null);
        assertThrows(RuntimeException.class, () -> storage.createIndex("hr", "q4", null));
    }
}
