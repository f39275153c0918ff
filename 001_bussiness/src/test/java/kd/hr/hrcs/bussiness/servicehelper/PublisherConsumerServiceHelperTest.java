/*
 * Tests the message-center helper that saves publishers and subscriptions from maps with
 * camel-case keys, as other apps send them. A publisher is checked field by field, saved with its
 * API rows filled from templates, and found again on modify by name or by msgpubno. Subscriptions
 * are saved as lists, either directly or through the hrcs IHRCSMsgService micro service, and
 * duplicates, unknown publishers and closed business types are refused. The msgsubscribe session
 * is reloaded before every test, so saves in one test don't reach the next.
 */
package kd.hr.hrcs.bussiness.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hrcs.bussiness.DynaPermSession;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The message-center service API: publishers and subscriptions saved from other apps. */
class PublisherConsumerServiceHelperTest {

    @BeforeEach
    void load() {
        DynaPermSession.load("msgsubscribe");
    }

    /**
     * Each API number given becomes one entry with publish status P; with none the entry list is
     * empty, which the blank-name case below relies on.
     */
    private static Map<String, Object> publisher(String name, Object... apis) {
        Map<String, Object> map = new HashMap<>();
        map.put("name", name);
        map.put("actionCloud", "HRCLOUD");
        map.put("actionApp", "APPHRCS");
        map.put("publishBd", 9002L);
        map.put("actionType", 9102L);
        map.put("action", 9202L);
        map.put("description", "调动");
        List<Map<String, Object>> entries = new java.util.ArrayList<>();
        for (Object api : apis) {
            // Each entry is a HashMap, so it stays changeable after creation, which Map.of alone
            // would not allow.
            entries.add(new HashMap<>(Map.of("apiNumber", api, "apiPubStatus", "P")));
        }
        map.put("apiEntryEntity", entries);
        return map;
    }

    /**
     * Every subscriber points at publisher MP001 with the same cloud, app and service, so besides
     * its number only method and business type set two apart.
     */
    private static Map<String, Object> subscriber(String no, String method, long businessType) {
        Map<String, Object> map = new HashMap<>();
        map.put("msgSubNo", no);
        map.put("msgPublisherNo", "MP001");
        map.put("consumerCloudId", "HRCLOUD");
        map.put("consumerAppId", "APPHPFS");
        map.put("consumerService", "IHpfsService");
        map.put("consumerMethod", method);
        map.put("subscribeDdId", businessType);
        map.put("subStatus", "1");
        // Only API_ONBOARD is asked for, yet the saved subscription below carries both published
        // APIs.
        map.put("apiEntryEntity", Map.of("API_ONBOARD", "1"));
        return map;
    }

    @Test
    void aPublisherIsSavedWithItsApisFromTheTemplatesAndFoundAgainByNameOnModify() {
        Map<String, Object> map = publisher("晋升事件", "API_TRANSFER");
        map.put("subBusField", List.of(9001L));
        // false means add; the returned number is both the record's number and its msgpubno.
        String number = PublisherConsumerServiceHelper.saveMsgPublisher(map, false);
        DynamicObject pub = Store.query("hrcs_msgpublisher", new QFilter("number", "=", number)).get(0);
        assertEquals(number, pub.getString("msgpubno"));
        // A new publisher is saved with status N even though its API entries were sent with P.
        assertEquals("N", pub.getString("pubstatus"));
        DynamicObject api = pub.getDynamicObjectCollection("apientryentity").get(0);
        // The output parameters and the A status come from the API template, not from the map.
        assertEquals("{\"ok\":\"boolean\"}", api.getString("outputparam"));
        assertEquals("A", api.getString("apienable"));
        assertEquals(9001L, pub.getDynamicObjectCollection("subbusfield").get(0).getLong("fbasedataid"));
        map.put("pubStatus", "P");
        // true means modify; the map holds no msgpubno, so the publisher is found by name and the
        // same number comes back.
        assertEquals(number, PublisherConsumerServiceHelper.saveMsgPublisher(map, true));
        // Modifying with pubStatus P sets the publish date.
        assertTrue(Store.load("hrcs_msgpublisher", pub.getPkValue()).getDate("publishdate") != null);
    }

