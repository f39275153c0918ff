/*
 * Saves message publishers and message subscribers from loosely typed maps into the
 * hrcs_msgpublisher and hrcs_msgsubscriber entities. A publisher save checks required keys and
 * value types, finds any existing record by name or msgpubno, and fills the header through
 * setPublishDyValue. It then rebuilds the API entry rows from APIs fetched by number. A subscriber
 * save works on a batch: it checks that every referenced publisher exists, that the requested
 * business data id may be subscribed to, and that no active duplicate subscription exists. It then
 * creates or updates one subscriber per map and copies the publisher's published API entries into
 * it. Both paths use the static helpers and buildSelectProperties, which lists the fields that
 * each query loads.
 */
package kd.hr.hrcs.bussiness.servicehelper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.HRMsgBaseConstants;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hrcs.bussiness.util.MsgUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static methods; the shared state is the type map, filled once by the static block,
 * and two helpers bound to entity names.
 */
@ExcludeFromJacocoGeneratedReport
public class PublisherConsumerServiceHelper implements HRMsgBaseConstants {

    private static final Log logger = LogFactory.getLog(MsgCenterServiceHelper.class);

    /**
     * Maps each camel-case input key to the Java class its value should have. The same map goes to
     * MsgUtils.validateValueType for the publisher map and for every API entry map, so one table
     * covers header keys and entry keys such as apiNumber.
     */
    private static final Map<String, Class> CLASS_CHECK_MAP = Maps.newHashMapWithExpectedSize(16);

    /**
     * Reused for every subscriber query and save in this class; PUB_HELPER plays the same role for
     * publishers.
     */
    private static final HRBaseServiceHelper SUB_HELPER = new HRBaseServiceHelper("hrcs_msgsubscriber");
    private static final HRBaseServiceHelper PUB_HELPER = new HRBaseServiceHelper("hrcs_msgpublisher");

    static {
        CLASS_CHECK_MAP.put("id", Long.class);
        CLASS_CHECK_MAP.put("name", String.class);
        CLASS_CHECK_MAP.put("actionCloud", String.class);
        CLASS_CHECK_MAP.put("actionApp", String.class);
        CLASS_CHECK_MAP.put("publishBd", Long.class);
        CLASS_CHECK_MAP.put("actionType", Long.class);
        CLASS_CHECK_MAP.put("action", Long.class);
        CLASS_CHECK_MAP.put("msgTag", String.class);
        CLASS_CHECK_MAP.put("msgProBo", Long.class);
        CLASS_CHECK_MAP.put("pubEr", Long.class);
        CLASS_CHECK_MAP.put("pubStatus", String.class);
        CLASS_CHECK_MAP.put("publishDate", Date.class);
        CLASS_CHECK_MAP.put("isSubscribe", String.class);
        CLASS_CHECK_MAP.put("description", String.class);
        // Declared as List because saveMsgPublisher casts this value to a list of maps, one map
        // per API entry.
        CLASS_CHECK_MAP.put("apiEntryEntity", List.class);
        CLASS_CHECK_MAP.put("apiNumber", String.class);
        CLASS_CHECK_MAP.put("apiPubStatus", String.class);

    }

