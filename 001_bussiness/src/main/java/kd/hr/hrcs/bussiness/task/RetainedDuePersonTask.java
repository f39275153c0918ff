/*
 * Scheduled job that finds data subjects whose privacy retention period has run out and stores
 * them as pending retention records. execute checks the privacy switch in the app parameters,
 * requires the dataRoleNumber schedule parameter, loads the privacy object role and its retention
 * period bills, and hands both to getRetainedDuePoolData. That method builds a cutoff date and
 * query filters per role sort and queries the role's business object for each role sort. It pairs
 * every subject with each configured app and period, skips pairs already recorded and keeps the
 * shortest period per pair. formatData turns the result into hrcs_retaineddueperson objects, which
 * execute saves in one batch.
 */
package kd.hr.hrcs.bussiness.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.common.enums.DataSubjectIdTypeEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hrcs.bussiness.service.PrivacyServiceHelper;
import kd.hr.hrcs.common.constants.PrivacyConstants;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;

/**
 * @description: 隐私保护定时任务，计算待留存数据
 */
public class RetainedDuePersonTask  extends AbstractTask implements PrivacyConstants {
    private static final Log LOGGER = LogFactory.getLog(RetainedDuePersonTask.class);

    /**隐私对象角色单据--业务对象*/
    private static final String FIELD_BUSINESS_OBJECT = "businessobject";
    /**隐私对象角色单据--开始时间字段*/
    private static final String FIELD_RETENTION_START_DATE = "startdatefield";
    /**隐私对象角色单据--筛选条件*/
    private static final String FIELD_TYPE_CONDITION = "condition";
    /**留存期-留存期*/
    private static final String FIELD_RETENTION_PERIOD = "retentionperiod";
    /**
     * Target entity for the new records that formatData builds.
     */
    private static final String ENTITY_RETAINED_DUE_PERSON = "hrcs_retaineddueperson";

    /**数据主体对应的类型*/
    private static HashMap<String, String> dataSubjectIdTypeMap = Maps.newHashMapWithExpectedSize(8);
    static {
        // Business objects not in this map get a null data subject type on every record their role
        // produces, so only these three entities get a type.
        dataSubjectIdTypeMap.put("hrpi_employee", DataSubjectIdTypeEnum.PERSONID.getName());
        dataSubjectIdTypeMap.put("hcf_candidate", DataSubjectIdTypeEnum.CANDIDATEID.getName());
        dataSubjectIdTypeMap.put("tstpm_rsm", DataSubjectIdTypeEnum.RESUMEID.getName());
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // The root org is the fallback, and a request context with a nonzero org overrides it;
        // that org decides which copy of the app parameters is read.
        long orgId = OrgUnitServiceHelper.getRootOrgId();
        if(requestContext != null && requestContext.getOrgId() != 0){
            orgId = requestContext.getOrgId();
        }
        Map<String, Object> paramsMap = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam("15NPDX/GJFOO", orgId));
        // When no parameters come back, the switch check is skipped and the task goes on. When
        // they exist, a missing or false privacydataswitch ends the run with a warning.
        if(paramsMap != null){
            Boolean isOpenPrivacySwitch = (Boolean)paramsMap.get("privacydataswitch");
            if (isOpenPrivacySwitch == null || !isOpenPrivacySwitch) {
                LOGGER.warn("privacy_data_switch_is_not_opened");
                return;
            }
        }

        // A missing parameter map or a missing dataRoleNumber value stops the run with a business
        // exception before any role data is read.
        if ((null == map) || (null == map.get("dataRoleNumber"))) {
            throw new KDBizException(
                    ResManager.loadKDString("请配置调度参数[dataRoleNumber]，对应的值为隐私对象角色编码", "RetainedDuePersonTask_0",
                            "hrmp-hrcs-formplugin"));
        }

