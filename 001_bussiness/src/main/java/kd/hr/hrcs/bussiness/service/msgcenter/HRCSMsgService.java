package kd.hr.hrcs.bussiness.service.msgcenter;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.PublisherConsumerServiceHelper;

/**
 * The message service of the app (IHRCSMsgService): subscriptions saved for other apps, and the
 * consumers' feedback on the messages of the message center (`hrcs_msgcenter`).
 */
public class HRCSMsgService {

    /** Saves the subscriptions; their ids. */
    public List<Long> saveMsgSubscriberList(List<Map<String, Object>> subscriberMapList) {
        return PublisherConsumerServiceHelper.saveMsgSubscriberList(subscriberMapList);
    }

    /**
     * The consumer's feedback: on the message msgCenterId, the entry rows of subscriptions to the
     * business type businessTypeId get handleStatus and consumeMsg.
     */
    public Boolean updateConsumeMsgInfo(Map<String, Object> info) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_msgcenter");
        // A message id that loads nothing fails with that id in the message.
        DynamicObject msg = helper.loadSingle(info.get("msgCenterId"));
        if (msg == null) {
            throw new KDBizException(String.format("消息%s不存在", info.get("msgCenterId")));
        }
        boolean found = false;
        for (DynamicObject entry : msg.getDynamicObjectCollection("entryentity")) {
            DynamicObject sub = entry.getDynamicObject("subscribe");
            // businessTypeId must be a Number. Every entry subscribed to that type is updated, not
            // only the first, and entries without a subscription are skipped.
            if (sub != null && sub.getLong("subscribebd") == ((Number) info.get("businessTypeId")).longValue()) {
                entry.set("handlestatus", info.get("handleStatus"));
                entry.set("consumemsg", info.get("consumeMsg"));
                found = true;
            }
        }
        // When no entry matches, this throws before saving, so the message is left unchanged.
        if (!found) {
            throw new KDBizException(String.format("消息%s没有业务类型%s的订阅", msg.getString("number"), info.get("businessTypeId")));
        }
        // The message is saved once, after all matching entries are set.
        helper.saveOne(msg);
        return Boolean.TRUE;
    }
}