    /**
     * 保存消息发布中心
     *
     * @param publisherMap 消息发布中心参数
     * @param isModify     是否修改
     * @return msgNo 消息管理唯一编号
     */
    public static String saveMsgPublisher(Map<String, Object> publisherMap, boolean isModify) {
        // publisherMap must not be null, because toString runs here before any validation.
        logger.info("saveMsgPublisher_start_publisherMap={}", publisherMap.toString());
        // Only these keys are required; msgTag, msgProBo, pubEr, pubStatus, publishDate,
        // isSubscribe and subBusField may be absent, and later steps fall back to defaults or null
        // for them.
        MsgUtils.validateIsNull(publisherMap, "name", "actionCloud", "actionApp",
                "publishBd", "actionType", "action", "description",
                "apiEntryEntity");
        MsgUtils.validateValueType(CLASS_CHECK_MAP, publisherMap);
        // By default the lookup is by name. For example, creating "A" when a publisher named "A"
        // already exists fails the check further down.
        QFilter filter = new QFilter("name", "=", publisherMap.get("name"));
        // On create the lookup matches by name, or by msgpubno when one is given. On modify a
        // given msgpubno alone identifies the record.
        if (!Objects.isNull(publisherMap.get("msgpubno"))) {
            if (isModify) {
                filter = new QFilter("msgpubno", "=", publisherMap.get("msgpubno"));
            } else {
                filter.or(new QFilter("msgpubno", "=", publisherMap.get("msgpubno")));
            }
        }
        // The metadata is used only to build the select list, so the loaded record carries both
        // header and API entry fields.
        MainEntityType type = EntityMetadataCache.getDataEntityType("hrcs_msgpublisher");
        // On modify, the loaded record is overwritten field by field and its API entries are
        // replaced, so it must hold the entry collection.
        DynamicObject dy = PUB_HELPER.queryOne(buildSelectProperties(type), new QFilter[]{filter});
        // Modify needs an existing record and create forbids one, so after these two checks each
        // mode has exactly one path.
        if (isModify && null == dy) {
            logger.error("saveMsgPublisher_query_modify_msgpubno_is_null;msgpubno={}", publisherMap.get("msgpubno"));
            throw new KDBizException(ResManager.loadKDString("根据msgpubno或name查询发布中心结果为空", "PublisherConsumerServiceHelper_0", "hrmp-hrcs-business"));
        }

        if (!isModify && null != dy) {
            logger.error("saveMsgPublisher_query_create_msgpubno_isExsit;msgpubno={}", publisherMap.get("msgpubno"));
            throw new KDBizException(ResManager.loadKDString("根据msgpubno或name查询发布中心结果已存在", "PublisherConsumerServiceHelper_1", "hrmp-hrcs-business"));
        }
        // This branch is reached only on create with no match; on modify, dy is the record that
        // was found.
        if (!isModify && null == dy) {
            dy = PUB_HELPER.generateEmptyDynamicObject();
        }
        // The cast is unchecked: validateIsNull guaranteed the key is present and
        // validateValueType checked it is a List, but each element must also be a Map or the loop
        // fails with a ClassCastException.
        List<Map<String, Object>> apiEntryList = (List<Map<String, Object>>) publisherMap.get("apiEntryEntity");
        // Each entry must carry apiNumber and is type-checked against the same map as the header.
        for (Map<String, Object> apiEntry : apiEntryList) {
            MsgUtils.validateIsNull(apiEntry, "apiNumber");
            MsgUtils.validateValueType(CLASS_CHECK_MAP, apiEntry);
        }
        //校验是否存在重复
        MsgUtils.validateValueDuplicate(apiEntryList, "apiNumber");

        //构造单据数据,同时处理API
        DynamicObject finalDy = setPublishDyValue(publisherMap, dy, apiEntryList);

        // msgpubno is copied from number in setPublishDyValue, so this returns the number that was
        // generated, or the one a modified record already had.
        return ((DynamicObject) PUB_HELPER.saveOne(finalDy)).getString("msgpubno");
    }

