/*
 * Sends message-center warnings about message collaboration records and answers whether a user is
 * a monitor admin. sendMsgWarning narrows a record's entries to one msgsubno and reads the
 * hrcs_msg_warningset switches for the rec or consume case. buildUserId then gathers recipients
 * from enabled admins, the publisher and the remaining entries' consumers. sendMessage turns these
 * into a MessageInfo for the hrcs_msgcenter warning template. transformMsgWarningContext hands a
 * warning text and a record to the workflow task service's contentParser, and checkIsMonitorAdmin
 * tests a user against the admin settings.
 */
package kd.hr.hrcs.bussiness.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.ServiceImpl;
import kd.bos.workflow.engine.impl.TaskServiceImpl;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.curator.shaded.com.google.common.collect.Sets;

@ExcludeFromJacocoGeneratedReport
public class MsgWarningServiceHelper {

    private static final Log logger = LogFactory.getLog(MsgWarningServiceHelper.class);
    /**
     * Used by checkIsMonitorAdmin for its existence query on hrcs_msgadminsetting.
     */
    private static final HRBaseServiceHelper ADMIN_USER_HELPER = new HRBaseServiceHelper("hrcs_msgadminsetting");
    private static final String WARNGING_ENTITYNUMBER = "hrcs_msgcenter";
    private static final String WARNGING_TEMPLATENUMBER = "hrcs_msgcenter_warning";

    /**
     * Returns nothing and throws nothing: missing input returns at once and any exception is
     * logged, so callers cannot tell whether a message went out.
     */
    public static void sendMsgWarning(DynamicObject dy, String warningType, String msgsubno) {

        if (null == dy || StringUtils.isBlank(warningType)
            || StringUtils.isBlank(msgsubno)) {// 异常
            return;
        }
        try {
            // 分录只保留当前的msgsubno
            DynamicObject dynamicObject = (DynamicObject) OrmUtils.clone(dy, false, false);
            // Entries are removed from the object returned by OrmUtils.clone, not from dy; the
            // comparison is made on msgsubno, so entries whose msgsubno does not match are
            // dropped.
            dynamicObject.getDynamicObjectCollection("entryentity").removeIf(it -> !msgsubno.equalsIgnoreCase(it.getString("msgsubno")));

            // 发送人员
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_warningset");
            QFilter[] qFilters = new QFilter[1];
            qFilters[0] = new QFilter("number", "=", "hrcs_msg_warningset");
            String selectProperties =
                "recmsgtemp,recmsgchannel,recadminuser,recpuber,recsuber,"
                    + "consumemsgtemp,consumemsgchannel,consumeadminuser,consumepuber,consumesuber";

            // The single row numbered hrcs_msg_warningset holds the recipient switches for both
            // warning types.
            DynamicObject result = serviceHelper.queryOne(selectProperties, qFilters);

            if (null == result) {
                logger.warn(
                    "未配置消息预警，不发送预警消息;msgno={},warningType={}",
                    dynamicObject.get("number"), warningType);
                return;
            }

            String title = ResManager.loadKDString("消息协同预警", "MsgWarningServiceHelper_0",
                "hrmp-hrcs-business");

            Set<Long> userIds = Sets.newHashSetWithExpectedSize(16);
            // The match is case-insensitive; any other warningType adds no users, so sendMessage
            // logs an error and nothing is sent.
            if ("rec".equalsIgnoreCase(warningType)) {
                buildUserId(dynamicObject, userIds, result.getBoolean("recadminuser"),
                    result.getBoolean("recpuber"), result.getBoolean("recsuber"));
            } else if ("consume".equalsIgnoreCase(warningType)) {
                buildUserId(dynamicObject, userIds, result.getBoolean("consumeadminuser"),
                    result.getBoolean("consumepuber"), result.getBoolean("consumesuber"));
            }

            // The set removes duplicates, so a user who is both admin and publisher is listed
            // once; with no users the returned id is Long.MIN_VALUE.
            long messageId = sendMessage(dynamicObject.getLong("id"), title, new ArrayList<>(userIds));
            logger.info("消息通知完成;msgsubno={},messageId={},userIds={}", msgsubno, messageId, userIds);
        } catch (Exception exception) {
            // dy is known to be non-null here because the null case returned before the try.
            logger.error("消息预警异常;msgno={},msgsubno={},notifyType={}", dy.get("number"), msgsubno, warningType,
                exception);
        }

    }

