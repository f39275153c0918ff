/*
 * Takes change lists keyed by business field id and writes each non-empty list to the log; nothing
 * else is done with the changes.
 */
package kd.hr.hrcs.bussiness.strategy;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hrcs.bussiness.md.StrategyChangeInfo;

/**
 * 管理关系变化消息: publishes the changes of one business field to the subscribers.
 */
public class StrategyChangeServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(StrategyChangeServiceHelper.class);

    public static void batchPublishMsg(Map<Long, List<StrategyChangeInfo>> changeInfos) {
        // Each map entry is handled on its own, with the key as the business field id.
        changeInfos.forEach(StrategyChangeServiceHelper::publishMsg);
    }

    public static void publishMsg(Long bussinessFieldId, List<StrategyChangeInfo> changeInfos) {
        // Fields with a null or empty change list produce no log line.
        if (changeInfos == null || changeInfos.isEmpty()) {
            return;
        }
        LOGGER.info("publishMsg() bussinessField:{}, changes:{}", bussinessFieldId, changeInfos);
    }
}