    /**
     * 设置消息发布单据头
     *
     * @param publisherMap 入参
     */
    private static DynamicObject setPublishDyValue(Map<String, Object> publisherMap, DynamicObject dy, List<Map<String, Object>> apiEntryList) {

        dy.set("name", publisherMap.get("name"));
        // A number is generated only when the record has none, so a modified publisher keeps its
        // number and, through the copy below, its msgpubno.
        if (StringUtils.isEmpty(dy.getString("number"))) {
            dy.set("number", MsgUtils.generateNumber("hrcs_msgpublisher"));
        }
        dy.set("actioncloud", publisherMap.get("actionCloud"));
        dy.set("actionapp", publisherMap.get("actionApp"));
        dy.set("publishbd", publisherMap.get("publishBd"));
        dy.set("actiontype", publisherMap.get("actionType"));
        dy.set("action", publisherMap.get("action"));
        dy.set("msgtag", publisherMap.get("msgTag"));
        dy.set("msgprobo", publisherMap.get("msgProBo"));
        dy.set("puber", publisherMap.get("pubEr"));
        // pubStatus defaults to "N". publishdate is written only for "P", so a modified record
        // that is not being published keeps whatever publishdate it had.
        dy.set("pubstatus", publisherMap.getOrDefault("pubStatus", "N"));
        // Example: pubStatus "P" with no publishDate stamps the current time; with a given date,
        // that value is stored as it stands.
        if ("P".equals(publisherMap.get("pubStatus"))) {
            if (Objects.isNull(publisherMap.get("publishDate"))) {
                dy.set("publishdate", new Date());
            } else {
                dy.set("publishdate", publisherMap.get("publishDate"));
            }
        }
        //可订阅业务字段
        getMultiBaseDataCollection(dy, "subbusfield", publisherMap.get("subBusField"))
                .ifPresent(col -> dy.set("subbusfield", col));
        //是否按业务事件订阅
        dy.set("issubscribe", publisherMap.getOrDefault("isSubscribe", "2"));
        // A missing description becomes a single space.
        dy.set("description", publisherMap.getOrDefault("description", " "));
        //消息发布单号和编号设置为一样
        dy.set("msgpubno", dy.get("number"));
        // These flags are set on every save, including modify, so a modified publisher always
        // returns to substatus "0", status "C", enabled and not preset.
        dy.set("substatus", "0");
        dy.set("status", "C");
        dy.set("enable", "1");
        dy.set("issyspreset", "0");
        HRBaseUtils.setSysField(dy);

        // Clearing first makes the saved entries match only the current apiEntryList; on modify,
        // every old row is dropped.
        DynamicObjectCollection apiEntryCollection = dy.getDynamicObjectCollection("apientryentity");
        apiEntryCollection.clear();
        MainEntityType mainType = (MainEntityType) dy.getDataEntityType();
        EntityType type = mainType.getAllEntities().get("apientryentity");
        // An empty list returns the header with no API entries and skips the API lookup.
        if (CollectionUtils.isEmpty(apiEntryList)) {
            return dy;
        }
        List<String> apiNumberList = Lists.newArrayListWithExpectedSize(apiEntryList.size());
        for (Map<String, Object> apiEntry : apiEntryList) {
            apiNumberList.add(apiEntry.get("apiNumber").toString());
        }
        // With distinct numbers, fewer results than requested entries means at least one number
        // came back with no API. For example, three numbers and two APIs raise the disabled-API
        // error.
        DynamicObject[] apiList = MsgCenterServiceHelper.queryAPIsByNumber(apiNumberList);

        if (apiList.length < apiEntryList.size()) {
            logger.error("saveMsgPublisher_validateApiList_is_lessthan;msgpubno={}", publisherMap.get("msgpubno"));
            throw new KDBizException(ResManager.loadKDString("存在已禁用的API，请修改后重试", "PublisherConsumerServiceHelper_6", "hrmp-hrcs-business"));
        }
        // Matching ignores case. Rows are added in the order of apiList, not in input order, and
        // each input entry whose number matches an API gets its own row.
        for (DynamicObject apiDy : apiList) {
            for (Map<String, Object> apiEntry : apiEntryList) {
                if (!apiDy.getString("number").equalsIgnoreCase(apiEntry.get("apiNumber").toString())) {
                    continue;
                }
                DynamicObject apiEntryDy = type.createInstance();
                buildEntryAPI(apiDy, apiEntry, apiEntryDy);
                apiEntryCollection.add(apiEntryDy);
            }
        }
        return dy;
    }

    /**
     * 生成发布API值
     *
     * @param apiDy      api实体
     * @param apiEntry   入参
     * @param apiEntryDy 生成的API分录
     */
    private static void buildEntryAPI(DynamicObject apiDy, Map<String, Object> apiEntry, DynamicObject apiEntryDy) {
        // apisource holds the API's primary key; apipubstatus defaults to "N" when the entry omits
        // apiPubStatus.
        apiEntryDy.set("apisource", apiDy.getPkValue());
        apiEntryDy.set("apipubstatus", apiEntry.getOrDefault("apiPubStatus", "N"));
        apiEntryDy.set("apitype", apiDy.get("type"));
        apiEntryDy.set("issysset", "0");
        apiEntryDy.set("apinumber", apiDy.get("number"));
        apiEntryDy.set("apiname", apiDy.get("name"));
        apiEntryDy.set("apiservice", apiDy.get("service"));
        apiEntryDy.set("apimethod", apiDy.get("method"));
        apiEntryDy.set("apidescription", apiDy.get("description"));
        // An API whose enable is "1" is recorded as "A"; any other value, null included, becomes
        // "B".
        apiEntryDy.set("apienable", "1".equalsIgnoreCase(apiDy.getString("enable")) ?
                "A" : "B");
        // Cloud and app are read through the API's bizcloud and bizapp references, so the API
        // object must carry those relations.
        apiEntryDy.set("apipubcloud", apiDy.get("bizcloud.id"));
        apiEntryDy.set("apipubapp", apiDy.get("bizapp.id"));
        // APIs of type "2" carry structured input and output definitions; every other type copies
        // only the single param field into params.
        if ("2".equals(apiDy.getString("type"))) {
            apiEntryDy.set("inputparam", apiDy.getString("inputparam"));
            apiEntryDy.set("outputtype", apiDy.getString("outputtype"));
            apiEntryDy.set("outputparam", apiDy.getString("outputparam"));
        } else {
            apiEntryDy.set("params", apiDy.get("param"));
        }
    }