    @Test
    void publisherInputIsChecked() {
        assertEquals("name不能为空", assertThrows(KDBizException.class,
                () -> PublisherConsumerServiceHelper.saveMsgPublisher(publisher(" "), false)).getMessage());
        Map<String, Object> wrongType = publisher("x", "API_ONBOARD");
        // A String where a Long is expected is refused by type, not converted.
        wrongType.put("publishBd", "9002");
        assertEquals("publishBd类型错误，应为Long", assertThrows(KDBizException.class,
                () -> PublisherConsumerServiceHelper.saveMsgPublisher(wrongType, false)).getMessage());
        // Duplicate API numbers are found ignoring case, and the message quotes the later one.
        assertEquals("apiNumber存在重复值：api_onboard", assertThrows(KDBizException.class,
                () -> PublisherConsumerServiceHelper.saveMsgPublisher(publisher("x", "API_ONBOARD", "api_onboard"), false)).getMessage());
        assertEquals("存在已禁用的API，请修改后重试", assertThrows(KDBizException.class,
                () -> PublisherConsumerServiceHelper.saveMsgPublisher(publisher("x", "API_QUIT"), false)).getMessage());
        // Adding under a name that already exists is refused, and so is modifying a name that
        // exists nowhere.
        assertThrows(KDBizException.class, () -> PublisherConsumerServiceHelper.saveMsgPublisher(publisher("入职事件", "API_ONBOARD"), false));
        assertThrows(KDBizException.class, () -> PublisherConsumerServiceHelper.saveMsgPublisher(publisher("没有的事件", "API_ONBOARD"), true));
    }

    @Test
    void aModifyByMsgpubnoTakesANameOfAnotherPublisherWithoutTouchingIt() {
        Map<String, Object> map = publisher("入职事件", "API_TRANSFER");
        // With msgpubno MP002 the modify finds its publisher by number, so the name is just a new
        // value for it.
        map.put("msgpubno", "MP002");
        PublisherConsumerServiceHelper.saveMsgPublisher(map, true);
        // Publisher 802 takes the name, while 801, which held it, keeps its business object 9001
        // rather than the 9002 sent.
        assertEquals("入职事件", Store.load("hrcs_msgpublisher", 802L).getString("name"));
        assertEquals(9001L, Store.load("hrcs_msgpublisher", 801L).getLong("publishbd"));
    }

    @Test
    void theMicroServiceSavesSubscriptionsWithThePublishedApisAndRefusesDuplicates() {
        @SuppressWarnings("unchecked")
        List<Long> ids = (List<Long>) HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSMsgService", "saveMsgSubscriberList",
                List.of(subscriber("SUB300", "notice", 9002L)));
        DynamicObject sub = Store.load("hrcs_msgsubscriber", ids.get(0));
        // The publisher number MP001 is resolved to record 801.
        assertEquals(801L, sub.getLong("msgpublisher"));
        assertEquals(2, sub.getDynamicObjectCollection("apientryentity").size());
        // The first entry carries status 1 and the second status 0, as only one of the two APIs
        // was asked for.
        assertEquals("1", sub.getDynamicObjectCollection("apientryentity").get(0).getString("apisubstatus"));
        assertEquals("0", sub.getDynamicObjectCollection("apientryentity").get(1).getString("apisubstatus"));
        assertTrue(assertThrows(KDBizException.class, () -> PublisherConsumerServiceHelper.saveMsgSubscriberList(
                List.of(subscriber("SUB301", "notice", 9002L)))).getMessage().endsWith("订阅重复，请修订"));
        // Two equal subscribers inside one list are refused as well.
        assertTrue(assertThrows(KDBizException.class, () -> PublisherConsumerServiceHelper.saveMsgSubscriberList(
                List.of(subscriber("SUB302", "a", 9002L), subscriber("SUB302", "a", 9002L)))).getMessage().endsWith("订阅重复，请修订"));
        // Saving SUB300 again unchanged returns its existing id instead of a duplicate error.
        assertEquals(ids, PublisherConsumerServiceHelper.saveMsgSubscriberList(List.of(subscriber("SUB300", "notice", 9002L))));
        Map<String, Object> unknown = subscriber("SUB303", "b", 9002L);
        unknown.put("msgPublisherNo", "MP404");
        assertEquals("[MP404]业务事件不存在，请修订", assertThrows(KDBizException.class,
                () -> PublisherConsumerServiceHelper.saveMsgSubscriberList(List.of(unknown))).getMessage());
        // An unknown publisher fails the whole list with the same message, even next to a valid
        // subscriber.
        assertEquals("[MP404]业务事件不存在，请修订", assertThrows(KDBizException.class,
                () -> PublisherConsumerServiceHelper.saveMsgSubscriberList(List.of(subscriber("SUB305", "d", 9002L), unknown))).getMessage());
        // Business type 9001 is not open to subscription here, unlike 9002.
        assertTrue(assertThrows(KDBizException.class, () -> PublisherConsumerServiceHelper.saveMsgSubscriberList(
                List.of(subscriber("SUB304", "c", 9001L)))).getMessage().endsWith("业务类型不可订阅，请修订"));
    }
}
