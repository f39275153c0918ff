package kd.hr.hrcs.bussiness.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The message center: publishers (hrcs_msgpublisher), subscriptions (hrcs_msgsubscriber), the
 * record of each published message with one entry row per subscriber (hrcs_msgcenter) and its
 * delivery to the subscribers' services.
 */
public final class MsgCenterServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(MsgCenterServiceHelper.class);
    private static final HRBaseServiceHelper PUB_HELPER = new HRBaseServiceHelper("hrcs_msgpublisher");
    private static final HRBaseServiceHelper SUB_HELPER = new HRBaseServiceHelper("hrcs_msgsubscriber");
    /** API templates a publisher's API rows come from. */
    private static final String API_ENTITY = "hrcs_apiconfig";
    private static final String ACTION_ENTITY = "hrcs_msgaction";
    private static final String ACTION_TYPE_ENTITY = "hrcs_msgactiontype";
    /** Received (delivered) and failed delivery states of a subscriber's entry row. */
    private static final String REC_OK = "A";
    private static final String REC_FAILED = "B";

    private MsgCenterServiceHelper() {
    }

    /**
     * Whether an earlier message of the same group (created before this one) has not yet been
     * received by the subscriber; such a message must be delivered first.
     */
    public static boolean checkGroupStrategy(String groupNum, Date createTime, HRBaseServiceHelper msgHelper,
            long subscribeId) {
        // Only messages of the same group created strictly earlier are considered.
        QFilter filter = new QFilter("groupnum", "=", groupNum).and(new QFilter("createtime", "<", createTime));
        for (DynamicObject msg : msgHelper.query("id,entryentity.subscribe,entryentity.recstatus", new QFilter[] {filter})) {
            for (DynamicObject entry : msg.getDynamicObjectCollection("entryentity")) {
                // Any status other than received, including blank or failed, blocks the later
                // message.
                if (entry.getLong("subscribe.id") == subscribeId && !REC_OK.equals(entry.getString("recstatus"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Delivers the message again to each subscriber of the result map: the subscriber's service
     * (consumerapp, consumerservice, consumermethod) is called with the message; its entry rows of
     * the message become received, or failed with the reason and an exception log. The map gets
     * true for each subscriber reached; the first failure is thrown after the message is saved.
     */
    public static void retryMsgToBu(DynamicObject msg, HRBaseServiceHelper msgHelper, HRBaseServiceHelper pubHelper,
            HRBaseServiceHelper subHelper, Map<Long, Boolean> result) {
        DynamicObject publisher = pubHelper.queryOne("id,number", msg.getLong("msgpublisher.id"));
        String failure = null;
        // The loop only replaces values of existing keys, which is allowed while iterating the key
        // set.
        for (Long subscribeId : result.keySet()) {
            DynamicObject sub = subHelper.queryOne(subscribeId);
            String error = null;
            // A subscription is delivered to only when both substatus and enable are "1".
            if (sub == null || !"1".equals(sub.getString("substatus")) || !"1".equals(sub.getString("enable"))) {
                // A missing subscription is named by its id.
                error = String.format("订阅%s未订阅或已禁用", sub == null ? subscribeId : sub.getString("msgsubno"));
            } else {
                Map<String, Object> message = new HashMap<>();
                message.put("msgCenterId", msg.getPkValue());
                message.put("msgNo", msg.getString("number"));
                message.put("msgPublisherNo", publisher == null ? null : publisher.getString("number"));
                message.put("msgSubNo", sub.getString("msgsubno"));
                message.put("content", msg.getString("msgcontent"));
                try {
                    DispatchServiceHelper.invokeBizService(sub.getString("consumercloud.number"),
                            sub.getString("consumerapp.number"), sub.getString("consumerservice"),
                            sub.getString("consumermethod"), message);
                    // Only a successful call sets true; failed subscribers keep the value the
                    // caller passed in.
                    result.put(subscribeId, true);
                } catch (RuntimeException e) {
                    LOGGER.error("retryMsgToBu failed;msgNo={},subscribeId={},error={}", msg.getString("number"), subscribeId, e.getMessage());
                    // The fallback to toString keeps error non-null, which is what marks the entry
                    // as failed below.
                    error = e.getMessage() == null ? e.toString() : e.getMessage();
                }
            }
            // Every entry row of this subscriber in the message gets the outcome.
            for (DynamicObject entry : msg.getDynamicObjectCollection("entryentity")) {
                if (entry.getLong("subscribe.id") == subscribeId.longValue()) {
                    entry.set("recstatus", error == null ? REC_OK : REC_FAILED);
                    entry.set("recmessage", error);
                    if (error == null) {
                        entry.set("rectime", new Date());
                    } else {
                        // Each exception log is saved on its own, apart from the message save
                        // below.
                        writeExceptionLog(msg, entry, error);
                    }
                }
            }
            // Only the first failure is thrown; the others are kept in their entry rows.
            failure = failure == null ? error : failure;
        }
        // The message is saved before throwing so that received and failed states persist.
        msgHelper.saveOne(msg);
        if (failure != null) {
            throw new KDBizException(failure);
        }
    }

    private static void writeExceptionLog(DynamicObject msg, DynamicObject entry, String error) {
        HRBaseServiceHelper logHelper = new HRBaseServiceHelper("hrcs_msgexceptionlog");
        DynamicObject log = logHelper.generateEmptyDynamicObject();
        log.set("msgcenter", msg.getPkValue());
        log.set("msgcenterentry", entry.getPkValue());
        log.set("msgsubno", entry.getString("msgsubno"));
        log.set("exceptionmsg", error);
        log.set("createtime", new Date());
        logHelper.saveOne(log);
    }

    /**
     * The numbers of the publisher's API rows (by API template id) that an active subscription
     * of the publisher has subscribed to.
     */
    public static List<String> checkApiIsSub(long pubId, List<Long> apiIds) {
        List<String> numbers = new ArrayList<>();
        // An empty id list returns without querying.
        if (apiIds.isEmpty()) {
            return numbers;
        }
        DynamicObject[] subs = SUB_HELPER.query("id,apientryentity.apisource,apientryentity.apinumber,apientryentity.apisubstatus",
                new QFilter[] {new QFilter("msgpublisher", "=", pubId), new QFilter("substatus", "=", "1")});
        for (DynamicObject sub : subs) {
            for (DynamicObject api : sub.getDynamicObjectCollection("apientryentity")) {
                // Counts only API rows with status "1" in active subscriptions. Each number is
                // listed once.
                if ("1".equals(api.getString("apisubstatus")) && apiIds.contains(api.getLong("apisource.id"))
                        && !numbers.contains(api.getString("apinumber"))) {
                    numbers.add(api.getString("apinumber"));
                }
            }
        }
        return numbers;
    }

    /** The action (hrcs_msgaction) with its action type. */
    public static DynamicObject getActionTypeByActionId(long actionId) {
        return new HRBaseServiceHelper(ACTION_ENTITY).queryOne("id,actiontype", actionId);
    }

    /** Limits an app picker to the HR apps. */
    public static void setAppFilter(ListShowParameter showParameter) {
        showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", HRAppServiceHelper.getAllHRAppIds()));
    }

    /** The action types (hrcs_msgactiontype) of a business type. */
    public static List<Long> getActionTypeIdsByBd(DynamicObject businessType) {
        DynamicObject[] types = new HRBaseServiceHelper(ACTION_TYPE_ENTITY).query("id",
                new QFilter[] {new QFilter("businesstype", "=", businessType.getPkValue())});
        return Arrays.stream(types).map(type -> type.getLong("id")).collect(Collectors.toList());
    }

    public static DynamicObject[] getSubDysByFilters(String selectFields, QFilter[] filters) {
        return SUB_HELPER.query(selectFields, filters);
    }

    /** The publisher with its API rows, or null. */
    public static DynamicObject getPubDyById(long pubId) {
        return PUB_HELPER.queryOne(pubId);
    }

    /** Per subscription id, its publisher. */
    public static Map<Long, DynamicObject> getPubInfoListBySuberId(List<Long> subIds) {
        Map<Long, DynamicObject> result = new LinkedHashMap<>();
        DynamicObject[] subs = SUB_HELPER.query("id,msgpublisher", new QFilter[] {new QFilter("id", "in", subIds)});
        List<Object> pubIds = Arrays.stream(subs).map(sub -> sub.get("msgpublisher.id")).collect(Collectors.toList());
        Map<Object, DynamicObject> pubs = new HashMap<>();
        for (DynamicObject pub : PUB_HELPER.query("id,puber,publishbd,actiontype,pubstatus,modifytime,publishdate",
                new QFilter[] {new QFilter("id", "in", pubIds)})) {
            pubs.put(pub.getPkValue(), pub);
        }
        for (DynamicObject sub : subs) {
            DynamicObject pub = pubs.get(sub.get("msgpublisher.id"));
            // Subscriptions whose publisher is not found are left out. The result keeps the order
            // of the subscription query.
            if (pub != null) {
                result.put(sub.getLong("id"), pub);
            }
        }
        return result;
    }

    /** The enabled API templates with these numbers. */
    public static DynamicObject[] queryAPIsByNumber(List<String> numbers) {
        return new HRBaseServiceHelper(API_ENTITY).query(
                "id,number,name,type,service,method,description,enable,bizcloud,bizapp,param,inputparam,outputtype,outputparam",
                new QFilter[] {new QFilter("number", "in", numbers), new QFilter("enable", "=", "1")});
    }

    /** The saved field rows (entryfield1) of an API for one query entity's fields of one entity. */
    public static DynamicObjectCollection getAPIFieldsByEntityName(Long apiId, String mainEntity, String queryEntity) {
        // The query entity is matched against fieldmainentity and the main entity against
        // queryfieldentity1.
        return apiFields(apiId, queryEntity, mainEntity);
    }

    /** The saved field rows (entryfield1) of an API for a query entity. */
    public static DynamicObjectCollection getAPIFieldsById(Long apiId, String queryEntity) {
        return apiFields(apiId, queryEntity, null);
    }

    /**
     * Returns null when the API does not exist and an empty collection when no row matches. A null
     * fieldEntity matches rows of any entity.
     */
    private static DynamicObjectCollection apiFields(Long apiId, String queryEntity, String fieldEntity) {
        DynamicObject api = new HRBaseServiceHelper(API_ENTITY).loadSingle(apiId);
        if (api == null) {
            return null;
        }
        DynamicObjectCollection all = api.getDynamicObjectCollection("entryfield1");
        // A detached collection of the same row type, holding the matched rows.
        DynamicObjectCollection fields = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        for (DynamicObject field : all) {
            if (queryEntity.equals(field.getString("fieldmainentity"))
                    && (fieldEntity == null || fieldEntity.equals(field.getString("queryfieldentity1")))) {
                fields.add(field);
            }
        }
        return fields;
    }
}