    /**
     * 设置多选基础资料值
     *
     * @param mainDy           主模型实体
     * @param multiBaseDataKey 多选基础资料字段名称
     * @param dataIds          多选值
     */
    private static Optional<DynamicObjectCollection> getMultiBaseDataCollection(DynamicObject mainDy, String multiBaseDataKey, Object dataIds) {
        MainEntityType mainType = (MainEntityType) mainDy.getDynamicObjectType();

        // A key that is not a field of the entity, or not a multi-basedata field, returns empty
        // and leaves the record untouched.
        IDataEntityProperty property = mainType.getAllFields().get(multiBaseDataKey);

        if (property instanceof MulBasedataProp) {
            MulBasedataProp multiProp = (MulBasedataProp) property;
            DynamicObjectCollection multiCollection = mainDy.getDynamicObjectCollection(multiProp);
            // The collection is cleared before the input is inspected, so unsupported or empty
            // input still empties the field.
            multiCollection.clear();
            // Only arrays and collections are accepted; a single id, a plain string or null
            // returns empty.
            if (!(dataIds instanceof Long[] || dataIds instanceof String[] || dataIds instanceof Object[] || dataIds instanceof Collection)) {
                return Optional.empty();
            }
            List<Object> idList = Lists.newArrayList();
            if (dataIds instanceof Long[]) {
                idList.addAll(Arrays.asList((Long[]) dataIds));
            } else if (dataIds instanceof String[]) {
                idList.addAll(Arrays.asList((String[]) dataIds));
            } else if (dataIds instanceof Object[]) {
                idList.addAll(Arrays.asList((Object[]) dataIds));
            } else {
                idList.addAll((Collection<?>) dataIds);
            }
            // An empty array or collection also returns empty, with the field already cleared.
            if (idList.isEmpty()) {
                return Optional.empty();
            }
            DynamicObjectType multiDyObjType = multiCollection.getDynamicObjectType();
            // Each id becomes one row whose fbasedataid holds a basedata instance with only its id
            // set. For example, ids 101 and 102 give two rows.
            for (Object id : idList) {
                DynamicObject multiDy = new DynamicObject(multiDyObjType);
                DynamicObject instance = multiProp.getComplexType().createInstance();
                instance.set("id", id);
                multiDy.set("fbasedataid", instance);
                multiCollection.add(multiDy);
            }

            // Besides the rows, the raw input is also stored as JSON in subbusfields.
            mainDy.set("subbusfields", SerializationUtils.toJsonString(dataIds));

            // The collection is the one already attached to mainDy; the caller's set puts the same
            // object back.
            return Optional.of(multiCollection);
        }


        return Optional.empty();
    }