    /**
     * 发送消息
     *
     * @param bizDataId  业务数据Id
     * @param title      消息标题（必录）
     * @param userIds    用户id，用户id集合（必录）
     */
    public static long sendMessage(Long bizDataId, String title,
        List<Long> userIds) {
        // Long.MIN_VALUE is returned to signal that nothing was sent because the title or the
        // recipients were missing.
        if (StringUtils.isBlank(title) || CollectionUtils.isEmpty(userIds)) {
            logger.error("MsgWarningServiceHelper_sendMessage_null;");
            return Long.MIN_VALUE;
        }
        MessageInfo message = new MessageInfo();
        // 信息标题
        message.setTitle(title);
        // 信息关联的单据ID
        message.setBizDataId(bizDataId);
        // 信息关联单据
        message.setEntityNumber(WARNGING_ENTITYNUMBER);
        // 模板编号
        message.setTemplateNumber(WARNGING_TEMPLATENUMBER);
        // 信息类型
        message.setType("message");
        // 接收人ID（必录）
        message.setUserIds(userIds);
        // 发送者ID（必录）
        message.setSenderId(RequestContext.get().getCurrUserId());
        // 发送时间
        message.setSendTime(new Date(System.currentTimeMillis()));
        // 消息分类标签
        message.setTag(title);
        return MessageCenterServiceHelper.sendMessage(message);
    }

    /**
     * Adds recipient ids to the set passed in, and a null flag counts as false. Admins come from
     * every hrcs_msgadminsetting row with enable 1, without the status check that
     * checkIsMonitorAdmin applies. The publisher is the record's puber. Subscribers are the
     * consumers of the entries still in dy, which sendMsgWarning has already narrowed to one
     * msgsubno.
     */
    private static void buildUserId(DynamicObject dy, Set<Long> userIds,
        Boolean adminuserFlag, Boolean puberFlag, Boolean suberFlag) {
        // 1.管理员
        if (Objects.nonNull(adminuserFlag) && adminuserFlag) {
            QFilter[] userFilters = new QFilter[1];
            userFilters[0] = new QFilter("enable", "=", "1");
            DynamicObject[] resultUsers =
                BusinessDataServiceHelper.load("hrcs_msgadminsetting", "adminuserid", userFilters);
            // Admin rows without an adminuserid are skipped.
            Set<Long>
                userId =
                Arrays.stream(resultUsers).filter(user -> user.getDynamicObject("adminuserid") != null)
                    .map(user -> user.getDynamicObject("adminuserid").getLong("id")).collect(Collectors.toSet());
            userIds.addAll(userId);
        }
        // 2.发布人
        if (Objects.nonNull(puberFlag) && puberFlag && Objects.nonNull(dy.getDynamicObject("puber"))) {
            userIds.add(dy.getDynamicObject("puber").getLong("id"));
        }
        // 3.订阅人
        if (Objects.nonNull(suberFlag) && suberFlag && Objects.nonNull(
            dy.getDynamicObjectCollection("entryentity"))) {
            // Entries without a consumer are skipped.
            Set<Long>
                userId =
                dy.getDynamicObjectCollection("entryentity").stream()
                    .filter(it -> it.getDynamicObject("consumer") != null)
                    .map(it -> it.getDynamicObject("consumer").getLong("id")).collect(Collectors.toSet());
            userIds.addAll(userId);
        }
    }

    /**
     * Returns an empty string when dy is null or the text is empty; otherwise the text goes to
     * contentParser together with dy and a BusinessModelVariableScope built from dy.
     */
    public static String transformMsgWarningContext(DynamicObject dy, String msgWarningContext) {
        if (null == dy || HRStringUtils.isEmpty(msgWarningContext)) {
            return "";
        }
        VariableScope scope = new BusinessModelVariableScope(dy);
        ProcessEngineConfigurationImpl
            configuration =
            ProcessEngines.getDefaultProcessEngine()
                .getProcessEngineConfiguration();
        // The task service is built on the default engine's configuration and is given that
        // configuration's command executor before contentParser is called.
        TaskService taskService = new TaskServiceImpl(configuration);
        ((ServiceImpl) taskService).setCommandExecutor(configuration.getCommandExecutor());
        // 释放参数占位符 ${
        return taskService.contentParser(msgWarningContext, dy, scope, false);
    }

    /**
     * 是否是监控管理员
     */
    public static boolean checkIsMonitorAdmin(long userId) {

        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");;
        QFilter userIdFilter = new QFilter("adminuserid", "=", userId);

        // A user counts as monitor admin only when a row with that adminuserid has enable 1 and
        // status C, since all three filters are combined with and.
        return ADMIN_USER_HELPER.isExists(new QFilter[]{enableFilter, statusFilter, userIdFilter});

    }

}
