/*
 * Publishes two kinds of labeling messages through HRProducerServiceHelper.publishAction: a
 * "finished" message after a labeling strategy run, and a "policyConfig" message when a strategy's
 * configuration changes. Each public method fills an action map with a message number, a localized
 * title, an action id, a tag, sender 1, the send time and a business type number. A private helper
 * serializes its params map to a Base64 string. The date formatter is the only state shared across
 * calls.
 */
package kd.hr.hrcs.bussiness.service.label;

import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.label.LabelPolicyServiceHelper;

public class LabelPublishService {

    /**
     * Each message kind pairs an action id with a business type number. The config action id is
     * kept as a string and parsed to a Long when it is published.
     */
    private static final Long MSG_ACTION_LABEL_RESULT = 1565134165165222912L;
    private static final String MSG_BIZ_TYPE_LABEL_RESULT = "MP20221201001014";

    private static final String MSG_ACTION_POLICY_CONFIG = "1569615146253288448";
    private static final String MSG_BIZ_TYPE_POLICY_CONFIG = "MP20221206001017";

    /**
     * Second-resolution timestamp for config message numbers; a shared SimpleDateFormat, which
     * keeps state while formatting, so it is used only while holding its lock.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * 发布打标策略执行结果
     * @param policyId
     * @param policyTaskNo
     * @param total
     */
    public static void publishPolicyFinishMsg(Long policyId, String policyTaskNo, Long total){
        // The short overload sends 0 for both the label object id and the label id.
        publishPolicyFinishMsg(policyId, policyTaskNo, total, 0L, 0L);

    }

    /**
     * 发布打标策略执行结果
     * @param policyId
     * @param policyTaskNo
     * @param total
     * @param labelObjectId
     * @param labelId
     */
    public static void publishPolicyFinishMsg(Long policyId, String policyTaskNo, Long total, Long labelObjectId, Long labelId){
        // A null task number publishes nothing.
        if(policyTaskNo!=null){
            Map<String, Object> actionInfo = Maps.newHashMap();
            String msgNumber;
            // A manual run ("hand") gets a generated task number in its message number, while
            // other runs reuse the given one. For example, policy 42 with task "T1" gives "42_T1".
            // The params still carry the original task number, including "hand".
            if("hand".equals(policyTaskNo)){//手工触发时生成任务编号
               msgNumber = policyId+"_"+LabelPolicyServiceHelper.geneTaskNumber();
            } else {
                msgNumber = policyId+"_"+policyTaskNo;
            }
            actionInfo.put("msgNumber",msgNumber);
            actionInfo.put("msgTitle",ResManager.loadKDString("打标策略执行","LabelPublishService_0","hrmp-hrcs-business"));
            actionInfo.put("msgDesc",null);
            actionInfo.put("actionId",MSG_ACTION_LABEL_RESULT);
            actionInfo.put("msgTag","finished");
            actionInfo.put("senderId",1L);
            actionInfo.put("sendTime",new Date());
            actionInfo.put("msgPubNo",MSG_BIZ_TYPE_LABEL_RESULT);
            actionInfo.put("params",getPolicyFinishParams(policyId, policyTaskNo, total, labelObjectId, labelId));
            HRProducerServiceHelper.publishAction(actionInfo);
        }
    }

    public static void publishPolicyConfig(DynamicObject policyDynObject){
        if(policyDynObject!=null){
            Map<String, Object> actionInfo = Maps.newHashMap();
            String timestamp;
            // The lock keeps concurrent callers from using the shared formatter at the same time.
            synchronized (sdf) {
                timestamp = sdf.format(new Date());
            }
            // The key is the policy id plus a second-resolution timestamp, so two changes to the
            // same policy within the same second produce the same message number.
            String msgKey = policyDynObject.get("id")+"_"+timestamp;

            actionInfo.put("msgNumber",msgKey);
            actionInfo.put("msgTitle",ResManager.loadKDString("打标策略配置变更","LabelPublishService_1","hrmp-hrcs-business"));
            actionInfo.put("msgDesc",null);
            actionInfo.put("actionId", Long.parseLong(MSG_ACTION_POLICY_CONFIG));
            actionInfo.put("msgTag","policyConfig");
            actionInfo.put("senderId",1L);
            actionInfo.put("sendTime",new Date());
            actionInfo.put("msgPubNo",MSG_BIZ_TYPE_POLICY_CONFIG);
            actionInfo.put("params",getPolicyConfigParams(policyDynObject));
            // Only config messages set groupNumber, and they set it to the policy id.
            actionInfo.put("groupNumber", policyDynObject.get("id"));
            HRProducerServiceHelper.publishAction(actionInfo);
        }
    }

    /**
     * 获取结果返回接口的参数
     * @param policyId
     * @param policyTaskNo
     * @param total
     * @param labelObjectId
     * @param labelId
     * @return
     */
    private static String getPolicyFinishParams(Long policyId, String policyTaskNo, Long total, Long labelObjectId,
        Long labelId){
        // Puts all five values into the map, including null ones, before serializing it to Base64.
        Map<String, Object> paramsMap = Maps.newHashMap();
        paramsMap.put("policyId", policyId);
        paramsMap.put("policyTaskNo", policyTaskNo);
        paramsMap.put("labelObjectId", labelObjectId);
        paramsMap.put("labelId", labelId);
        paramsMap.put("total", total);
        return SerializationUtils.serializeToBase64(paramsMap);
    }

    /**
     * 获取策略配置变更的参数
     * @param policyDynObject
     * @return
     */
    private static String getPolicyConfigParams(DynamicObject policyDynObject){
        Map<String, Object> paramsMap = Maps.newHashMap();
        // Only the id and the start and end dates of the strategy are sent as the change payload.
        paramsMap.put("id", policyDynObject.get("id"));
        paramsMap.put("startdate", policyDynObject.get("startdate"));
        paramsMap.put("enddate", policyDynObject.get("enddate"));
        return SerializationUtils.serializeToBase64(paramsMap);
    }
}
