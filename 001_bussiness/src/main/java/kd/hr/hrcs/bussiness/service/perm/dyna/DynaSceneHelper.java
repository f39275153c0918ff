/*
 * Builds the parameter list for subscribing this app's dynamic authorization service (the consumer
 * constants below) to one message publisher. It looks up the publisher by number for its business
 * type, derives the subscriber number from the publisher number, and stamps the current user as
 * subscriber.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 动态授权场景：订阅场景的消息发布单（业务事件），由本应用的动态授权服务消费
 */
public class DynaSceneHelper {

    /** 订阅单号前缀：一个业务事件只有一个场景，故订阅单号由发布单号确定 */
    public static final String SUB_NO_PREFIX = "DYNA_";
    public static final String CONSUMER_CLOUD = "HRMP";
    public static final String CONSUMER_APP = "hrcs";
    public static final String CONSUMER_SERVICE = "IHRCSDynaAuthService";
    public static final String CONSUMER_METHOD = "dynaAuth";

    private DynaSceneHelper() {
    }

    /**
     * 构建订阅参数：发布单号、订阅单号、消费方云/应用/服务/方法、订阅的业务类型（发布单的业务类型）、启用状态、订阅人
     */
    public static List<Map<String, Object>> buildSubscriberMapListForSubscribe(String publisherNo) {
        // The publisher is matched by number. If no row matches, the subscribed business type goes
        // in as null and every other entry is still filled.
        DynamicObject publisher = new HRBaseServiceHelper("hrcs_msgpublisher")
            .queryOne("id,publishbd", new QFilter[] {new QFilter("number", "=", publisherNo)});
        Map<String, Object> subscriber = new HashMap<>(16);
        subscriber.put("msgPublisherNo", publisherNo);
        // The subscriber number follows from the publisher number alone. For example, publisher
        // "P001" always gives "DYNA_P001", so repeated calls for one publisher name the same
        // subscription.
        subscriber.put("msgSubNo", SUB_NO_PREFIX + publisherNo);
        subscriber.put("consumerCloudId", CONSUMER_CLOUD);
        subscriber.put("consumerAppId", CONSUMER_APP);
        subscriber.put("consumerService", CONSUMER_SERVICE);
        subscriber.put("consumerMethod", CONSUMER_METHOD);
        // Reads the id held in the publisher's publishbd field, which is its business type.
        subscriber.put("subscribeDdId", publisher == null ? null : publisher.getLong("publishbd"));
        subscriber.put("subStatus", "1");
        // The subscriber is the user of the current request context, not a fixed account.
        subscriber.put("suberId", RequestContext.get().getCurrUserId());
        subscriber.put("isNonoriginal", "0");
        // The list always holds exactly this one map, hence the capacity of one.
        List<Map<String, Object>> subscribers = new ArrayList<>(1);
        subscribers.add(subscriber);
        return subscribers;
    }
}