        LOGGER.info("RetainedDuePersonTask_is_started");
        /*步骤
          1. 读取隐私对象角色配置
          2. 读取留存期配置
          3. 读取待处理数据
          4. 批量写入
          */
        String dataRoleNumber = map.get("dataRoleNumber").toString();
        LOGGER.info("开始执行{}的隐私留存调度任务！",dataRoleNumber);
        //1. 读取隐私对象角色配置
        DynamicObject privacyObjectDy = PrivacyServiceHelper.getPrivacyObjectRole(dataRoleNumber);
        // Without the role there is no business object, start date field or condition entries to
        // build queries from, so the run fails here rather than later.
        if (null == privacyObjectDy) {
            throw new KDBizException(
                    ResManager.loadKDString("没有找到%s对应的隐私对象角色", "RetainedDuePersonTask_1",
                            "hrmp-hrcs-business",new Object[] {dataRoleNumber}));
        }
        // 2. 读取留存期配置
        DynamicObject[] retentionPeriodColls = PrivacyServiceHelper.getRetentionPeriod(dataRoleNumber);

        //3. 读取待处理数据
        DynamicObjectCollection retainedColls = getRetainedDuePoolData(privacyObjectDy,retentionPeriodColls);

        //4. 批量写入待留存数据
        PrivacyServiceHelper.saveRetainedDuePerson(retainedColls);
        // The size counts only records built in this run, because pairs already stored were
        // filtered out before saving.
        LOGGER.info("{}的隐私留存调度任务执行结束！共新增{}条数据！",dataRoleNumber,retainedColls.size());
    }


    /**
     * 获取待留存数据
     *
     * @param privacyObjectDy   隐私对象角色单据
     * @param retentionPeriodColls 留存期单据
     */
    private DynamicObjectCollection getRetainedDuePoolData(DynamicObject privacyObjectDy,
        DynamicObject[] retentionPeriodColls) {
        // The role names the business object to scan and the field on it that holds each subject's
        // retention start date. The object's number serves both as the query entity and as the key
        // into the subject type map.
        DynamicObject businessObjectDy = privacyObjectDy.getDynamicObject(FIELD_BUSINESS_OBJECT);
        String entityNumber = businessObjectDy.getString("number");
        String startDateField = privacyObjectDy.getString(FIELD_RETENTION_START_DATE);
        long roleId = privacyObjectDy.getLong("id");
        // 仅支持人员、候选人、简历
        String dataSubjectType = dataSubjectIdTypeMap.get(entityNumber);

        // beforeDays moves processing earlier: it pushes the query cutoff forward and shortens
        // each subject's due check by that many days.
        int beforeDays = privacyObjectDy.getInt("beforedays");// 提前处理天数

        // 2.2 读取筛选条件
        Map<Long, String> roleSort2ConditionMap = Maps.newLinkedHashMapWithExpectedSize(16);
        DynamicObjectCollection entryEntity =
            privacyObjectDy.getDynamicObjectCollection("entryentity");
        // Each entry row is a role sort, and its id keys this condition map as well as the cutoff
        // and period maps below, so a role sort without an entry row is never queried. The linked
        // map keeps the entry order.
        if (null != entryEntity && !entryEntity.isEmpty()) {
            for (DynamicObject dy : entryEntity) {
                roleSort2ConditionMap.put(dy.getLong("id"), dy.getString(FIELD_TYPE_CONDITION));
            }
        }

        // 2.3 获取角色分类下的截止时间
        Map<Long, Date> beforeDateMap = getRoleSort2PoolDateMap(beforeDays, retentionPeriodColls);

        // 3.1 读取开始时间,并且是当前版本
        Map<Long, List<Map<String, Object>>> roleSort2DataSubjectMap =
            Maps.newLinkedHashMapWithExpectedSize(16);
        // Subjects without a start date are dropped, because no due date can be computed for them.
        QFilter filter = new QFilter(startDateField, "is not null", null);
        int dataSubjectCount = 0;
        for (Map.Entry<Long, String> entry : roleSort2ConditionMap.entrySet()) {

            // The cutoff is the latest one for this role sort, so the query returns every subject
            // that could be due under any period of that sort; the exact per-app check happens
            // later.
            QFilter beforeDateFilter = new QFilter(startDateField, "<=", beforeDateMap.get(entry.getKey()));

            QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", "=", "1");

            // A blank condition means the whole current-version population of the entity;
            // otherwise the condition text is parsed into an extra filter placed first.
            QFilter[] qFilters = StringUtils.isEmpty(entry.getValue()) ?
                    new QFilter[] {filter , beforeDateFilter, isCurrentVersionFilter }
                    :new QFilter[] {HRPermCommonUtil.getQFilterFromFilterCondition(entityNumber, entry.getValue()),
                    filter , beforeDateFilter, isCurrentVersionFilter };
            DynamicObjectCollection dataSubjectColls =
                PrivacyServiceHelper.queryDataSubject(entityNumber, startDateField,qFilters);

            // Role sorts with no matching subjects are left out of the map, which makes the later
            // pairing loop skip them.
            if (null == dataSubjectColls || dataSubjectColls.isEmpty()) {
                continue;
            }
            List<Map<String, Object>> dataSubjectList = Lists.newArrayListWithExpectedSize(dataSubjectColls.size());
            for (DynamicObject dy : dataSubjectColls) {
                Map<String, Object> map = Maps.newHashMapWithExpectedSize(4);
                // For employees, the person field is used as the subject id; the other entities
                // use their own row id.
                if (entityNumber.equals("hrpi_employee")) {
                    map.put("dataSubjectId", dy.getString("person"));
                } else {
                    map.put("dataSubjectId", dy.getString("id"));
                }
                map.put(FIELD_RETENTION_START_DATE, dy.getDate(startDateField));
                dataSubjectList.add(map);
            }
            roleSort2DataSubjectMap.put(entry.getKey(), dataSubjectList);
            // The running total only sizes the result map, and a subject found under two role
            // sorts is counted twice.
            dataSubjectCount += dataSubjectList.size();
        }

        // 3.3 获取应用留存期
        Map<Long, List<Map<String, Object>>> roleSort2RetentionPeriodMap =
            Maps.newLinkedHashMapWithExpectedSize(16);
        // Builds, for each role sort, a flat list of app id and period pairs gathered from all
        // retention period bills.
        for (DynamicObject retentionPeriodDy : retentionPeriodColls) {

            DynamicObjectCollection retentionPeriodEntry =
                retentionPeriodDy.getDynamicObjectCollection("entryentity");
            if (null == retentionPeriodEntry || retentionPeriodEntry.isEmpty()) {
                continue;
            }
            for (DynamicObject dy : retentionPeriodEntry) {
                // The app list is read from the bill, not from the entry row, so every entry of
                // one bill gets the same apps. A bill without apps adds nothing.
                DynamicObjectCollection bizAppColls =
                    retentionPeriodDy.getDynamicObjectCollection("bizappid");
                if (null == bizAppColls || bizAppColls.isEmpty()) {
                    continue;
                }

                int retentionPeriod = dy.getInt(FIELD_RETENTION_PERIOD);
                long roleSortId = dy.getLong("rolesort.id");
                List<Map<String, Object>> retentionPeriodList =
                    roleSort2RetentionPeriodMap.getOrDefault(roleSortId, Lists.newArrayListWithExpectedSize(16));
                for (DynamicObject bizAppDy : bizAppColls) {
                    Map<String, Object> map = Maps.newHashMapWithExpectedSize(4);
                    map.put("bizAppId", bizAppDy.getString("fbasedataid_id"));
                    map.put(FIELD_RETENTION_PERIOD, retentionPeriod);
                    retentionPeriodList.add(map);
                }
                roleSort2RetentionPeriodMap.put(roleSortId, retentionPeriodList);

            }
        }
        LOGGER.info("角色分类下的应用留存期：{}",roleSort2RetentionPeriodMap.toString());

        // Keys of stored retained records, built like getKey, let the loop skip pairs that are
        // already recorded.
        List<String> keys = PrivacyServiceHelper.getRetainedDuePersonKeys();
        // 3.4 生成待留存的数据
        Date today = new Date();
        Map<String, RetainedInfo> retainedInfoMap = Maps.newHashMapWithExpectedSize(dataSubjectCount);
        for (Map.Entry<Long, List<Map<String, Object>>> entry : roleSort2RetentionPeriodMap.entrySet()) {
            Long roleSortId = entry.getKey();
            // A role sort that has periods but no queried subjects contributes nothing.
            List<Map<String, Object>> dataSubjectList = roleSort2DataSubjectMap.get(roleSortId);
            if (null == dataSubjectList) {
                continue;
            }
            for (Map<String, Object> retentionPeriodMap : entry.getValue()) {
                String bizAppId = (String)retentionPeriodMap.get("bizAppId");
                int retentionPeriod = (Integer)retentionPeriodMap.get(FIELD_RETENTION_PERIOD);
                for (Map<String, Object> dataSubjectMap : dataSubjectList) {
                    String dataSubjectId = (String)dataSubjectMap.get("dataSubjectId");
                    String key = getKey(bizAppId, dataSubjectId);
                    if (keys.contains(key)) {
                        continue;
                    }
                    Date startDate = (Date)dataSubjectMap.get("startdatefield");
                    // A subject is due when its start plus the period in months, less beforeDays
                    // days, is strictly before now. For example, with a 12-month period and 5 days
                    // ahead, a subject is due once its start lies more than 12 months minus 5 days
                    // in the past.
                    if (!addDuration(startDate, retentionPeriod, -beforeDays).before(today)) {
                        continue;
                    }
                    //由于将留存期配置为了可一次性添加多个应用，且可配置为多个留存期，因此会出现相同的数据主体、应用，
                    // 不同留存期的情况，此时只需保存留存期小的留存期数据。
                    if (!retainedInfoMap.containsKey(key) || (retainedInfoMap.containsKey(key) && retainedInfoMap
                        .get(key).getRetentionPeriod() > retentionPeriod)) {
                        // The key ignores the role sort, so the same subject and app reached
                        // through two role sorts also collapse into one record. With equal
                        // periods, the first record stays.
                        RetainedInfo retainedInfo = new RetainedInfo();
                        retainedInfo.setDataSubjectId(dataSubjectId);
                        retainedInfo.setDataSubjectType(dataSubjectType);
                        retainedInfo.setRoleId(roleId);
                        retainedInfo.setRoleSortId(roleSortId);
                        retainedInfo.setBizAppId(bizAppId);
                        // 保存开始时间
                        retainedInfo.setStartDate(startDate);
                        // 保存留存期
                        retainedInfo.setRetentionPeriod(retentionPeriod);
                        // 保存提前处理天数
                        retainedInfo.setBeforedays(beforeDays);
                        // 计划处理日期
                        retainedInfo.setPlanExecDate(HRDateTimeUtils.addMonth(startDate, retentionPeriod));
                        // 留存状态=待处理
                        retainedInfo.setExecStatus("A");
                        // The record is stored under the pair key so that a later, smaller period
                        // for the same pair can replace it. Its planned date is start plus the
                        // period only, without the beforeDays shift.
                        retainedInfoMap.put(key, retainedInfo);
                    }
                }
            }
        }
        Collection<RetainedInfo> valueCollection = retainedInfoMap.values();
        // The hash map gives no fixed order, so records are saved in no particular order.
        return formatData(new ArrayList<>(valueCollection));
    }

    /**
     * 生成key
     */
    private String getKey(String bizAppId, String dataSubjectId) {
        // Locale.ROOT keeps the key text independent of the server locale. For example, app 100
        // and subject 200 give 100_200, which must match the keys read from stored records.
        return String.format(Locale.ROOT, "%s_%s", bizAppId, dataSubjectId);
    }

    /**
     *待留存的实体
     */
    static class RetainedInfo {
        /**
         * 数据主体
         */
        private String dataSubjectId;
        /**
         * 数据主体类型
         */
        private String dataSubjectType;
        /**
         * 所属角色
         */
        private long roleId;
        /**
         * 所属角色分类
         */
        private long roleSortId;
        /**
         * 所属应用
         */
        private String bizAppId;
        /***
         * 计划处理日期
         */
        private Date planExecDate;
        /***
         * 实际处理日期
         */
        private Date actualExecDate;
        /***
         * 处理结果
         */
        private String execStatus;

        /**
         * 开始时间
         */
        private Date startDate;
        /**
         * 留存期
         */
        private int retentionPeriod;

        /**
         * 提前处理天数
         */
        private int beforedays;
        public String getDataSubjectId() {
            return dataSubjectId;
        }

        public void setDataSubjectId(String dataSubjectId) {
            this.dataSubjectId = dataSubjectId;
        }

        public String getDataSubjectType() {
            return dataSubjectType;
        }

        public void setDataSubjectType(String dataSubjectType) {
            this.dataSubjectType = dataSubjectType;
        }

        public long getRoleId() {
            return roleId;
        }

        public void setRoleId(long roleId) {
            this.roleId = roleId;
        }

        public long getRoleSortId() {
            return roleSortId;
        }

        public void setRoleSortId(long roleSortId) {
            this.roleSortId = roleSortId;
        }

        public String getBizAppId() {
            return bizAppId;
        }

        public void setBizAppId(String bizAppId) {
            this.bizAppId = bizAppId;
        }

        public Date getPlanExecDate() {
            return planExecDate;
        }

        public void setPlanExecDate(Date planExecDate) {
            this.planExecDate = planExecDate;
        }

        public Date getActualExecDate() {
            return actualExecDate;
        }

        public void setActualExecDate(Date actualExecDate) {
            this.actualExecDate = actualExecDate;
        }

        public String getExecStatus() {
            return execStatus;
        }

        public void setExecStatus(String execStatus) {
            this.execStatus = execStatus;
        }

        public Date getStartDate() {
            return startDate;
        }

        public void setStartDate(Date startDate) {
            this.startDate = startDate;
        }

        public int getRetentionPeriod() {
            return retentionPeriod;
        }

        public void setRetentionPeriod(int retentionPeriod) {
            this.retentionPeriod = retentionPeriod;
        }

        public int getBeforedays() {
            return beforedays;
        }

        public void setBeforedays(int beforedays) {
            this.beforedays = beforedays;
        }
    }

    /**
     * Only eight fields reach the entity: startDate, retentionPeriod and beforedays stay on
     * RetainedInfo. actualexecdate is null because nothing in this class sets it.
     */
    private DynamicObjectCollection formatData(List<RetainedInfo> retainedInfoList) {
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        for (RetainedInfo retainedInfo : retainedInfoList) {
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(ENTITY_RETAINED_DUE_PERSON);
            dy.set("datasubjectid", retainedInfo.getDataSubjectId());
            dy.set("datasubjecttype", retainedInfo.getDataSubjectType());
            dy.set("roleid", retainedInfo.getRoleId());
            dy.set("rolesortid", retainedInfo.getRoleSortId());
            dy.set("bizappid", retainedInfo.getBizAppId());
            dy.set("planexecdate", retainedInfo.getPlanExecDate());
            dy.set("actualexecdate", retainedInfo.getActualExecDate());
            dy.set("execstatus", retainedInfo.getExecStatus());
            dynamicObjectCollection.add(dy);
        }
        return dynamicObjectCollection;
    }

    /**
     * 获取角色分类下截止的日期，取日期最大的值
     */
    private Map<Long, Date> getRoleSort2PoolDateMap(Integer beforeDays, DynamicObject[] retentionPeriodColls) {
        // 设置截止日期
        Date today = new Date();
        Map<Long, Date> retainedDataMap = Maps.newHashMapWithExpectedSize(16);
        // For each role sort, the cutoff is now minus the period in months plus beforeDays days.
        // The shortest period gives the latest cutoff; for example, with 6 and 12 months the
        // 6-month cutoff is kept, which widens the query most.
        for (DynamicObject retentionPeriodDy : retentionPeriodColls) {

            DynamicObjectCollection retainedDueEntry =
                retentionPeriodDy.getDynamicObjectCollection("entryentity");
            if (null == retainedDueEntry || retainedDueEntry.isEmpty()) {
                continue;
            }
            for (DynamicObject dy : retainedDueEntry) {
                Date retainedDue = addDuration(today, -dy.getInt(FIELD_RETENTION_PERIOD), beforeDays);
                // 同一个角色分类下取最晚的日期
                Date poolDate = retainedDataMap.get(dy.getLong("rolesort.id"));
                if (null != poolDate) {
                    // An equal or earlier cutoff is ignored, so among equal dates the first one
                    // stays.
                    if (!retainedDue.after(poolDate)) {
                        continue;
                    }
                }
                retainedDataMap.put(dy.getLong("rolesort.id"), retainedDue);
            }
        }
        return retainedDataMap;
    }
    
    /**
     * Months are applied before days, and either argument may be negative, as both callers use it.
     */
    private Date addDuration(Date dDate, int iNbMonth, int iNbDay) {
        Date result = dDate;
        result = HRDateTimeUtils.addMonth(result, iNbMonth);
        result = HRDateTimeUtils.addDay(result, iNbDay);
        
        return result;
    }
}