    /**
     * 保存订阅单
     *
     * @param subscriberMapList 入参
     * @return dyIds id列表
     */
    public static List<Long> saveMsgSubscriberList(List<Map<String, Object>> subscriberMapList) {
        // subscriberMapList must not be null, because toString and size are called before any
        // check.
        logger.info("saveMsgSubscriberList_start={}", subscriberMapList.toString());
        // New subscribers and existing ones go to separate lists and are saved in two calls.
        List<DynamicObject> dyList = Lists.newArrayListWithCapacity(subscriberMapList.size());
        List<DynamicObject> dyUpdateList = Lists.newArrayListWithCapacity(subscriberMapList.size());
        // msgSubList collects the duplicate-check texts built in validateDuplicate. msgPubNoList
        // and msgPubSubMap are filled by validateIsNull, the map pairing each publisher number
        // with its subscribeDdId.
        List<String> msgSubList = Lists.newArrayListWithCapacity(subscriberMapList.size());
        List<String> msgPubNoList = Lists.newArrayListWithCapacity(subscriberMapList.size());
        Map<String, String> msgPubSubMap = Maps.newHashMapWithExpectedSize(subscriberMapList.size());
        //非空判断
        validateIsNull(subscriberMapList, msgPubNoList, msgPubSubMap);

        //校验是否存在发布单
        QFilter filter = new QFilter("number", "in", msgPubNoList);
        // Publishers are looked up by number, which setPublishDyValue keeps equal to msgpubno.
        MainEntityType type = EntityMetadataCache.getDataEntityType("hrcs_msgpublisher");
        //指定查询的字段
        DynamicObject[] pubDyArr = PUB_HELPER.query(buildSelectProperties(type), new QFilter[]{filter});
        // This fails when any number names no publisher, and names the unknown ones; when none
        // exist, that is every number.
        List<String> unknownPubNoList = msgPubNoList.stream()
                .filter(pubNo -> null == pubDyArr || Arrays.stream(pubDyArr).noneMatch(pubDy -> pubDy.getString("number").equalsIgnoreCase(pubNo)))
                .collect(Collectors.toList());
        if (null == pubDyArr || pubDyArr.length <= 0 || !unknownPubNoList.isEmpty()) {
            throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("%s业务事件不存在，请修订", "PublisherConsumerServiceHelper_8", "hrmp-hrcs-business"), unknownPubNoList));
        }
        // validateSubScribe fills this map with publisher number to id, and validateDuplicate
        // reads it, so the two calls must stay in this order.
        Map<String, String> pubNoMap = Maps.newHashMapWithExpectedSize(pubDyArr.length);
        //校验可订阅字段
        validateSubScribe(subscriberMapList, msgSubList, msgPubSubMap, pubDyArr, pubNoMap);
        //校验重复
        validateDuplicate(subscriberMapList, msgSubList, pubNoMap);

        // Each subscriber map is paired with its publisher ignoring case, and msgSubNo decides the
        // operation. For example, if "S1" already exists it is updated; otherwise a new record is
        // created.
        for (DynamicObject pubDy : pubDyArr) {
            for (Map<String, Object> subscriberMap : subscriberMapList) {
                if (!pubDy.getString("number").equalsIgnoreCase(subscriberMap.get("msgPublisherNo").toString())) {
                    continue;
                }
                QFilter subFilter = new QFilter("msgsubno", "=", subscriberMap.get("msgSubNo"));
                MainEntityType subType = EntityMetadataCache.getDataEntityType("hrcs_msgsubscriber");
                DynamicObject dy = SUB_HELPER.queryOne(buildSelectProperties(subType), new QFilter[]{subFilter});
                if (null == dy) {
                    dy = SUB_HELPER.generateEmptyDynamicObject();
                    dyList.add(dy);
                } else {
                    dyUpdateList.add(dy);
                }
                setSubscriberDyValue(subscriberMap, dy, pubDy);
            }
        }
        // New records are saved first, so the returned ids list new subscribers before updated
        // ones, not in input order.
        Object[] dys = SUB_HELPER.save(dyList.toArray(new DynamicObject[dyList.size()]));
        Object[] dyUpdates = SUB_HELPER.save(dyUpdateList.toArray(new DynamicObject[dyUpdateList.size()]));
        List<Long> dyIds = Lists.newArrayListWithCapacity(subscriberMapList.size());
        // Ids are collected only from non-empty save results.
        if (null != dys && dys.length > 0) {
            dyIds.addAll(Arrays.stream(dys).map(dy -> ((DynamicObject) dy).getLong("id")).collect(Collectors.toList()));
        }
        if (null != dyUpdates && dyUpdates.length > 0) {
            dyIds.addAll(Arrays.stream(dyUpdates).map(dy -> ((DynamicObject) dy).getLong("id")).collect(Collectors.toList()));
        }
        return dyIds;
    }

    /**
     * 关联子单据体字段
     *
     * @param type 模型类型
     * @return 字段
     */
    private static String buildSelectProperties(MainEntityType type) {
        // Top-level field names are kept unless they contain "_id", and are joined with commas.
        String props = type.getProperties().stream().filter(o -> o.getName().indexOf("_id") < 0).map(IMetadata::getName)
                .collect(Collectors.joining(","));
        // Entry fields are named with the apientryentity prefix. The passed type must define an
        // entry with that key, or get returns null; both hrcs_msgpublisher and hrcs_msgsubscriber
        // come through here.
        String apiEntryProps = type.getAllEntities().get("apientryentity").getProperties().stream().filter(o -> o.getName().indexOf("_id") < 0).map(IMetadata::getName)
                .collect(Collectors.joining(",apientryentity."));

        return String.join(",", props, apiEntryProps);
    }

    /**
     * 非空判断
     *
     * @param subscriberMapList 入参
     * @param msgPubNoList      消息号list
     * @param msgPubSubMap      消息订阅业务类型
     */
    private static void validateIsNull(List<Map<String, Object>> subscriberMapList, List<String> msgPubNoList, Map<String, String> msgPubSubMap) {
        for (Map<String, Object> subscriberMap : subscriberMapList) {
            // subscribeDdId, suberId, description and apiEntryEntity are not required by this
            // check.
            MsgUtils.validateIsNull(subscriberMap, "msgSubNo", "consumerCloudId", "consumerAppId",
                    "consumerService", "consumerMethod", "msgPublisherNo", "subStatus");
            msgPubNoList.add(subscriberMap.get("msgPublisherNo").toString());
            // subscribeDdId is read with toString, so every map must still carry it. When two maps
            // name the same publisher, the later subscribeDdId replaces the earlier one here,
            // while msgPubNoList keeps both numbers.
            msgPubSubMap.put(subscriberMap.get("msgPublisherNo").toString(), subscriberMap.get("subscribeDdId").toString());
        }
    }

    /**
     * 校验订阅是否存在重复
     *
     * @param subscriberMapList 入参
     * @param msgSubList        已存在订阅字段
     * @param pubNoMap          业务事件字段集合
     */
    private static void validateDuplicate(List<Map<String, Object>> subscriberMapList, List<String> msgSubList, Map<String, String> pubNoMap) {
        List<String> conditions = Lists.newArrayListWithCapacity(subscriberMapList.size());
        List<Object> params = Lists.newArrayListWithCapacity(subscriberMapList.size() * 5);
        for (Map<String, Object> subscriberMap : subscriberMapList) {
            // This text embeds the raw values and serves only as an in-batch key and an error
            // message. Two maps with the same publisher, msgSubNo and consumer fields give
            // identical text and fail at once.
            StringBuilder whereSql = new StringBuilder();
            whereSql.append("(fmsgpublisherid ='").append(pubNoMap.get(subscriberMap.get("msgPublisherNo")))
                    .append("' and fnumber <>'").append(subscriberMap.get("msgSubNo"))
                    .append("' and fsubstatus ='").append("1")
                    .append("' and fconsumercloud ='").append(subscriberMap.get("consumerCloudId"))
                    .append("'and fconsumerapp ='").append(subscriberMap.get("consumerAppId"))
                    .append("'and fconsumerservice ='").append(subscriberMap.get("consumerService"))
                    .append("'and fconsumermethod ='").append(subscriberMap.get("consumerMethod")).append("')");
            if (msgSubList.contains(whereSql.toString())) {
                logger.error("saveMsgSubscriberList_validateDuplicate;subscriber={}", whereSql.toString());
                throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("%s订阅重复，请修订", "PublisherConsumerServiceHelper_5", "hrmp-hrcs-business"), whereSql.toString()));
            }
            // The key is recorded only after the check, so the first occurrence passes and any
            // repeat fails.
            msgSubList.add(whereSql.toString());
            // caller-supplied values are bound as parameters
            conditions.add("(fmsgpublisherid ='" + pubNoMap.get(subscriberMap.get("msgPublisherNo"))
                    + "' and fnumber <> ? and fsubstatus ='1' and fconsumercloud = ? and fconsumerapp = ?"
                    + " and fconsumerservice = ? and fconsumermethod = ?)");
            params.add(String.valueOf(subscriberMap.get("msgSubNo")));
            params.add(String.valueOf(subscriberMap.get("consumerCloudId")));
            params.add(String.valueOf(subscriberMap.get("consumerAppId")));
            params.add(String.valueOf(subscriberMap.get("consumerService")));
            params.add(String.valueOf(subscriberMap.get("consumerMethod")));
        }
        // A stored row counts as a duplicate when it is active (substatus "1"), has the same
        // publisher and consumer cloud, app, service and method, and has a different number.
        // Re-saving a subscription under its own number therefore does not clash with itself.
        String querySql = "select 1 from t_hrcs_msgsubscriber where " + String.join(" or ", conditions);

        // The handler returns true at the first matching row; no row gives false.
        Boolean existFlags = HRDBUtil.query(new DBRoute("hmp"), querySql, params.toArray(), rs -> {
            if (rs.next()) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        });
        if (existFlags) {
            logger.error("saveMsgSubscriberList_validateDuplicate;subscriber={}", msgSubList.toString());
            throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("%s订阅重复，请修订", "PublisherConsumerServiceHelper_5", "hrmp-hrcs-business"), msgSubList.toString()));
        }
    }

    /**
     * 校验业务类型是否可订阅
     *
     * @param subscriberMapList 入参
     * @param msgSubList        已存在订阅字段
     * @param msgPubSubMap      消息订阅业务类型
     * @param pubDyArr          消息发布单
     * @param pubNoMap          业务事件字段集合
     */
    private static void validateSubScribe(List<Map<String, Object>> subscriberMapList, List<String> msgSubList, Map<String, String> msgPubSubMap, DynamicObject[] pubDyArr, Map<String, String> pubNoMap) {
        // Adds one id placeholder per publisher that the input names, with the long id bound as a
        // parameter.
        List<String> msgPubSubList = Lists.newArrayListWithCapacity(subscriberMapList.size());
        List<Object> params = Lists.newArrayListWithCapacity(subscriberMapList.size());
        for (DynamicObject pubDy : pubDyArr) {
            // This lookup uses the exact number, unlike the case-insensitive matching elsewhere in
            // the class.
            if (msgPubSubMap.containsKey(pubDy.getString("number"))) {
                // The publisher id, a long read from the database, is bound through "?".
                msgPubSubList.add(" (fid = ?) ");
                params.add(pubDy.getLong("id"));
                // The id is parsed as a Long and turned back into text, so " 0123 " becomes "123".
                // Non-numeric text throws NumberFormatException.
                String subscribeId = String.valueOf(Long.valueOf(msgPubSubMap.get(pubDy.get("number")).trim()));
                // Re-keying from number to publisher id lets the entries match the fid values the
                // query returns; the number key is removed so each publisher appears once.
                msgPubSubMap.put(pubDy.getString("id"), subscribeId);
                msgPubSubMap.remove(pubDy.getString("number"));
                // Records the number-to-id pair that validateDuplicate uses to fill
                // fmsgpublisherid.
                pubNoMap.put(pubDy.getString("number"), pubDy.getString("id"));
            }
        }
        // If no input publisher was matched, the error shows the map with its entries still keyed
        // by number.
        if (msgPubSubList.size() == 0) {
            throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("%s业务事件不存在，请修订", "PublisherConsumerServiceHelper_8", "hrmp-hrcs-business"), msgPubSubMap));
        }

        // Each fid maps to all of its fbasedataid rows.
        String selectSql = "select fid,fbasedataid from t_hrcs_subbsifield  where " + String.join(" or ", msgPubSubList);
        // Groups the allowed business data ids by publisher id, both read as strings.
        Map<String, List<String>> ids = HRDBUtil.query(new DBRoute("hmp"), selectSql, params.toArray(), new ResultSetHandler<Map<String, List<String>>>() {
            @Override
            public Map<String, List<String>> handle(ResultSet rs) throws SQLException {
                Map<String, List<String>> ids = Maps.newHashMapWithExpectedSize(16);
                while (rs.next()) {
                    ids.computeIfAbsent(rs.getString("fid"), k -> Lists.newArrayList()).add(rs.getString("fbasedataid"));
                }
                return ids;
            }
        });
        for (Map.Entry<String, String> msgPubSub : msgPubSubMap.entrySet()) {
            // An entry fails only when its publisher has rows in the table and the requested id is
            // not among them. A publisher with no rows passes, and so does an entry still keyed
            // by number.
            if (ids.containsKey(msgPubSub.getKey()) && !ids.get(msgPubSub.getKey()).contains(msgPubSub.getValue())) {
                logger.error("saveMsgSubscriberList_validateSubScribe;subscriber={}", msgSubList.toString());
                throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("%s业务类型不可订阅，请修订", "PublisherConsumerServiceHelper_9", "hrmp-hrcs-business"), msgSubList.toString()));
            }
        }
    }

    /**
     * 设置订阅变动
     *
     * @param subscriberMap 入参
     * @param dy            订阅单根实体
     * @param pubDy         业务事件实体
     * @return dy
     */
    private static DynamicObject setSubscriberDyValue(Map<String, Object> subscriberMap, DynamicObject dy, DynamicObject pubDy) {
        // Here apiEntryEntity is a map from API number to subscribe flag, not the list used for
        // publishers.
        Map<String, String> apiEntryIDMap = (Map<String, String>) subscriberMap.get("apiEntryEntity");
        // number is taken from msgSubNo only when empty, so an existing subscriber keeps its
        // number.
        if (StringUtils.isEmpty(dy.getString("number")) && !Objects.isNull(subscriberMap.get("msgSubNo"))) {
            dy.set("number", subscriberMap.get("msgSubNo"));
        }
        dy.set("msgsubno", subscriberMap.get("msgSubNo"));
        dy.set("consumercloud", subscriberMap.get("consumerCloudId"));
        dy.set("consumerapp", subscriberMap.get("consumerAppId"));
        dy.set("subscribebd", subscriberMap.get("subscribeDdId"));
        dy.set("consumerservice", subscriberMap.get("consumerService"));
        dy.set("consumermethod", subscriberMap.get("consumerMethod"));
        dy.set("suber", subscriberMap.get("suberId"));
        dy.set("description", subscriberMap.getOrDefault("description", " "));
        // subtime is reset to now on every save, updates included.
        dy.set("subtime", new Date());
        // Missing subStatus and isNonoriginal both default to "0".
        dy.set("substatus", subscriberMap.getOrDefault("subStatus", "0"));
        dy.set("isnonoriginal", subscriberMap.getOrDefault("isNonoriginal", "0"));
        //状态、可用、是否系统预置
        dy.set("status", "C");
        dy.set("enable", "1");
        dy.set("issyspreset", "0");
        HRBaseUtils.setSysField(dy);

        // Entries are rebuilt from the publisher on each save, so existing rows are discarded
        // first.
        DynamicObjectCollection apiEntryCollection = dy.getDynamicObjectCollection("apientryentity");
        apiEntryCollection.clear();
        MainEntityType mainType = (MainEntityType) dy.getDataEntityType();
        EntityType type = mainType.getAllEntities().get("apientryentity");
        // Name, action and action type are always taken from the publisher, not from the input
        // map.
        dy.set("msgpublisher", pubDy.getPkValue());
        dy.set("name", pubDy.get("name"));
        dy.set("action", pubDy.get("action"));
        dy.set("msgactiontype", pubDy.get("actiontype"));
        //api分录为空，直接返回
        if (MapUtils.isEmpty(apiEntryIDMap)) {
            return dy;
        }
        // Only publisher API entries whose apipubstatus is "P" are copied, and each copy gets the
        // publisher's publishdate.
        DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) pubDy.get("apientryentity");
        for (DynamicObject pubAPIDy : dynamicObjectCollection) {
            if (StringUtils.equals(pubAPIDy.getString("apipubstatus"), "P")) {
                apiEntryCollection.add(buildApiEntryDy(type, pubAPIDy, apiEntryIDMap, pubDy.getDate("publishdate")));
            }
        }
        return dy;
    }

    /**
     * 订阅单api实体赋值
     *
     * @param type          分录实体类型
     * @param apiEntityDy   消息发布api分录实体
     * @param apiSubEntryIDMap 消息订阅api分录实体
     * @param publishDate   发布日期
     * @return 生成的订阅分录实体
     */
    private static DynamicObject buildApiEntryDy(EntityType type, DynamicObject apiEntityDy, Map<String, String> apiSubEntryIDMap, Date publishDate) {
        // The new row is filled from the publisher's entry by HRDynamicObjectUtils.copy; only the
        // publish date and subscribe status are then set here.
        DynamicObject apiEntryDy = type.createInstance();
        HRDynamicObjectUtils.copy(apiEntityDy, apiEntryDy);
        apiEntryDy.set("apipuberdate", publishDate);
        // The entry counts as subscribed only when the map holds its API number with value "1".
        // For example, with {"API01":"1"}, API01 gets "1" and every other published API gets "0".
        if (apiSubEntryIDMap.containsKey(apiEntityDy.getString("apisource.number"))
                && "1".equalsIgnoreCase(apiSubEntryIDMap.get(apiEntityDy.getString("apisource.number")))) {
            apiEntryDy.set("apisubstatus", "1");
        } else {
            apiEntryDy.set("apisubstatus", "0");
        }
        return apiEntryDy;
    }


}
