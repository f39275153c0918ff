/*
 * Validates the rows of a permission-initialization import and turns the rows that pass into
 * models on a PermInitRecord. Each row is an ImportBillData whose sheetKey sends it to the
 * user-role, data-rule, base-data-rule or field-permission checks. initExcelData loads
 * number-to-id caches, validates the user-role rows and stores the passing user#org#role keys in
 * recordCheckInfo. initParams must run after it, because the other three sheets accept a row only
 * when its key is in that set. Each failure is logged against its row in that sheet's
 * ImportLogger, and those log caches later filter the models and give the failed counts. Progress
 * and a stop flag are shared with the form through its page cache.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.helper.EntityPropParser;
import kd.hr.hrcs.bussiness.servicehelper.perm.init.PermInitServiceHelper;
import kd.hr.hrcs.common.constants.perm.PermissionConstants;
import kd.hr.hrcs.common.model.perminit.DimValueBean;
import kd.hr.hrcs.common.model.perminit.ImportUserBdDataRuleModel;
import kd.hr.hrcs.common.model.perminit.ImportUserDataRuleModel;
import kd.hr.hrcs.common.model.perminit.ImportUserDimModel;
import kd.hr.hrcs.common.model.perminit.ImportUserFieldModel;
import kd.hr.hrcs.common.model.perminit.ObjStatus;
import kd.hr.hrcs.common.model.perminit.PermInitRecord;
import kd.hr.hrcs.common.model.perminit.RecordCheckInfo;
import kd.hr.hrcs.common.model.perminit.RoleInfoData;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.Triple;

/**
 * 权限初始化数据的数据校验工具类
 */
@ExcludeFromJacocoGeneratedReport
public  class PermInitImportValidateService{

    private static final Log LOGGER = LogFactory.getLog(PermInitImportValidateService.class);

    // 用户的ID缓存 Map<userNum,userId>
    public Map<String, Long> userIdMap = Maps.newHashMapWithExpectedSize(16);
    // 用户的有效状态缓存 Map<userNum,userStatus>
    public Map<String, String> userIdStatusMap = Maps.newHashMapWithExpectedSize(16);
    // 角色的编码ID缓存 Map<roleNum,roleId>
    public Map<String, String> roleNumIdMap = Maps.newHashMapWithExpectedSize(16);
    // 角色的有效状态ID缓存 Map<roleNum,roleStatus>
    public Map<String, String> roleNumStatusMap = Maps.newHashMapWithExpectedSize(16);
    // 组织的编码ID缓存 Map<orgNum,orgId>
    public Map<String, Long> orgNumIdMap = Maps.newHashMapWithExpectedSize(16);
    // 组织的有效状态缓存 Map<orgNum,orgStatus>
    public Map<String, String> orgNumStatusMap = Maps.newHashMapWithExpectedSize(16);
    // 拟实化授权视图id与组织数据缓存 Map<viewId,Set<orgNum>>
    public Map<Long,Set<String>> buOrgMap = Maps.newHashMapWithExpectedSize(16);
    // 数据规则方案的编码缓存 Map<ruleNum,ruleName>
    public Map<String, String> dataRuleMap = Maps.newHashMapWithExpectedSize(16);
    // 职能缓存 Map<name,id>
    public Map<String,Long> buViewIdMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * Sum of every countMap value, set only by the full constructor. While it is zero
     * feedbackProgress writes nothing, so the percentage is always measured against the rows of
     * all sheets together.
     */
    private int totalCount = 0; // 文件数据行数
    /**
     * Rows handled so far. It grows once per user-role row in initExcelData and once per
     * data-rule, base-data-rule or field row in initParams, so after both passes it can reach
     * totalCount.
     */
    private int finishCount = 0;//文件已经处理的数据行数

    /**
     * Form whose page cache holds both the stop flag read by isTerminator and the progress JSON
     * written by feedbackProgress. Both validation loops and progress reporting need it set.
     */
    private IFormView view;
    // 用户角色校验结果
    public RecordCheckInfo recordCheckInfo;


    //各类型的导入工具
    public PermInitImportService permInitImportService = new PermInitImportService();
    /**
     * Value of the currentStatus cache entry that makes isTerminator return true; any other value,
     * or no value at all, lets the loops continue.
     */
    private static final String TERMINATOR = "terminator";
    private static final String CURRENT_STATUS = "currentStatus";

    /**
     * Loggers keyed by sheetKey. The keys importUserR, importUserDr, importUserBD and importUserFp
     * are read by the validators, the duplicate markers, filterErrorRowData and the final progress
     * report, so all four must be present in the map.
     */
    private Map<String, ImportLogger> importLoggerMap;

    /**
     * Row count per sheetKey. The values are summed into totalCount, and on completion each
     * sheet's succeeded count is its value here minus the number of rows in that sheet's log
     * cache.
     */
    private Map<String, Integer> countMap;


    /**
     * Full constructor for a run that reports progress. totalCount is computed here through
     * getTotal, so countMap must be assigned first and must not be null.
     */
    public PermInitImportValidateService(Map<String, ImportLogger> importLoggerMap, Map<String, Integer> countMap, IFormView view ) {
        this.importLoggerMap = importLoggerMap;
        this.countMap = countMap;
        this.totalCount = getTotal();
        this.view = view;

    }

    /**
     * View-only constructor: importLoggerMap and countMap stay null and totalCount stays zero, so
     * feedbackProgress returns before writing anything. Calls that read loggers or counts need the
     * full constructor instead.
     */
    public PermInitImportValidateService(IFormView view ) {
        this.view = view;
    }
    /**
     * 判断终止任务
     *
     * @return
     */
    public boolean isTerminator() {
        // Checked before each row by the validation loop of initExcelData and by the loop of
        // initParams. A true result breaks the loop before the next row, so the remaining rows get
        // neither checks nor models.
        IPageCache cache = view.getService(IPageCache.class);
        String status = cache.get(CURRENT_STATUS);
        if (HRStringUtils.isNotEmpty(status) && HRStringUtils.equals(TERMINATOR, status)) {
            return true;
        }
        return false;
    }
    /**
     * 进度条缓存
     *
     * @param complete
     * @param errorUrl
     * @param allErrUrl
     */
    public  void feedbackProgress(final boolean complete,final String errorUrl, final String allErrUrl) {
        // The cached progress JSON is read back first, so the earlier progress value can be
        // compared below and any other keys already in the map are kept when it is rewritten.
        IPageCache cache = view.getService(IPageCache.class);
        String cachedLogStr = cache.get("Cached_Import_Logger");
        JSONObject map = StringUtils.isNotBlank(cachedLogStr) ? JSON.parseObject(cachedLogStr) : new JSONObject();
        // With no counted rows, or with the view-only constructor, nothing is written back, and
        // the division on the next line never sees a zero divisor.
        if (totalCount == 0) {
            return ;
        }
        // Integer percentage; for example 3 of 40 rows gives 300 / 40 = 7. Because 7 is above a
        // cached 0 and not above 10, the next step shows 25 instead.
        int progress = finishCount * 100 / totalCount;
        if (progress > map.getIntValue("progress") && progress <= 10) {
            progress = 25;
        }

        // Until complete is passed, any value from 99 up is held at 90; for example 99 of 100 rows
        // shows 90. The bar therefore reaches 100 only through the final call with complete set.
        if (progress >= 99 && !complete) {
            progress = 90;
        }
        if (progress >= 99) {
            progress = 100;
        }
        if (complete) {
            progress = 100;
        }

        map.put("progress", progress);
        map.put("total", totalCount);
        // The generic succeed and failed counters are always written as zero. On completion the
        // per-sheet keys below carry the real numbers.
        map.put("succeed", 0);
        map.put("failed", 0);
        map.put("errFileUrl", errorUrl);
        map.put("allErrFileUrl", allErrUrl);
        map.put("complete", complete);
        map.put("userEndTime",String.valueOf(System.currentTimeMillis()));

        // Per-sheet totals are built only on the final call. A row counts as failed once it has
        // any entry in its sheet's log cache, even if it was logged without fail(); for example 12
        // user-role rows with 3 logged give 9 succeeded and 3 failed.
        if(complete){

            // 成功数=总数countMap - 失败数

            int userRoleFailed = importLoggerMap.get("importUserR").getLogCache().size();
            int userRoleSucceed = countMap.get("importUserR")-userRoleFailed;

            int dataRuleFailed = importLoggerMap.get("importUserDr").getLogCache().size();
            int dataRuleSucceed = countMap.get("importUserDr")-dataRuleFailed;

            int bdRuleFailed = importLoggerMap.get("importUserBD").getLogCache().size();
            int bdRuleSucceed = countMap.get("importUserBD")-bdRuleFailed;

            int userFieldFailed = importLoggerMap.get("importUserFp").getLogCache().size();
            int userFieldSucceed = countMap.get("importUserFp")-userFieldFailed;



            map.put("importUserR",userRoleSucceed);
            map.put("importUserDr",dataRuleSucceed);
            map.put("importUserBD",bdRuleSucceed);
            map.put("importUserFp",userFieldSucceed);

            map.put("importUserRF",userRoleFailed);
            map.put("importUserDrF",dataRuleFailed);
            map.put("importUserBDF",bdRuleFailed);
            map.put("importUserFpF",userFieldFailed);
        }
        // The whole map is serialized back under the same cache key, so keys this method does not
        // set survive from the earlier value.
        cachedLogStr = JSON.toJSONString(map);
        cache.put("Cached_Import_Logger", cachedLogStr);
        cache.saveChanges();
    }


    /**
     * Adds up the per-sheet counts; for example {importUserR=10, importUserDr=5, importUserBD=0,
     * importUserFp=3} gives 18. A null count value would fail when it is unboxed.
     */
    private int getTotal() {
        int total = 0;
        for (Map.Entry<String, Integer> entry : countMap.entrySet()) {
            total += entry.getValue();
        }
        return total;
    }
    /**
     * 校验
     */
    public void initExcelData(PermInitRecord permInitRecord, List<ImportBillData> rowDataList) throws ParseException {
        // The user-dimension list is attached to the record before validation. checkUserRole
        // appends one model to this same list for each row that passes, so the record sees the
        // additions without the list being set again.
        List<ImportUserDimModel> userDimModelList = Lists.newArrayListWithExpectedSize(16);
        permInitRecord.setUserDimModelList(userDimModelList);

        // 导入数据里的所有组织，用户，角色等，一次性从库里查
        // 用户，角色，组织，数据规则方案，职能的编码ID存缓存
        initUserInfo(rowDataList);

        // Collects the user#org#role keys of user-role rows that pass. roleLegalValidate, called
        // from initParams, accepts a row of another sheet only when its key appears here.
        Set<String> userRoleOrgSet = Sets.newHashSetWithExpectedSize(rowDataList.size());
        Set<String> roleSet = Sets.newHashSetWithExpectedSize(rowDataList.size());
        Set<String> userCodeSet = Sets.newHashSetWithExpectedSize(rowDataList.size());
        // map<角色编码，实体编码SET>
        Map<String,Set<String>> roleEntityMap = Maps.newHashMapWithExpectedSize(16);
        // map<角色编码，基础资料规则所在业务对象编码SET>
        Map<String,Set<String>> roleBdEntityMap = Maps.newHashMapWithExpectedSize(16);
        // Data scope per user#org#role key, stored after conversion through
        // PermTemplateFieldMap.getCustom. roleLegalValidate refuses custom data rules and field
        // rows when the stored value is "0".
        Map<String,String> userRoleOrgDataScopeMap = Maps.newHashMapWithExpectedSize(16);
        // 【用户角色】的行数据
        List<ImportBillData> userRoleBillDataList = rowDataList.stream().filter(it -> HRStringUtils.equals(it.getData().getString("sheetKey"),"importUserR"))
                .collect(Collectors.toList());

        // Map<维度ID(OT维度为ID#类型),维度值编码List>
        Map<String, List<String>> allDimValList = new HashMap<>(16);
        Map<Integer, Map<String, List<String>>> dimValList = new HashMap<>(10);
        // {职能:[组织编码List]}

        Map<String, List<String>> buOrgMap = new HashMap<>(16);
        // {用户code#组织code#角色编码，填写的职能集合}
        Map<String, Set<String>> roleBuInfo = new HashMap<>(16);
        //  {用户code#组织code#角色编码，行的起止日期组合字符串集合}
        Map<String, Set<String>> roleValidTimeInfo = new HashMap<>(16);
        //  {用户code#组织code#角色编码#职能，行的组织组合字符串集合}
        Map<String, Set<String>> roleOrgInfo = new HashMap<>(16);
        // A new RecordCheckInfo replaces any earlier one, so the role data, permission files and
        // accepted keys always come from this call. initParams reads it through roleLegalValidate
        // and the init methods, so it cannot run before this method.
        recordCheckInfo = new RecordCheckInfo();

        // The first pass collects what is loaded in bulk: role and user numbers from user-role
        // rows, and for each role the entities its other rows mention. Role info is then queried
        // once rather than once per row.
        for (ImportBillData billData : rowDataList) {
            JSONObject data = billData.getData();
            String sheetKey = data.getString("sheetKey");
            if ("importUserR".equals(sheetKey)) {
                String roleNum = data.getString(PermTemplateFieldMap.UserRole.role_num.getKey());
                roleSet.add(roleNum);
                String userCode = data.getString(PermTemplateFieldMap.UserRole.user_num.getKey());
                userCodeSet.add(userCode);
            } else if ("importUserBD".equals(sheetKey)) {
                // 获取组装Map<角色编码，属性F7绑定的实体Set>
                String roleNum = data.getString(PermTemplateFieldMap.UserRole.role_num.getKey());
                String entityNum = data.getString(PermTemplateFieldMap.UserDr.entity_num.getKey());
                String bdPro = data.getString(PermTemplateFieldMap.UserBD.bd_prop.getKey());
                // The entity that the base-data property points to is resolved from the row's
                // entity and property. It is added to the role's entity set when found, while the
                // row's own entity goes to roleBdEntityMap; empty results are not added.
                String bdEntity = permInitImportService.getBdEntity(entityNum, bdPro);
                if (HRStringUtils.isNotEmpty(bdEntity)) {
                    roleEntityMap.computeIfAbsent(roleNum, key -> new HashSet<>(16)).add(bdEntity);
                }
                if (HRStringUtils.isNotEmpty(entityNum)){
                    roleBdEntityMap.computeIfAbsent(roleNum, key -> new HashSet<>(16)).add(entityNum);
                }
            } else if ("importUserDr".equals(sheetKey) || "importUserFp".equals(sheetKey)) {
                String roleNum = data.getString(PermTemplateFieldMap.UserRole.role_num.getKey());
                String entityNum = data.getString(PermTemplateFieldMap.UserDr.entity_num.getKey());
                roleEntityMap.computeIfAbsent(roleNum, key -> new HashSet<>(16)).add(entityNum);
            }
        }

        // 判断用户角色中 一个用户一个角色一个组织多条记录 数据范围属性不一样
        Set<String> rangeInconsistencyRowKeys = countRangeInconsistencyUserRole(userRoleBillDataList);

        // 组装角色的所有导入数据最终返回角色及实体、角色的字段权限
        Map<String, RoleInfoData> roleExcelData = permInitImportService.getRoleInitInfo(roleSet, roleNumIdMap,
                roleEntityMap, roleBdEntityMap);

        // Role info goes onto recordCheckInfo before checkRoleLackBu, the init methods and
        // checkUserRole read it back from there.
        recordCheckInfo.setRoleExcelData(roleExcelData);

        // Permission files per user number, loaded once for every user in the user-role sheet.
        // checkUserRole needs a valid file for the row's org whenever the user has any files.
        Map<String, List<ObjStatus>> userPermFile = permInitImportService.getUserPermFile(userCodeSet);

        recordCheckInfo.setUserPermFile(userPermFile);

        //需要分析出各组织集合和授权视图名称
        analysisURDimValueInfo(userRoleBillDataList,dimValList,allDimValList, buOrgMap,roleBuInfo,roleValidTimeInfo,roleOrgInfo);
        // Filled by structDimInfoByNumber on the next line with the values of OT dimensions as
        // triples per dimension id. getNotExtDv and getOtDimValue later search these triples by
        // code.
        Map<Long,List<Triple<Long,String,Long>>> oTDimValueMap = Maps.newHashMapWithExpectedSize(16);

        // Resolves every collected dimension value code at once, after analysisURDimValueInfo has
        // pooled them. The non-OT results come back keyed by dimension id string and are matched
        // by code in checkUserRole and getDimValue.
        Map<String,Map<String,String>> allDimValues = PermInitServiceHelper.structDimInfoByNumber(allDimValList, oTDimValueMap);
        Map<Long,String> enmuMap = initEnum(allDimValList);

        // Queries which of the org codes entered for each bu really lie in that bu's view.
        // checkUserRole reads the result using the row's bu text as the key.
        Map<String, Set<String>> buOrgInfo = queryBuOrgRange(buOrgMap);
        // 用户角色 集合维度id
        Set<Long> dimIds = new HashSet<>(16);
        roleExcelData.values().stream().filter(it -> MapUtils.isNotEmpty(it.getDimValuesMap())).forEach(roleInfoData -> {
            Map<String, List<DimValueBean>> dimValuesMap = roleInfoData.getDimValuesMap();
            dimValuesMap.values().forEach(dimVals -> dimVals.forEach(dv -> dimIds.add(dv.getDimId())));
        });
        // Dimension names keyed by id string, used only to name dimensions in messages. An extra
        // label is added under "buorg".
        Map<String, String> dimIdNameInfo = queryDimNames();
        dimIdNameInfo.put("buorg",ResManager.loadKDString("组织范围","PermInitImportValidateService_61", "hrmp-hrcs-business"));
        // 缺少的职能
        Map<String, Set<String>> lackBuInfos = checkRoleLackBu(roleBuInfo);

        // 各角色的职能
        Map<String, List<Long>> roleBusMap = PermInitServiceHelper.queryRoleBus(Sets.newConcurrentHashSet(roleNumIdMap.values()));
        //从excel里取值同表快速比较
        Set<String> rowKeys = Sets.newHashSetWithExpectedSize(rowDataList.size());
        // The second pass validates only user-role rows; the other sheets are checked and counted
        // in initParams. Every user-role row advances progress, whether it passes or not.
        for (ImportBillData billData : rowDataList) {
            JSONObject data = billData.getData();
            String sheetKey = data.getString("sheetKey");
            if(isTerminator()){
                break;
            }
            if ("importUserR".equals(sheetKey)) {
                // 校验用户角色行
                if (checkUserRole(data,userDimModelList,rowKeys,rangeInconsistencyRowKeys,allDimValues,dimValList,
                        dimIdNameInfo, buOrgInfo,lackBuInfos,roleValidTimeInfo,roleOrgInfo,oTDimValueMap,enmuMap,roleBusMap)) {
                    String roleNum = data.getString(PermTemplateFieldMap.UserRole.role_num.getKey());
                    String userCode = data.getString(PermTemplateFieldMap.UserRole.user_num.getKey());
                    String orgCode = data.getString(PermTemplateFieldMap.UserRole.org_num.getKey());
                    // Same user#org#role key that the other sheets build in roleLegalValidate, so
                    // passing here is what admits their rows.
                    String key = userCode + "#" + orgCode + "#" + roleNum;
                    userRoleOrgSet.add(key);
                    String dataScope = data.getString(PermTemplateFieldMap.UserRole.data_scope.getKey());
                    userRoleOrgDataScopeMap.put(key, PermTemplateFieldMap.getCustom(dataScope));
                }
                countProgress();
            }
        }
        // 不通过的用户角色组织，直接已经被过滤掉了
        recordCheckInfo.setUserRoleOrgSet(userRoleOrgSet);
        // Both results are stored only after the loop. If the stop flag ended the loop early, they
        // hold just the rows validated up to that point.
        recordCheckInfo.setUserRoleOrgDataScopeMap(userRoleOrgDataScopeMap);

    }

    /**
     * Finds the enum-backed dimensions. OT keys contain "#" and are skipped, the other keys are
     * parsed as ids, and only ids whose datasource is "enum" are returned. getDimValue then uses
     * the typed code itself as the value for these dimensions.
     */
    private Map<Long,String> initEnum(Map<String, List<String>> allDimValList) {
        Map<Long,String> result = Maps.newHashMapWithExpectedSize(16);
        HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dimension");
        Set<String> dimIdStrs = allDimValList.keySet();
        Set<Long> dimIdSet = dimIdStrs.stream().filter(it -> !it.contains("#")).map(Long::valueOf)
                .collect(Collectors.toSet());
        DynamicObject[] dimArr = dimHelper.query("id,datasource", new QFilter[]{new QFilter("id", "in", dimIdSet)});
        for(DynamicObject dim:dimArr){
            Long dimId = dim.getLong("id");
            String datasource = dim.getString("datasource");
            if(HRStringUtils.equals("enum",datasource)){
                result.put(dimId,datasource);
            }
        }
        return result;
    }

    /**
     * 查询维度字典
     * @return
     */
    private Map<String, String> queryDimNames() {
        // Loads every dimension, not just those used in the file. On a repeated id, toMap's merge
        // function keeps the name that was seen first.
        HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dimension");
        return dimHelper.queryOriginalCollection("id,name",new QFilter[]{}).stream().collect(Collectors
                .toMap(it -> it.getString("id"), it -> it.getString("name"), (newVal, oldVal) -> newVal));
    }

    /**
     * 检查用户角色是否缺少角色必须提供的职能
     * @param roleBuInfo
     * @return
     */
    private Map<String, Set<String>> checkRoleLackBu(Map<String, Set<String>> roleBuInfo) {
        // Reads role info from recordCheckInfo, so it must run after getRoleInitInfo's result has
        // been stored in initExcelData.
        Map<String, RoleInfoData> roleExcelData = recordCheckInfo.getRoleExcelData();
        Map<String, Set<String>> lackBuInfos = new HashMap<>(roleBuInfo.size());
        for (Map.Entry<String, Set<String>> entry : roleBuInfo.entrySet()) {
            String key = entry.getKey();
            // The key is user#org#role, so index 2 is the role number. This relies on none of the
            // three parts containing "#".
            String roleNum = key.split("#")[2];
            Set<String> fillInBus = entry.getValue();
            RoleInfoData roleInfoData = roleExcelData.get(roleNum);
            // Nothing is reported for a key when no bu was filled, when the role has no loaded
            // info, or when the role requires no bu.
            if (CollectionUtils.isEmpty(fillInBus) || ObjectUtils.isEmpty(roleInfoData) || CollectionUtils.isEmpty(roleInfoData.getRoleBuType())){
                continue;
            }
            List<String> roleBuTypes = roleInfoData.getRoleBuType();

            LOGGER.info("PermInitImportPlugin: fillInBus = {}, roleBuTypes = {}", fillInBus, roleBuTypes);

            // Blank entries are dropped first, because rows without a bu add an empty or null
            // entry to the filled set. The role's list is edited in place, so later reads of
            // getRoleBuType on the same RoleInfoData see it without blanks.
            fillInBus.removeIf(HRStringUtils::isEmpty);
            roleBuTypes.removeIf(HRStringUtils::isEmpty);

            // Only a shortfall is reported. For example, role bus {A, B} with rows filling only
            // {A} give {B} as missing for that key; bus filled beyond the role's list are not
            // reported here.
            if (kd.bos.util.CollectionUtils.isNotEmpty(fillInBus) && kd.bos.util.CollectionUtils.isNotEmpty(roleBuTypes) && !fillInBus.containsAll(roleBuTypes)) {
                Set<String> lackBus = Sets.newHashSetWithExpectedSize(16);
                lackBus.addAll(roleBuTypes);
                lackBus.removeAll(fillInBus);
                lackBuInfos.put(key, lackBus);
            }
        }
        return lackBuInfos;
    }

    /**
     * 查询各职能视图下的组织范围
     * @param buOrgMap
     * @return
     */
    private Map<String, Set<String>> queryBuOrgRange(Map<String, List<String>> buOrgMap) {
        // Builds one OR-ed filter of (view equals the bu's view id AND org number in the bu's
        // entered codes), so a single query covers every bu. A bu whose name is not in buViewIdMap
        // is left out of the filter.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_org_structure");
        QFilter finalFilter = null;
        for (Map.Entry<String, List<String>> entry : buOrgMap.entrySet()) {
            Long viewId = buViewIdMap.get(entry.getKey());
            if (null == viewId){
                continue;
            }
            QFilter viewQf = new QFilter("view", "=", viewId);
            QFilter orgQf = new QFilter("org.number", "in", entry.getValue());
            QFilter and = viewQf.and(orgQf);
            if (finalFilter == null){
                finalFilter = and;
                continue;
            }
            finalFilter.or(and);
        }
        // Results are grouped by view name, not by view id. checkUserRole must therefore look them
        // up with the same bu text that named the view.
        DynamicObject[] query = serviceHelper.queryOriginalArray("id,org.number,view.name", new QFilter[] {finalFilter});
        Map<String, Set<String>> buOrgInfo = new HashMap<>(buOrgMap.size());
        for (DynamicObject orgStruct : query) {
            String view = orgStruct.getString("view.name");
            String org = orgStruct.getString("org.number");
            Set<String> orgNums = buOrgInfo.computeIfAbsent(view, key -> Sets.newHashSetWithExpectedSize(16));
            orgNums.add(org);
        }
        return buOrgInfo;
    }

    /**
     * 用户角色 收集数据：各组织集合 授权视图 维度值缓存
     * @param userRoleBillDataList
     * @param dimValList
     * @param allDimValList
     * @param buOrgMap
     * @param roleBuInfo 用户 组织 角色 对应填写的职能集合
     * @param roleValidTimeInfo 用户 角色 起止时间校验信息 一个组织内必须一致
     * @param roleOrgInfo 用户 组织 角色 职能 对应的组织组合信息
     */
    private void analysisURDimValueInfo(List<ImportBillData> userRoleBillDataList, Map<Integer, Map<String, List<String>>> dimValList,
                                        Map<String, List<String>> allDimValList, Map<String, List<String>> buOrgMap,
                                        Map<String, Set<String>> roleBuInfo, Map<String, Set<String>> roleValidTimeInfo,
                                        Map<String, Set<String>> roleOrgInfo) {
        // Results are built in local maps and copied into the caller's maps at the end. A date
        // that fails to parse only drops that row's validity entry. All of this runs before the
        // validation loop, because several checks compare a row with every sibling row of its
        // group.
        Map<String, List<String>> allDimValListTemp = new HashMap<>(16);
        Map<Integer, Map<String, List<String>>> dimValListTemp = new HashMap<>(10);
        Map<String, List<String>> buOrgMapTemp = new HashMap<>(16);
        Map<String, Set<String>> roleBuInfoTemp = new HashMap<>(16);
        Map<String, Set<String>> roleValidTimeInfoTemp = new HashMap<>(16);
        Map<String, Set<String>> roleOrgInfoTemp = new HashMap<>(16);
        for (ImportBillData importBillData : userRoleBillDataList) {
            JSONObject data = importBillData.getData();
            int rowNum = data.getInteger("rowNum");
            String userNum = data.getString(PermTemplateFieldMap.UserRole.user_num.getKey());
            String roleNum = data.getString(PermTemplateFieldMap.UserRole.role_num.getKey());
            String orgNum = data.getString(PermTemplateFieldMap.UserRole.org_num.getKey());
            String startTimeStr = data.getString(PermTemplateFieldMap.UserRole.start_time.getKey());
            String endTimeStr = data.getString(PermTemplateFieldMap.UserRole.end_time.getKey());
            // Same user#org#role key that checkUserRole uses for its lookups into the maps filled
            // below.
            String userOrgRoleKey = userNum + "#" + orgNum + "#" + roleNum;
            String hasDim = data.getString("hasDim");
            // Only rows flagged hasDim "Y" carry a dim list. Each entry gives the dimension id,
            // its column code and whether it is an OT dimension.
            if ("Y".equals(hasDim)) {
                List<Map<String, Object>> dims = (List<Map<String, Object>>) data.get("dim");
                // map<维度ID，维度值List>集合
                Map<String, List<String>> dimValTemp = new HashMap<>(dims.size());
                for (Map<String, Object> dimInfo : dims) {
                    String ot = (String) dimInfo.get("ot");
                    String dimNum = (String) dimInfo.get("code");
                    String dimId = String.valueOf(dimInfo.get("id"));
                    // OT dimensions are read from the oldCode column and keyed as id#type, so one
                    // OT dimension under different types stays separate. checkUserRole splits
                    // these keys back apart on "#".
                    if (HRStringUtils.equals(ot, "Y")) {
                        dimNum = (String) dimInfo.get("oldCode");
                        dimId = dimId + '#' + dimInfo.get("type");
                    }

                    String dimValStr = data.getString(dimNum);
                    // dealValueCode 处理出维度值编码集合
                    Set<String> dimValues = dealValueCode(dimValStr);

                    // The values of all rows are pooled per dimension for the bulk lookup.
                    // dimValTemp keeps this row's distinct values for its own checks, such as "不限"
                    // entered together with other values.
                    List<String> allDimVals = allDimValListTemp.computeIfAbsent(dimId, key -> new ArrayList<>(10));
                    allDimVals.addAll(dimValues);

                    dimValTemp.put(dimId, Lists.newArrayList(dimValues));
                }

                // Stored under the sheet row number, which checkUserRole uses to fetch this row's
                // own values.
                dimValListTemp.put(rowNum, dimValTemp);
            }

            String buType = data.getString("butype");
            String orgStr = data.getString("buorg");

            // The org range is collected only when both the bu and the org text are present. Its
            // codes join a pooled list per bu that queryBuOrgRange uses.
            if (HRStringUtils.isNotEmpty(buType) && HRStringUtils.isNotEmpty(orgStr)) {
                // dealValueCode 处理出组织编码集合
                Set<String> rowOrgNums = dealValueCode(orgStr);
                List<String> orgNums = buOrgMapTemp.computeIfAbsent(buType, key -> Lists.newArrayListWithCapacity(10));
                orgNums.addAll(rowOrgNums);

                // 组织组合信息校验用，即一个用户一个角色一个职能的组织范围一致
                ArrayList<String> orgList = Lists.newArrayList(rowOrgNums);
                // 排序，使 a,b 与 b,a 得到相同的组合字符串
                Collections.sort(orgList);
                String orgInfoStr = String.join(",", orgList);
                // For example, "B;A" on one row and "A;B" on another both give "A,B", a single set
                // entry. A third row with only "A" adds "A", and the set size of 2 makes
                // checkUserRole report that the org ranges differ.
                Set<String> orgRowInfos = roleOrgInfoTemp.computeIfAbsent(userOrgRoleKey + "#" + buType, key -> Sets.newHashSetWithExpectedSize(16));
                orgRowInfos.add(orgInfoStr);
            }

            // 用户角色 职能校验用，即校验缺少职能的行
            Set<String> bus = roleBuInfoTemp.computeIfAbsent(userOrgRoleKey, key -> Sets.newHashSetWithExpectedSize(16));
            // Added even when the bu cell is empty; checkRoleLackBu strips such blanks before
            // comparing.
            bus.add(buType);
            // 用户角色 起止日期校验用，即一个用户一个角色一个组织的有效日期信息一致
            try {
                // Each bound becomes epoch milliseconds or the literal "null"; for example, a
                // start with no end gives "<startMillis>-null". Two rows that differ in either
                // bound make a set of size 2, which checkUserRole reports when validity checking
                // is on.
                String startStr;
                if (HRStringUtils.isNotEmpty(startTimeStr)) {
                    Date startTime = HRDateTimeUtils.parseDate(startTimeStr);
                    startStr = String.valueOf(startTime.getTime());
                } else {
                    startStr = "null";
                }
                String endStr;
                if (HRStringUtils.isNotEmpty(endTimeStr)) {
                    Date endTime = HRDateTimeUtils.parseDate(endTimeStr);
                    endStr = String.valueOf(endTime.getTime());
                } else {
                    endStr = "null";
                }

                String validTimeStr = startStr + '-' + endStr;
                Set<String> valids = roleValidTimeInfoTemp.computeIfAbsent(userOrgRoleKey, key -> Sets.newHashSetWithExpectedSize(16));
                valids.add(validTimeStr);

            } catch (ParseException exception) {
                // A date that does not parse is only logged. The row adds no validity string, and
                // checkUserRole reports the bad format through checkDate when validity checking is
                // enabled.
                LOGGER.error(exception);
            }
        }

        // Copied into the caller's maps only after every row has been read, so callers always see
        // complete groups.
        allDimValList.putAll(allDimValListTemp);
        dimValList.putAll(dimValListTemp);
        buOrgMap.putAll(buOrgMapTemp);
        roleBuInfo.putAll(roleBuInfoTemp);
        roleOrgInfo.putAll(roleOrgInfoTemp);
        roleValidTimeInfo.putAll(roleValidTimeInfoTemp);
    }

    /**
     * 计算 一个用户一个角色一个组织多条记录 数据范围属性不一样
     * @param userRoleBillDataList 用户角色表单按行读取数据
     * @return
     */
    private Set<String> countRangeInconsistencyUserRole(List<ImportBillData> userRoleBillDataList) {
        // Groups the data-scope text by user#org#role and returns the keys that have more than one
        // distinct value. For example, two rows for u1#o1#r1 with "自定义范围" and "与角色范围一致" make that
        // key inconsistent. Empty or null scopes count as values too. It runs before any row is
        // validated, so every row of the group fails, not only the later ones.
        Map<String, Set<String>> rowRangeMap = new HashMap<>(userRoleBillDataList.size());
        for (ImportBillData importBillData : userRoleBillDataList) {
            JSONObject data = importBillData.getData();
            String userNum = data.getString(PermTemplateFieldMap.UserRole.user_num.getKey());
            String roleNum = data.getString(PermTemplateFieldMap.UserRole.role_num.getKey());
            String orgNum = data.getString(PermTemplateFieldMap.UserRole.org_num.getKey());
            String dataScope = data.getString(PermTemplateFieldMap.UserRole.data_scope.getKey());
            String userOrgRoleKey = userNum + "#" + orgNum + "#" + roleNum;
            Set<String> dataScopes = rowRangeMap.computeIfAbsent(userOrgRoleKey, key -> Sets.newHashSetWithExpectedSize(16));
            dataScopes.add(dataScope);
        }
        // 获取一个用户一个角色一个组织存在多个数据范围属性的行键
        Set<String> rangeInconsistencyRowKeys = rowRangeMap.entrySet().stream()
                .filter(it -> it.getValue().size() > 1).map(Map.Entry::getKey).collect(Collectors.toSet());
        return rangeInconsistencyRowKeys;
    }

    /**
     * 得到实体参数
     * @param rowDataList
     * @throws ParseException
     */
    public void initParams(PermInitRecord permInitRecord, List<ImportBillData> rowDataList,Long recordId) throws ParseException {

        // The three model lists are attached to the record before the loop and filled in place by
        // the init methods. filterErrorRowData later replaces them with filtered copies.
        List<ImportUserDataRuleModel> userDataRuleModelList = Lists.newArrayListWithExpectedSize(16);
        List<ImportUserBdDataRuleModel> userBdDataRuleModelList = Lists.newArrayListWithExpectedSize(16);
        List<ImportUserFieldModel> userFieldModelList = Lists.newArrayListWithExpectedSize(16);
        permInitRecord.setUserBdDataRuleModelList(userBdDataRuleModelList);
        permInitRecord.setUserDataRuleModelList(userDataRuleModelList);
        permInitRecord.setUserFieldModelList(userFieldModelList);
        permInitRecord.setId(recordId);
        // 用户工号#组织编码#角色编号#应用编码#实体编码#字段属性 该组合下不能存在多条数据
        Set<String> userFieldExistProps = Sets.newHashSetWithExpectedSize(16);
        // Row numbers per field key. userFieldExistProps holds the keys seen more than once, and
        // both feed signDuplicateFieldRow.
        Map<String, List<Integer>> userFieldPropMap = Maps.newHashMapWithExpectedSize(16);
        // Map<行唯一键,Map<权限项,行号>>
        Map<String, Map<String, Integer>> drExistPerms = Maps.newHashMapWithExpectedSize(16);
        // 重复权限项Map<行唯一键,Set<权限项>>
        Map<String,Set<String>> duplicatePermRows = Maps.newHashMapWithExpectedSize(16);
        // 属性关联的行号Map<用户角色组合+实体+字段属性,List<行号>>
        Map<String,List<Integer>> bdPropRowMap = Maps.newHashMapWithExpectedSize(16);

        // A single pass over all rows. User-role rows match none of the branches, since
        // initExcelData already handled them, and a true stop flag ends the pass before the next
        // row.
        for (ImportBillData bill : rowDataList) {
            if(isTerminator()){
                break;
            }
            JSONObject data = bill.getData();

            String sheetKey = data.getString("sheetKey");
            if ("importUserDr".equals(sheetKey)) {
                initUserDataRule(data, userDataRuleModelList,drExistPerms, duplicatePermRows);
                countProgress();
            } else if ("importUserBD".equals(sheetKey)) {
                initUserBDRule(data,userBdDataRuleModelList,bdPropRowMap);
                countProgress();
            } else if ("importUserFp".equals(sheetKey)) {
                initUserField(bill,userFieldModelList,userFieldPropMap,userFieldExistProps,importLoggerMap.get("importUserFp"));
                countProgress();
            }
        }
        //标记数据规则方案重复的行
        signDRDuplicatePermRow(drExistPerms, duplicatePermRows);
        // 处理BD属性行唯一
        signBDDuplicateFieldRow(bdPropRowMap);
        // 处理存在多条字段信息的行
        signDuplicateFieldRow(userFieldPropMap, userFieldExistProps);
        // Must come after the three marking calls. The marks add log entries for the first rows of
        // duplicate groups, and filtering drops every model whose row has any log entry.
        filterErrorRowData(permInitRecord);

    }

    /**
     * 进度条数量加相应数量
     */
    private void countProgress() {
        // Called once per handled row; each call rewrites the progress JSON in the page cache.
        finishCount++;
        feedbackProgress(false,null,null);
    }
    /**
     * Every row that shares a user#org#role+app+entity+property key is logged as failed, the first
     * one included. For example, rows 5 and 9 with the same key both get the duplicate message,
     * and both models are filtered out.
     */
    private void signBDDuplicateFieldRow(Map<String,List<Integer>> bdPropRowMap){
        ImportLogger importLogger = importLoggerMap.get("importUserBD");
        for (Map.Entry<String, List<Integer>> entry : bdPropRowMap.entrySet()) {
            List<Integer> rowIndexs = entry.getValue();
            if (rowIndexs.size() <= 1){
                continue;
            }
            for (Integer rowIndex : rowIndexs) {
                importLogger.fail();
                importLogger.log(rowIndex,ResManager.loadKDString("字段属性的数据规则方案重复","PermInitImportValidateService_26", "hrmp-hrcs-business"));
            }
        }

    }


    /**
     * 过滤存在错误信息的行数据
     * @param permInitRecord
     */
    private void filterErrorRowData(PermInitRecord permInitRecord) {
        // Keeps only the models whose row number has no entry in its sheet's log cache. This also
        // removes rows logged with log() alone, without fail(), such as a wrong base-data property
        // or an import/export permission.
        List<ImportUserDimModel> userDimModelList = permInitRecord.getUserDimModelList();
        List<ImportUserDataRuleModel> userDataRuleModelList = permInitRecord.getUserDataRuleModelList();
        List<ImportUserBdDataRuleModel> userBdDataRuleModelList = permInitRecord.getUserBdDataRuleModelList();
        List<ImportUserFieldModel> userFieldModelList = permInitRecord.getUserFieldModelList();

        if (kd.bos.util.CollectionUtils.isNotEmpty(userDimModelList)) {
            permInitRecord.setUserDimModelList(userDimModelList.stream().filter(
                    it -> !importLoggerMap.get("importUserR").getLogCache().containsKey(it.getRowNum()))
                    .collect(Collectors.toList()));
        }
        if (kd.bos.util.CollectionUtils.isNotEmpty(userDataRuleModelList)) {
            permInitRecord.setUserDataRuleModelList(userDataRuleModelList.stream().filter(
                    it -> !importLoggerMap.get("importUserDr").getLogCache().containsKey(it.getRowNum()))
                    .collect(Collectors.toList()));
        }
        if (kd.bos.util.CollectionUtils.isNotEmpty(userBdDataRuleModelList)) {
            permInitRecord.setUserBdDataRuleModelList(userBdDataRuleModelList.stream().filter(
                    it -> !importLoggerMap.get("importUserBD").getLogCache().containsKey(it.getRowNum()))
                    .collect(Collectors.toList()));
        }
        if (kd.bos.util.CollectionUtils.isNotEmpty(userFieldModelList)){
            permInitRecord.setUserFieldModelList(userFieldModelList.stream().filter(
                    it -> !importLoggerMap.get("importUserFp").getLogCache().containsKey(it.getRowNum()))
                    .collect(Collectors.toList()));
        }
    }

    /**
     * 标记字段信息中重复的字段属性行
     * @param userFieldPropMap
     * @param userFieldExistProps
     */
    private void signDuplicateFieldRow(Map<String, List<Integer>> userFieldPropMap, Set<String> userFieldExistProps) {
        // Each key in userFieldExistProps was seen at least twice, so every row number under it,
        // the first included, is logged as a duplicate field property.
        ImportLogger importLogger = importLoggerMap.get("importUserFp");

        for (String rowKey : userFieldExistProps) {
            List<Integer> rowIndexs = userFieldPropMap.get(rowKey);
            for (Integer rowIndex : rowIndexs) {
                importLogger.fail();
                importLogger.log(rowIndex,ResManager.loadKDString("字段属性重复","PermInitImportValidateService_12", "hrmp-hrcs-business"));
            }
        }
    }


    /**
     * 标记数据规则方案中重复的权限项行号
     * @param drExistPerms
     * @param duplicatePermRows
     */
    private void signDRDuplicatePermRow(Map<String, Map<String, Integer>> drExistPerms, Map<String, Set<String>> duplicatePermRows) {

        // The later duplicate rows were already logged inside initUserDataRule; this adds the
        // first row, whose number drExistPerms kept under the duplicated key. For example, rows 4
        // and 7 both name one permission for the same user, org, role, app and entity: row 7 was
        // logged while being parsed, and row 4 is logged here.
        ImportLogger importLogger = importLoggerMap.get("importUserDr");
        for (Map.Entry<String,Set<String>> entry : duplicatePermRows.entrySet()) {
            String entity = entry.getKey();
            Set<String> perms = entry.getValue();
            Map<String, Integer> permRowMap = drExistPerms.get(entity);
            for (String perm : perms) {
                Integer rowIndex = permRowMap.get(perm);
                importLogger.fail();
                importLogger.log(rowIndex,ResManager.loadKDString("存在多条“%s”权限项的数据规则方案","PermInitImportValidateService_23", "hrmp-hrcs-business", perm));
            }
        }
    }

    /**
     * 初始化用户，角色，组织，数据规则方案的编码、ID映射缓存
     * @param rowDataList
     */
    public void initUserInfo(List<ImportBillData> rowDataList) {
        // 用户编码集 角色编码集 组织编码集 数据规则方案编码集
        Set<String> userNumSet = Sets.newHashSetWithExpectedSize(16);
        // Bulk-loads lookups for every row at once. The results go into the public instance maps,
        // which are only added to and never cleared, so a second call merges with the earlier
        // entries.
        Set<String> roleNumSet = Sets.newHashSetWithExpectedSize(16);
        Set<String> orgNumSet = Sets.newHashSetWithExpectedSize(16);
        Set<String> ruleNumSet = Sets.newHashSetWithExpectedSize(16);

        Set<ImportBillData> collect = rowDataList.stream().filter(it -> it.getData().containsValue("importUserR")).collect(
                Collectors.toSet());
        for (ImportBillData bill : rowDataList) {
            JSONObject dataJson = bill.getData();

            String sheetKey = dataJson.getString("sheetKey");
            JSONObject data = bill.getData();

            // Only user-role rows supply users, roles and orgs, including the codes in their org
            // range. The ids for the other sheets' rows are therefore resolved from these entries.
            if ("importUserR".equals(sheetKey)) {
                // 填充用户 角色 组织的编码集
                userNumSet.add(data.getString(PermTemplateFieldMap.UserRole.user_num.getKey()));
                roleNumSet.add(data.getString(PermTemplateFieldMap.UserRole.role_num.getKey()));
                orgNumSet.add(data.getString(PermTemplateFieldMap.UserRole.org_num.getKey()));
                String orgCodeStr = data.getString(PermTemplateFieldMap.UserRole.bu_org.getKey());
                if (HRStringUtils.isNotEmpty(orgCodeStr)) {
                    Set<String> set = dealValueCode(orgCodeStr);
                    orgNumSet.addAll(set);
                }
            } else if ("importUserDr".equals(sheetKey) || "importUserBD".equals(sheetKey)) {
                // 填充数据规则方案编码集合
                String ruleNum = data.getString(PermTemplateFieldMap.UserBD.rule_num.getKey());
                // The rule numbers of both rule sheets are read through the UserBD rule column
                // key; an empty cell adds an empty or null entry.
                ruleNumSet.add(ruleNum);
            }
        }
        // 查库，缓存一下用户编码To用户ID的映射
        if (userNumSet.size() > 0) {
            HRBaseServiceHelper userHelper = new HRBaseServiceHelper("bos_user");
            // 查询状态，给状态已禁用提示
            DynamicObjectCollection userDys = userHelper.queryOriginalCollection("id,number,isforbidden",
                    new QFilter[]{new QFilter("number", "in", userNumSet)});
            // isforbidden is stored as a string, and checkUserRole rejects a user whose value is
            // "true". Numbers missing from bos_user get no entry and fail the existence check.
            for (DynamicObject obj : userDys) {
                userIdMap.put(obj.getString("number"), obj.getLong("id"));
                // 查询用户的禁用状态，true,false
                userIdStatusMap.put(obj.getString("number"), obj.getString("isforbidden"));
            }
        }
        // 查库，缓存角色编码To角色ID的映射
        if (roleNumSet.size() > 0) {
            HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("perm_role");
            DynamicObjectCollection roles = roleHelper.queryOriginalCollection("id,number,enable",
                    new QFilter[]{new QFilter("number", "in", roleNumSet)});
            // Role ids are kept as strings, which is also the key form of roleBusMap. An enable
            // value of "0" makes checkUserRole reject the role.
            for (DynamicObject obj : roles) {
                roleNumIdMap.put(obj.getString("number"), obj.getString("id"));
                // 查询角色的有效状态,'0','1'
                roleNumStatusMap.put(obj.getString("number"), obj.getString("enable"));
            }
        }
        // 对应的组织的ID系统组织主数据的主键id
        if (orgNumSet.size() > 0) {
            HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("bos_org");
            DynamicObjectCollection roles = roleHelper.queryOriginalCollection("id,number,enable",
                    new QFilter[]{new QFilter("number", "in", orgNumSet)});
            // bos_org ids go into orgNumIdMap, which decides whether an org or org-range code
            // exists and supplies the org id for every model.
            for (DynamicObject obj : roles) {
                orgNumIdMap.put(obj.getString("number"), obj.getLong("id"));
                // 查询组织的有效状态 '0','1'
                orgNumStatusMap.put(obj.getString("number"), obj.getString("enable"));
            }
            HRBaseServiceHelper orgStructHelper = new HRBaseServiceHelper("bos_org_structure");
            DynamicObjectCollection orgStructures = orgStructHelper.queryOriginalCollection("org.number,view.id",
                    new QFilter[]{new QFilter("org.number", "in", orgNumSet)});
            // Maps each org-structure view id to the file's org numbers found in that view.
            // checkUserRole finds a bu's view through buViewIdMap and checks the org range against
            // this set.
            for (DynamicObject orgStructure : orgStructures) {
                buOrgMap.computeIfAbsent(orgStructure.getLong("view.id"), key -> Sets.newHashSetWithExpectedSize(16)).add(orgStructure.getString("org.number"));
            }
        }
        // 查询数据规则方案
        if (ruleNumSet.size() > 0) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_datarule");
            DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection("number,name",
                    new QFilter[]{new QFilter("number", "in", ruleNumSet)});
            // Only existence and name are cached here. A rule number missing from this map fails
            // with the "方案不存在" message in both rule sheets.
            for (DynamicObject dy : dynamicObjects) {
                String number = dy.getString("number");
                String name = dy.getString("name");
                dataRuleMap.put(number, name);
            }
        }
        //拟实化授权视图赋值
        HRBaseServiceHelper buHelper = new HRBaseServiceHelper("hbss_hrbucafunc");
        // Loaded on every call, whatever the file holds. Only system-preset bus are included,
        // keyed by name, so the bu text in a sheet must equal a preset name exactly for its view
        // to be found.
        DynamicObjectCollection budys = buHelper.queryOriginalCollection("id,name",new QFilter[]{new QFilter("issyspreset", "=", "1")});
        for(DynamicObject dy :budys){
            String name = dy.getString("name");
            Long id = dy.getLong("id");
            buViewIdMap.put(name,id);
        }
    }
    /**
     * 初始化用户导入字段表信息
     *
     * @param billData
     */
    public void initUserField(ImportBillData billData, List<ImportUserFieldModel> userFieldModelList, Map<String,List<Integer>> userFieldPropMap,Set<String> userFieldExistProps,ImportLogger importLogger) {
        // The checks run in a fixed order and stop at the first failure: required columns, the
        // user-role prerequisite, app, entity and property against the role, then the view and
        // edit values. The duplicate key is recorded before the value checks, so a row with bad
        // values still counts toward a duplicate group.
        JSONObject data = billData.getData();
        // 某一行数据
        int rowNum = data.getInteger("rowNum");
        String userNum = data.getString(PermTemplateFieldMap.UserField.user_num.getKey());
        String roleNum = data.getString(PermTemplateFieldMap.UserField.role_num.getKey());
        String orgNum = data.getString(PermTemplateFieldMap.UserField.org_num.getKey());
        String appNum = data.getString(PermTemplateFieldMap.UserField.app_num.getKey());
        String entityNum = data.getString(PermTemplateFieldMap.UserField.entity_num.getKey());
        String fieldProp = data.getString(PermTemplateFieldMap.UserField.field_prop.getKey());

        // Required columns come first, so the later lookups never work with an empty user, role,
        // org, app, entity or property.
        if (!customRoleRangeValidate(data,rowNum,importLogger)){
            return;
        }

        Long userId = userIdMap.get(userNum);
        String roleId = roleNumIdMap.get(roleNum);

        String userOrgRoleId = userNum + "#" + orgNum + "#" + roleNum;

        if (!roleLegalValidate(data,rowNum,importLogger)){
            return;
        }

        // 校验应用、业务对象、字段属性是否属于该角色
        RoleInfoData roleInfoData = recordCheckInfo.getRoleExcelData().get(roleNum);
        // When the role has no loaded info, the membership checks are skipped and the row goes on
        // to the duplicate and value checks.
        if (roleInfoData != null ) {
            Set<String> appSet = roleInfoData.getAppSet();
            if (CollectionUtils.isEmpty(appSet) || !appSet.contains(appNum)) {
                String tip = ResManager.loadKDString("应用编码错误或该角色无“%s”应用的权限，请检查数据",
                        "PermInitImportValidateService_10", "hrmp-hrcs-business", appNum);
                importLogger.fail();
                importLogger.log(rowNum, tip);
                return ;
            }
            // Entities are looked up per app, so an entity the role has only under another app is
            // rejected.
            Set<String> entityNums = roleInfoData.getEntityNumberMap().get(appNum);
            if (CollectionUtils.isEmpty(entityNums) || !entityNums.contains(entityNum)) {
                String tip = String.format(ResManager.loadKDString("业务对象编码错误或该角色无“%1$s“的“%2$s”权限，请检查数据",
                        "PermInitImportValidateService_11", "hrmp-hrcs-business"), appNum, entityNum);
                importLogger.fail();
                importLogger.log(rowNum, tip);
                return;
            }
            Set<String> props = roleInfoData.getEntityFieldProMap().get(entityNum);
            if (CollectionUtils.isEmpty(props) || !props.contains(fieldProp)) {
                String tip = ResManager.loadKDString("业务对象无“%s”字段属性，请检查数据",
                        "PermInitImportValidateService_60", "hrmp-hrcs-business", fieldProp);
                importLogger.fail();
                importLogger.log(rowNum, tip);
                return;
            }
        }

        // Duplicate key: user#org#role followed directly by app, entity and property, with no
        // separators. The first row creates the list; a later row joins it and marks the key, and
        // signDuplicateFieldRow then fails every row in the list.
        String rowKey = userOrgRoleId + appNum + entityNum + fieldProp;
        List<Integer> rowIndexs = userFieldPropMap.get(rowKey);
        if (CollectionUtils.isEmpty(rowIndexs)){
            rowIndexs = Lists.newArrayList(rowNum);
            userFieldPropMap.put(rowKey,rowIndexs);
        }else{
            rowIndexs.add(rowNum);
            userFieldExistProps.add(rowKey);
        }

        // 查看、编辑只能填允许或不允许
        StringBuilder errorMsg = new StringBuilder();

        // The allowed and not-allowed texts are localized, so the cells must match the strings of
        // the current language exactly.
        String enableVal = ResManager.loadKDString("允许", "PermSheetHelper_57", "hrmp-hrcs-formplugin");
        String disableVal = ResManager.loadKDString("不允许", "PermSheetHelper_58", "hrmp-hrcs-formplugin");

        String view = data.getString(PermTemplateFieldMap.UserField.view.getKey());
        String edit = data.getString(PermTemplateFieldMap.UserField.edit.getKey());

        LOGGER.info("PermInitImportValidateService userField enableVal:{},disableVal:{},view:{},edit:{}",enableVal,disableVal,view,edit);


        if (!HRStringUtils.equals(view,enableVal) && !HRStringUtils.equals(view,disableVal)){
            errorMsg.append(ResManager.loadKDString("查看列、", "PermInitImportValidateService_15", "hrmp-hrcs-business"));
        }
        if (!HRStringUtils.equals(edit,enableVal) && !HRStringUtils.equals(edit,disableVal)){
            errorMsg.append(ResManager.loadKDString("编辑列、", "PermInitImportValidateService_16", "hrmp-hrcs-business"));
        }
        // Each bad column adds a fragment ending in "、", and the last one is removed before the
        // suffix is added. For example, both columns wrong gives "查看列、编辑列值错误".
        if (errorMsg.length() > 0){
            errorMsg.deleteCharAt(errorMsg.length()-1);

            errorMsg.append(ResManager.loadKDString("值错误", "PermInitImportValidateService_17", "hrmp-hrcs-business"));

            importLogger.fail();
            importLogger.log(rowNum, errorMsg.toString());
            return;
        }

        // 不允许查看时，不能允许编辑
        if (HRStringUtils.equals(view,disableVal) && HRStringUtils.equals(edit,enableVal)){
            importLogger.fail();
            importLogger.log(rowNum, ResManager.loadKDString("不允许查看时，只能设置不允许编辑", "PermInitImportValidateService_0", "hrmp-hrcs-business"));
            return ;
        }


        // The model is created only after every check passes. Its row number lets
        // filterErrorRowData drop it if a duplicate mark is logged for that row later.
        ImportUserFieldModel importUserFieldModel = new ImportUserFieldModel();
        // 用于标识行号，进行记录流水和错误消息的绑定
        importUserFieldModel.setRowNum(rowNum);
        // 先加入列表，之后按错误日志过滤
        userFieldModelList.add(importUserFieldModel);
        // 填充用户信息
        importUserFieldModel.setUserId(userId);
        importUserFieldModel.setRoleId(roleId);
        importUserFieldModel.setFileOrgId(orgNumIdMap.get(orgNum));
        // 设置应用ID和实体编码
        importUserFieldModel.setAppId(permInitImportService.getAppId(appNum));
        importUserFieldModel.setEntityNumber(entityNum);
        importUserFieldModel.setPropKey(fieldProp);

        // Both flags come from the localized texts checked above and are converted by
        // getFieldCustomEnable.
        importUserFieldModel.setCanRead(PermTemplateFieldMap.getFieldCustomEnable(view));
        importUserFieldModel.setCanWrite(PermTemplateFieldMap.getFieldCustomEnable(data.getString(PermTemplateFieldMap.UserField.edit.getKey())));

    }

    /**
     * Required-column check for the field sheet: the base columns plus app, entity and property,
     * collected into one message. For example, an empty 工号 and 应用 give "工号、应用为必填项，不允许为空". It logs
     * with fail() and returns false when anything is missing.
     */
    private boolean customRoleRangeValidate(JSONObject data,int startIndex,ImportLogger importLogger) {

        String appNum = data.getString(PermTemplateFieldMap.UserField.app_num.getKey());
        String entityNum = data.getString(PermTemplateFieldMap.UserField.entity_num.getKey());
        String fieldProp = data.getString(PermTemplateFieldMap.UserField.field_prop.getKey());

        StringBuilder requestedMsg = new StringBuilder();
        baseColumnValidate(data, requestedMsg);

        if (HRStringUtils.isEmpty(appNum)) {
            requestedMsg.append(ResManager.loadKDString("应用、", "PermInitImportValidateService_4", "hrmp-hrcs-business"));
        }
        if (HRStringUtils.isEmpty(entityNum)) {
            requestedMsg.append(ResManager.loadKDString("业务对象、", "PermInitImportValidateService_5", "hrmp-hrcs-business"));
        }
        if (HRStringUtils.isEmpty(fieldProp)) {
            requestedMsg.append(ResManager.loadKDString("字段属性、", "PermInitImportValidateService_6", "hrmp-hrcs-business"));
        }
        if (requestedMsg.length() > 0) {
            requestedMsg.deleteCharAt(requestedMsg.length() - 1);
            requestedMsg.append(ResManager.loadKDString("为必填项，不允许为空", "PermInitImportValidateService_7", "hrmp-hrcs-business"));
            importLogger.fail();
            importLogger.log(startIndex, requestedMsg.toString());
            return false;
        }
        return true;
    }


    /**
     * base必填项校验
     * @param data
     * @param requestedMsg
     */
    private void baseColumnValidate(JSONObject data, StringBuilder requestedMsg) {
        // Appends one fragment ending in "、" for each empty user, role or org cell. Callers remove
        // the trailing mark and add their suffix.
        String userNum = data.getString(PermTemplateFieldMap.UserField.user_num.getKey());
        String roleNum = data.getString(PermTemplateFieldMap.UserField.role_num.getKey());
        String orgNum = data.getString(PermTemplateFieldMap.UserField.org_num.getKey());
        if (HRStringUtils.isEmpty(userNum)) {
            requestedMsg.append(ResManager.loadKDString("工号、", "PermInitImportValidateService_1", "hrmp-hrcs-business"));
        }
        if (HRStringUtils.isEmpty(roleNum)) {
            requestedMsg.append(ResManager.loadKDString("角色、", "PermInitImportValidateService_2", "hrmp-hrcs-business"));
        }
        if (HRStringUtils.isEmpty(orgNum)) {
            requestedMsg.append(ResManager.loadKDString("HR管理组织、", "PermInitImportValidateService_3", "hrmp-hrcs-business"));
        }
    }

    /**
     * 初始化用户导入BD属性行信息
     *
     * @param data
     */
    public void initUserBDRule(JSONObject data, List<ImportUserBdDataRuleModel> userBdDataRuleModelList, Map<String, List<Integer>> bdPropRowMap) {

        // Order: required columns, the user-role prerequisite, app and entity against the role,
        // the property against the role's base-data properties, then the rule against the entity
        // the property points to. The duplicate key is recorded only for rows that pass all of
        // these.
        ImportLogger importLogger = importLoggerMap.get("importUserBD");

        // 某一行数据
        int rowNum = data.getInteger("rowNum");
        String userNum = data.getString(PermTemplateFieldMap.UserBD.user_num.getKey());
        String roleNum = data.getString(PermTemplateFieldMap.UserBD.role_num.getKey());
        String orgNum = data.getString(PermTemplateFieldMap.UserBD.org_num.getKey());
        String ruleNum = data.getString(PermTemplateFieldMap.UserBD.rule_num.getKey());

        String appNum = data.getString(PermTemplateFieldMap.UserBD.app_num.getKey());
        String entityNum = data.getString(PermTemplateFieldMap.UserBD.entity_num.getKey());
        String bdPro = data.getString(PermTemplateFieldMap.UserBD.bd_prop.getKey());

        if (!bdRuleRequestedValidate(data,rowNum,importLogger)){
            return;
        }

        if (!roleLegalValidate(data,rowNum,importLogger)){
            return;
        }




        String errorMsg = "";
        // 校验应用、业务对象、基础资料属性是否属于该角色
        RoleInfoData roleInfoData = recordCheckInfo.getRoleExcelData().get(roleNum);
        if (roleInfoData != null ) {
            Set<String> appSet = roleInfoData.getAppSet();
            if (CollectionUtils.isEmpty(appSet) || !appSet.contains(appNum)) {
                String tip = ResManager.loadKDString("应用编码错误或该角色无“%s”应用的权限，请检查数据",
                        "PermInitImportValidateService_10", "hrmp-hrcs-business", appNum);
                importLogger.fail();
                importLogger.log(rowNum, tip);
                return ;
            }
            Set<String> entityNums = roleInfoData.getEntityNumberMap().get(appNum);
            if (CollectionUtils.isEmpty(entityNums) || !entityNums.contains(entityNum)) {
                String tip = String.format(ResManager.loadKDString("业务对象编码错误或该角色无“%1$s“的“%2$s”权限，请检查数据",
                        "PermInitImportValidateService_11", "hrmp-hrcs-business"), appNum, entityNum);
                importLogger.fail();
                importLogger.log(rowNum, tip);
                return;
            }
            // A property outside this entity's base-data properties for the role is logged with
            // log() only. The return keeps the model out, and the log entry still counts the row
            // as failed in the totals.
            if (HRStringUtils.isNotEmpty(bdPro)) {
                Set<String> perms = roleInfoData.getEntityBdFieldProMap().get(entityNum);
                LOGGER.info("PermInitImportPlugin: entityNum= {}, bdFieldProps = {}", entityNum, perms);
                if (kd.bos.util.CollectionUtils.isEmpty(perms) || !perms.contains(bdPro)) {
                    importLogger.log(rowNum,
                            ResManager.loadKDString("“%s”不属于该业务对象或非基础资料属性，请检查数据", "PermInitImportValidateService_54", "hrmp-hrcs-business", bdPro));
                    return;
                }
            }
        }

        // Rules are matched against the entity the base-data property points to, not against the
        // row's own entity, and the model stores this target entity too.
        String targetEntityNumber = EntityPropParser.getPropF7EntityNumber(entityNum, bdPro);
        // 判断数据规则方案 不为空，需要判断
        if (HRStringUtils.isNotEmpty(ruleNum) && roleInfoData != null) {
            // The rule must exist, belong to the role's rules for the target entity, and not have
            // enable "0". Only the first entry with a matching rule number is considered.
            if(!dataRuleMap.containsKey(ruleNum)){
                errorMsg = ResManager.loadKDString("数据规则方案不存在，请检查数据","PermInitImportValidateService_20", "hrmp-hrcs-business");
            }else {
                // 实体 的属性所在的 数据规则方案
                List<ObjStatus> objStatuses = roleInfoData.getEntityDataRuleMap().get(targetEntityNumber);
                if (CollectionUtils.isEmpty(objStatuses)){
                    errorMsg = String.format(ResManager.loadKDString("“%1$s”不属于“%2$s”对象的方案，请检查数据", "PermInitImportValidateService_27", "hrmp-hrcs-business"), ruleNum,
                            targetEntityNumber);
                }else {
                    Optional<ObjStatus> first = objStatuses.stream().filter(it -> HRStringUtils.equals(ruleNum, it.getNumber())).findFirst();
                    if (!first.isPresent()) {
                        errorMsg = String.format(ResManager.loadKDString("“%1$s”不属于“%2$s”对象的方案，请检查数据", "PermInitImportValidateService_27", "hrmp-hrcs-business"), ruleNum,
                                targetEntityNumber);
                    } else {
                        ObjStatus objStatus = first.get();
                        if (HRStringUtils.equals("0",objStatus.getEnable())) {
                            errorMsg = ResManager.loadKDString("数据规则方案已禁用，请检查数据","PermInitImportValidateService_21", "hrmp-hrcs-business");
                        }
                    }
                }
            }
        }


        // At most one rule message exists here, since each branch above assigns errorMsg only
        // once.
        if (errorMsg.length()>0){
            importLogger.fail();
            importLogger.log(rowNum, errorMsg);
            return;
        }

        // 用户角色组织
        String userOrgRoleId = userNum + "#" + orgNum + "#" + roleNum;

        // The duplicate key joins user#org#role, app, entity and property without separators.
        // signBDDuplicateFieldRow later fails every row that shares it.
        String rowKey = userOrgRoleId + appNum + entityNum + bdPro;

        List<Integer> rowIndexs = bdPropRowMap.get(rowKey);

        if (CollectionUtils.isEmpty(rowIndexs)){
            rowIndexs = Lists.newArrayList(rowNum);
            bdPropRowMap.put(rowKey,rowIndexs);
        }else{
            rowIndexs.add(rowNum);
        }

        // The model is added to the list before its fields are set. The rule id comes from
        // queryDataRuleColByNumber and the app id from getAppId.
        ImportUserBdDataRuleModel importUserBdDataRuleModel = new ImportUserBdDataRuleModel();
        importUserBdDataRuleModel.setRowNum(rowNum);
        userBdDataRuleModelList.add(importUserBdDataRuleModel);
        importUserBdDataRuleModel.setUserId(userIdMap.get(data.getString(PermTemplateFieldMap.UserBD.user_num.getKey())));
        importUserBdDataRuleModel.setRoleId(roleNumIdMap.get(data.getString(PermTemplateFieldMap.UserBD.role_num.getKey())));
        importUserBdDataRuleModel.setFileOrgId(orgNumIdMap.get(data.getString(PermTemplateFieldMap.UserBD.org_num.getKey())));
        importUserBdDataRuleModel.setEntityNumber(data.getString(PermTemplateFieldMap.UserBD.entity_num.getKey()));
        importUserBdDataRuleModel.setPropEntNum(targetEntityNumber);
        importUserBdDataRuleModel.setAppId(permInitImportService.getAppId(data.getString(PermTemplateFieldMap.UserBD.app_num.getKey())));
        importUserBdDataRuleModel.setPropKey(data.getString(PermTemplateFieldMap.UserBD.bd_prop.getKey()));
        importUserBdDataRuleModel.setDataRuleId(permInitImportService.queryDataRuleColByNumber(data.getString(PermTemplateFieldMap.UserBD.rule_num.getKey())));

    }

    /**
     * Called by the three non-role sheets; it reads user, role and org through the UserBD keys. A
     * row is rejected when its user#org#role did not pass in initExcelData, or when that user
     * role's stored data scope is "0". Both messages are joined when both apply.
     */
    private boolean roleLegalValidate(JSONObject data,int rowNum,ImportLogger importLogger) {

        String userNum = data.getString(PermTemplateFieldMap.UserBD.user_num.getKey());
        String roleNum = data.getString(PermTemplateFieldMap.UserBD.role_num.getKey());
        String orgNum = data.getString(PermTemplateFieldMap.UserBD.org_num.getKey());
        StringBuilder errorMsg = new StringBuilder();
        // 判断msg是否为空，如果不为空，需要记录错误日志，并结束
        String userOrgRoleId = userNum + "#" + orgNum + "#" + roleNum;

        // 检查【用户角色】中是否存在通过校验的该用户角色组织记录
        if(!recordCheckInfo.getUserRoleOrgSet().contains(userOrgRoleId)){
            errorMsg.append(ResManager.loadKDString("【用户角色】不存在用户角色记录，或者【用户角色】的数据校验失败", "PermInitImportValidateService_8", "hrmp-hrcs-business"));
        }
        RoleInfoData roleInfoData = recordCheckInfo.getRoleExcelData().get(roleNum);
        String roleScope = recordCheckInfo.getUserRoleOrgDataScopeMap().get(userOrgRoleId);
        // The scope value is the one getCustom produced in initExcelData. This check applies only
        // when role info was loaded.
        if (roleInfoData != null && HRStringUtils.equals(roleScope,"0")) {
            errorMsg.append(ResManager.loadKDString("该用户的角色【数据范围属性】为“与角色范围一致’，不允许设置自定义数据规则", "PermInitImportValidateService_9", "hrmp-hrcs-business"));
        }

        if (errorMsg.length() > 0 ){
            importLogger.fail();
            importLogger.log(rowNum, errorMsg.toString());
            return false;
        }
        return true;
    }

    /**
     * 基础资料数据规则必填项校验
     *
     * @param data 一行的数据
     */
    private boolean bdRuleRequestedValidate(JSONObject data,int rowIndex,ImportLogger importLogger) {
        // Same pattern as the field sheet, but the base-data property and the rule number are
        // required in place of the field property.
        String appNum = data.getString(PermTemplateFieldMap.UserBD.app_num.getKey());
        String entityNum = data.getString(PermTemplateFieldMap.UserBD.entity_num.getKey());
        String bdPropNum = data.getString(PermTemplateFieldMap.UserBD.bd_prop.getKey());
        String ruleNum = data.getString(PermTemplateFieldMap.UserBD.rule_num.getKey());

        StringBuilder requestedMsg = new StringBuilder();
        baseColumnValidate(data, requestedMsg);

        if (HRStringUtils.isEmpty(appNum)) {
            requestedMsg.append(ResManager.loadKDString("应用、", "PermInitImportValidateService_4", "hrmp-hrcs-business"));
        }
        if (HRStringUtils.isEmpty(entityNum)) {
            requestedMsg.append(ResManager.loadKDString("业务对象、", "PermInitImportValidateService_5", "hrmp-hrcs-business"));
        }
        if (HRStringUtils.isEmpty(bdPropNum)) {
            requestedMsg.append(ResManager.loadKDString("基础资料属性、", "PermInitImportValidateService_18", "hrmp-hrcs-business"));
        }
        if (HRStringUtils.isEmpty(ruleNum)) {
            requestedMsg.append(ResManager.loadKDString("数据规则方案、", "PermInitImportValidateService_19", "hrmp-hrcs-business"));
        }

        if (requestedMsg.length() > 0) {
            requestedMsg.deleteCharAt(requestedMsg.length() - 1);
            requestedMsg.append(ResManager.loadKDString("为必填项，不允许为空", "PermInitImportValidateService_7", "hrmp-hrcs-business"));
            importLogger.fail();
            importLogger.log(rowIndex, requestedMsg.toString());
            return false;
        }
        return true;


    }
    /**
     * 初始化用户导入数据规则方案信息
     *
     * @param data
     */
    public void initUserDataRule(JSONObject data,List<ImportUserDataRuleModel> userDataRuleModelList,Map<String,Map<String,Integer>> drExistPerms,Map<String,Set<String>> duplicatePermRows) {
        // isRun collects the per-permission problems so that all of them are logged on the row
        // before it is refused. The earlier checks return at once.
        boolean isRun = true;
        ImportLogger importLogger = importLoggerMap.get("importUserDr");

        // 某一行数据
        int rowNum = data.getInteger("rowNum");
        String userNum = data.getString(PermTemplateFieldMap.UserRole.user_num.getKey());
        String roleNum = data.getString(PermTemplateFieldMap.UserRole.role_num.getKey());
        String orgNum = data.getString(PermTemplateFieldMap.UserRole.org_num.getKey());
        String ruleNum = data.getString(PermTemplateFieldMap.UserDr.rule_num.getKey());

        String appNum = data.getString(PermTemplateFieldMap.UserDr.app_num.getKey());
        String entityNum = data.getString(PermTemplateFieldMap.UserDr.entity_num.getKey());
        String permStr = data.getString(PermTemplateFieldMap.UserDr.perm.getKey());
        if(!drRequestedValidate(data,rowNum,importLogger)){
            return;
        }



        if (!roleLegalValidate(data,rowNum,importLogger)){
            return;
        }

        String errorMsg = "";

        RoleInfoData roleInfoData = recordCheckInfo.getRoleExcelData().get(roleNum);
        if (roleInfoData != null ) {
            Set<String> appSet = roleInfoData.getAppSet();
            if (CollectionUtils.isEmpty(appSet) || !appSet.contains(appNum)) {
                String tip = ResManager.loadKDString("应用编码错误或该角色无“%s”应用的权限，请检查数据", "PermInitImportValidateService_10", "hrmp-hrcs-business", appNum);
                importLogger.fail();
                importLogger.log(rowNum, tip);
                return ;
            }
            Set<String> entityNums = roleInfoData.getEntityNumberMap().get(appNum);
            if (CollectionUtils.isEmpty(entityNums) || !entityNums.contains(entityNum)) {
                String tip = String.format(ResManager.loadKDString("业务对象编码错误或该角色无“%1$s“的“%2$s”权限，请检查数据", "PermInitImportValidateService_11", "hrmp-hrcs-business"), appNum, entityNum);
                importLogger.fail();
                importLogger.log(rowNum, tip);
                return;
            }
        }

        // 判断数据规则方案 不为空，需要判断
        if (HRStringUtils.isNotEmpty(ruleNum) && roleInfoData != null) {
            // Same rule lookup as initUserBDRule, but against the row's own entity. The rule must
            // exist, appear among the role's rules for the entity, and not be disabled.
            if(!dataRuleMap.containsKey(ruleNum)){
                errorMsg = ResManager.loadKDString("数据规则方案不存在，请检查数据","PermInitImportValidateService_20", "hrmp-hrcs-business");
            }else {
                // 实体所在的 数据规则方案
                List<ObjStatus> objStatuses = roleInfoData.getEntityDataRuleMap().get(entityNum);
                if (CollectionUtils.isEmpty(objStatuses)){
                    errorMsg = String.format(ResManager.loadKDString("“%1$s”不属于“%2$s”对象的方案，请检查数据", "PermInitImportValidateService_27", "hrmp-hrcs-business"), ruleNum,
                            entityNum);
                }else {
                    Optional<ObjStatus> first = objStatuses.stream().filter(it -> HRStringUtils.equals(ruleNum, it.getNumber())).findFirst();
                    if (!first.isPresent()) {
                        errorMsg = String.format(ResManager.loadKDString("“%1$s”不属于“%2$s”对象的方案，请检查数据", "PermInitImportValidateService_27", "hrmp-hrcs-business"), ruleNum,
                                entityNum);
                    } else {
                        ObjStatus objStatus = first.get();
                        if (HRStringUtils.equals("0",objStatus.getEnable())) {
                            errorMsg = ResManager.loadKDString("数据规则方案已禁用，请检查数据","PermInitImportValidateService_21", "hrmp-hrcs-business");
                        }
                    }
                }
            }
        }



        if (errorMsg.length()>0){
            importLogger.fail();
            importLogger.log(rowNum, errorMsg);
            return;
        }


        // 用户角色组织
        String permPrefix = userNum + "#" + orgNum + "#" + roleNum + "#" +appNum + "#" + entityNum;

        // 查询实体的权限项
        if (HRStringUtils.isNotEmpty(roleNum) && roleInfoData != null && HRStringUtils.isNotEmpty(permStr)) {

            // 角色在该业务对象下的权限项
            List<ObjStatus> perms = roleInfoData.getEntityNumPermMap().get(entityNum);


            // 存储相应的权限项名称（不存在的）
            List<String> lst = Lists.newArrayListWithExpectedSize(2);
            // 重复的权限项
            List<String> duplicatePerms = Lists.newArrayListWithExpectedSize(10);
            // 是否已记入“不支持导入导出项”
            boolean hasImportExportPerm =false;
            // Runs only when the role has permissions on the entity; with none, the permission
            // text is not checked here.
            if (kd.bos.util.CollectionUtils.isNotEmpty(perms)) {

                // 引入、引出权限项ID，不支持设置数据规则方案
                String permId1 = "4730fc9f000003ae";
                String permId2 = "4730fc9f000004ae";


                // Maps permission name to id for the role's permissions on this entity; for a
                // repeated name, toMap keeps the first id. Each named permission is then compared
                // through its id with the two ids above.
                Map<String, String> nameIdMap = perms.stream().collect(
                        Collectors.toMap(ObjStatus::getName, ObjStatus::getPermId,(newVal, oldVal) -> newVal));

                // 权限项以分号为分隔符，全角分号转为半角
                String permst = permStr.replaceAll("；",";");
                // Full-width semicolons are normalized first, so "查看；修改" and "查看;修改" both give two
                // names. Names are not trimmed, so a space beside a separator becomes part of the
                // name.
                String[] permNames = permst.split(";");
                for (String permName : permNames) {
                    // 收集角色在该业务对象下不存在的权限项
                    if (perms.stream().noneMatch(it->it.getName().equals(permName))){
                        lst.add(permName);
                    }


                    // 判断导入的数据是否存在同用户同角色同组织同实体同权限的数据
                    String rowKey =  permPrefix + "#" + permName;
                    // The key ends with the permission name, so a clash means an earlier row, or
                    // this row naming it twice, already used this permission for the same user,
                    // org, role, app and entity. The first row number stays in drExistPerms and is
                    // marked later by signDRDuplicatePermRow.
                    if(drExistPerms.containsKey(rowKey)){
                        duplicatePerms.add(permName);
                        // 把重复的权限项名加入
                        Set<String> duplicatePermNames = duplicatePermRows.computeIfAbsent(rowKey, key -> Sets.newHashSetWithExpectedSize(16));
                        duplicatePermNames.add(permName);
                    }else{
                        Map<String, Integer> permRowMap = drExistPerms.computeIfAbsent(rowKey, key -> Maps.newHashMapWithExpectedSize(16));
                        permRowMap.put(permName,rowNum);
                    }

                    // hasImportExportPerm keeps this message to one per row, even when both ids
                    // are named.
                    if(!hasImportExportPerm && (HRStringUtils.equals(nameIdMap.get(permName),permId1)||HRStringUtils.equals(nameIdMap.get(permName),permId2))){
                        String tip = ResManager.loadKDString("引入引出权限项不支持数据规则方案","PermInitImportValidateService_25", "hrmp-hrcs-business");
                        importLogger.log(rowNum, tip);
                        hasImportExportPerm = true;
                        isRun = false;
                    }
                }

                // Unknown names are joined with "、" into a single message, so two unknown names
                // appear together in one tip on the row.
                if (lst.size() > 0) {
                    String join = String.join("、", lst);
                    String tip = String.format(Locale.ROOT,ResManager.loadKDString("角色无业务对象的”%s“权限项","PermInitImportValidateService_22", "hrmp-hrcs-business"), join);
                    importLogger.log(rowNum, tip);
                    isRun = false;
                }
                if (duplicatePerms.size()>0){
                    String duplicatePermStr = String.join("、", duplicatePerms);
                    String tip = String.format(Locale.ROOT,ResManager.loadKDString("存在多条“%s”权限项的数据规则方案","PermInitImportValidateService_23", "hrmp-hrcs-business"),duplicatePermStr);
                    importLogger.log(rowNum,tip);
                    isRun = false;
                }

            }
        }

        // The problems above are logged with log() only. Returning here keeps the model out, and
        // the log entries still count the row as failed.
        if (!isRun) {
            return;
        }


        ImportUserDataRuleModel importUserDataRuleModel = new ImportUserDataRuleModel();
        importUserDataRuleModel.setRowNum(rowNum);
        userDataRuleModelList.add(importUserDataRuleModel);
        importUserDataRuleModel.setUserId(userIdMap.get(data.getString(PermTemplateFieldMap.UserDr.user_num.getKey())));
        importUserDataRuleModel.setRoleId(roleNumIdMap.get(data.getString(PermTemplateFieldMap.UserDr.role_num.getKey())));
        importUserDataRuleModel.setFileOrgId(orgNumIdMap.get(data.getString(PermTemplateFieldMap.UserDr.org_num.getKey())));
        importUserDataRuleModel.setEntityNumber(entityNum);
        importUserDataRuleModel.setAppId(permInitImportService.getAppId(appNum));


        // The model's permission ids are the distinct ids of the named permissions or, when the
        // cell is empty, every permission the role has on this entity.
        List<ObjStatus> permList = roleInfoData.getEntityNumPermMap().get(entityNum);

        if (HRStringUtils.isNotEmpty(permStr)){
            // 权限项以分号为分隔符，全角分号转为半角
            String permst = permStr.replaceAll("；",";");
            String[] split = permst.split(";");
            if(kd.bos.util.CollectionUtils.isNotEmpty(permList)){
                // Names missing from the role's list were already refused above, so only matched
                // names reach this filter.
                List<String> collect = permList.stream().filter(it -> Lists.newArrayList(split).contains(it.getName())).map(ObjStatus::getPermId)
                        .collect(Collectors.toList());
                if (kd.bos.util.CollectionUtils.isNotEmpty(collect)){
                    List<String> permItemList = collect.stream().distinct().collect(Collectors.toList());
                    importUserDataRuleModel.setPermItemList(permItemList);
                }

            }
        }else{
            if(kd.bos.util.CollectionUtils.isNotEmpty(permList))
                importUserDataRuleModel.setPermItemList(permList.stream().map(ObjStatus::getPermId).collect(Collectors.toList()));
        }

        importUserDataRuleModel.setDataRuleId(permInitImportService.queryDataRuleColByNumber(ruleNum));

    }

    /**
     * Required columns for the data-rule sheet: the base columns plus app, entity and rule number.
     * The permission column may be empty, which selects every permission the role has on the
     * entity.
     */
    private boolean drRequestedValidate(JSONObject data,int rowIndex,ImportLogger importLogger) {
        String appNum = data.getString(PermTemplateFieldMap.UserDr.app_num.getKey());
        String entityNum = data.getString(PermTemplateFieldMap.UserDr.entity_num.getKey());
        String ruleNum = data.getString(PermTemplateFieldMap.UserDr.rule_num.getKey());

        StringBuilder requestedMsg = new StringBuilder();
        baseColumnValidate(data, requestedMsg);


        if (HRStringUtils.isEmpty(appNum)) {
            requestedMsg.append(ResManager.loadKDString("应用、", "PermInitImportValidateService_4", "hrmp-hrcs-business"));
        }
        if (HRStringUtils.isEmpty(entityNum)) {
            requestedMsg.append(ResManager.loadKDString("业务对象、", "PermInitImportValidateService_5", "hrmp-hrcs-business"));
        }
        if (HRStringUtils.isEmpty(ruleNum)) {
            requestedMsg.append(ResManager.loadKDString("数据规则方案、", "PermInitImportValidateService_19", "hrmp-hrcs-business"));
        }

        if (requestedMsg.length() > 0) {
            requestedMsg.deleteCharAt(requestedMsg.length() - 1);
            requestedMsg.append(ResManager.loadKDString("为必填项，不允许为空", "PermInitImportValidateService_7", "hrmp-hrcs-business"));
            importLogger.fail();
            importLogger.log(rowIndex, requestedMsg.toString());
            return false;
        }
        return true;

    }

    /**
     * 校验用户角色行
     * @param data  某行数据
     * @param userDimModelList
     * @param rowKeys  用户角色职能行唯一集合即同用户同角色同组织同职能只能有一条
     * @param rangeInconsistencyRowKeys 同用户同组织同角色上数据范围属性不一致的行键
     * @param allDimValues 所有维度值map<维度id,map<编码,值>>
     * @param dimValList Map<Integer, Map<String, List<String>>> {行号,所有维度值信息}
     * @param dimIdNameInfo 所有维度信息Map<维度id,维度名称>
     * @param buOrgInfo {职能视图名称:[组织编码]}
     * @param lackBuRowKeys
     * @param roleValidTimeInfo
     * @param roleOrgInfo
     * @param oTDimValueMap
     * @param enmuMap
     * @param roleBusMap
     * @return
     */
    private boolean checkUserRole(JSONObject data, List<ImportUserDimModel> userDimModelList, Set<String> rowKeys, Set<String> rangeInconsistencyRowKeys,
                                  Map<String, Map<String, String>> allDimValues, Map<Integer, Map<String, List<String>>> dimValList, Map<String, String> dimIdNameInfo,
                                  Map<String, Set<String>> buOrgInfo, Map<String, Set<String>> lackBuRowKeys, Map<String, Set<String>> roleValidTimeInfo,
                                  Map<String, Set<String>> roleOrgInfo, Map<Long,List<Triple<Long,String,Long>>> oTDimValueMap,Map<Long,String> enmuMap,Map<String,List<Long>> roleBusMap) throws ParseException {
        // Validates one user-role row in stages, and each stage logs its message and returns
        // false. Messages go through log() without fail(), but the rows still count as failed
        // through the log cache. The stages are: required cells, user and org existence, date
        // formats, role existence, disabled user or role, permission file, validity period, bu
        // against the role, missing bus, data scope, duplicates, org range and dimensions. Only
        // then is the model built and appended.
        ImportLogger importLogger = importLoggerMap.get("importUserR");
        // 某一行数据
        int rowNum = data.getInteger("rowNum");
        String userNum = data.getString(PermTemplateFieldMap.UserRole.user_num.getKey());
        String roleNum = data.getString(PermTemplateFieldMap.UserRole.role_num.getKey());
        String orgNum = data.getString(PermTemplateFieldMap.UserRole.org_num.getKey());
        String dataScope = data.getString(PermTemplateFieldMap.UserRole.data_scope.getKey());
        String buTypeStr = data.getString(PermTemplateFieldMap.UserRole.bu_type.getKey());

        // Key shared with the maps precomputed by analysisURDimValueInfo, checkRoleLackBu and
        // countRangeInconsistencyUserRole.
        String userOrgRoleKey = userNum + "#" + orgNum + "#" + roleNum;

        StringBuilder msg = new StringBuilder();
        if (HRStringUtils.isEmpty(userNum)) {
            msg.append(ResManager.loadKDString("【工号】、", "PermInitImportValidateService_62", "hrmp-hrcs-business"));
        }
        if (HRStringUtils.isEmpty(roleNum)) {
            msg.append(ResManager.loadKDString("【角色】、", "PermInitImportValidateService_63", "hrmp-hrcs-business"));
        }
        boolean orgEmpty = HRStringUtils.isEmpty(orgNum);
        if (orgEmpty) {
            msg.append(ResManager.loadKDString("【HR管理组织】、", "PermInitImportValidateService_64", "hrmp-hrcs-business"));
        }
        if (HRStringUtils.isEmpty(dataScope)) {
            msg.append(ResManager.loadKDString("【数据范围属性】、", "PermInitImportValidateService_65", "hrmp-hrcs-business"));
        }
        if(HRStringUtils.isEmpty(buTypeStr)){
            msg.append(ResManager.loadKDString("【职能】、", "PermInitImportValidateService_66", "hrmp-hrcs-business"));
        }

        // 启用有效期时，起止时间为必填项
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        // With validity checking on, start and end become required here, then format-checked and
        // compared further down. With it off, the dates are optional and are only copied to the
        // model when their keys are present.
        if (enableValidateTime) {
            // 起始时间 结束时间
            String startTime = data.getString(PermTemplateFieldMap.UserRole.start_time.getKey());
            String endTime = data.getString(PermTemplateFieldMap.UserRole.end_time.getKey());
            if (HRStringUtils.isEmpty(startTime)) {
                msg.append(ResManager.loadKDString("【有效开始时间】、", "PermInitImportValidateService_67", "hrmp-hrcs-business"));
            }
            if (HRStringUtils.isEmpty(endTime)) {
                msg.append(ResManager.loadKDString("【有效结束时间】、", "PermInitImportValidateService_68", "hrmp-hrcs-business"));
            }
        }

        // For example, an empty role and an empty bu give "【角色】、【职能】、", which is trimmed and
        // becomes "【角色】、【职能】为必填项，不允许为空".
        if (msg.length() > 0){
            // 删掉多余的、
            msg.deleteCharAt(msg.length()-1);
            msg.append(ResManager.loadKDString("为必填项，不允许为空", "PermInitImportValidateService_77", "hrmp-hrcs-business"));

            importLogger.log(rowNum, msg.toString());
            return false;
        }


        // 校验工号、HR管理组织是否存在
        if (HRStringUtils.isNotEmpty(userNum) && !userIdMap.containsKey(userNum)) {
            // The user and the org must be in the caches built by initUserInfo; misses on both
            // share a single message.
            msg.append(ResManager.loadKDString("工号、", "PermInitImportValidateService_1", "hrmp-hrcs-business"));
        }

        if (HRStringUtils.isNotEmpty(orgNum) && !orgNumIdMap.containsKey(orgNum)) {
            msg.append(ResManager.loadKDString("HR管理组织、", "PermInitImportValidateService_3", "hrmp-hrcs-business"));
        }

        if (msg.length() > 0) {
            msg.deleteCharAt(msg.length() - 1);
            String errorMsg = ResManager.loadKDString("%s的值不存在，请检查数据", "PermInitImportValidateService_78", "hrmp-hrcs-business", msg.toString());
            importLogger.log(rowNum, errorMsg);
            return false;
        }


        // 校验日期格式
        if (enableValidateTime) {
            String startTime = data.getString(PermTemplateFieldMap.UserRole.start_time.getKey());
            String endTime = data.getString(PermTemplateFieldMap.UserRole.end_time.getKey());
            // checkDate is reached only after both dates were required above, so it never sees an
            // empty cell here.
            if (!permInitImportService.checkDate(startTime)) {
                msg.append(ResManager.loadKDString("【有效开始时间】、","PermInitImportValidateService_67", "hrmp-hrcs-business"));
            }
            if (!permInitImportService.checkDate(endTime)) {
                msg.append(ResManager.loadKDString("【有效结束时间】、","PermInitImportValidateService_68", "hrmp-hrcs-business"));
            }
        }

        if (msg.length() > 0) {
            msg.deleteCharAt(msg.length() - 1);
            msg.append(ResManager.loadKDString("格式错误，请参考示批注","PermInitImportValidateService_69", "hrmp-hrcs-business"));
            importLogger.log(rowNum, msg.toString());
            return false;
        }
        // 校验角色是否存在
        if (HRStringUtils.isNotEmpty(roleNum) && !roleNumIdMap.containsKey(roleNum)) {
            String tip =  ResManager.loadKDString("该角色不存在，请检查数据","PermInitImportValidateService_70", "hrmp-hrcs-business");
            importLogger.log(rowNum, tip);
            return false;
        }

        // 校验用户是否禁用
        String usrStatus = userIdStatusMap.get(userNum);

        // isforbidden is compared as the string "true". A user missing from the status cache is
        // not rejected here, but that user already failed the existence check.
        if (HRStringUtils.isNotEmpty(usrStatus) && HRStringUtils.equals("true", usrStatus)) {
            String tip =  ResManager.loadKDString("该用户已禁用，不允许分配角色","PermInitImportValidateService_71", "hrmp-hrcs-business");
            importLogger.log(rowNum, tip);
            return false;
        }
        // 角色是否停用
        String roleStatus = roleNumStatusMap.get(roleNum);


        // An enable value of "0" marks a disabled role.
        if (HRStringUtils.isNotEmpty(roleStatus) && HRStringUtils.equals(roleStatus, "0")) {
            String tip =  ResManager.loadKDString("该角色已禁用，不允许分配用户","PermInitImportValidateService_72", "hrmp-hrcs-business");
            importLogger.log(rowNum, tip);
            return false;
        }

        if (msg.length() > 0) {
            msg.deleteCharAt(msg.length() - 1);
            importLogger.log(rowNum, msg.toString());
            return false;
        }

        // When the user has any permission files, the first one for the row's org decides: status
        // "0" rejects the row, and no file for that org rejects it too. A user with no files at
        // all passes this check.
        List<ObjStatus> permFileList = recordCheckInfo.getUserPermFile().get(userNum);
        if(kd.bos.util.CollectionUtils.isNotEmpty(permFileList)){
            Optional<ObjStatus> first = permFileList.stream().filter(it -> HRStringUtils.equals(orgNum, it.getOrgNumber())).findFirst();
            if(first.isPresent()){
                ObjStatus objStatus = first.get();
                if(HRStringUtils.equals(objStatus.getStatus(),"0")){
                    msg.append(ResManager.loadKDString("该用户所属的组织的权限档案已失效，不允许分配角色", "PermInitImportValidateService_73", "hrmp-hrcs-business"));
                }
            }else{
                msg.append(ResManager.loadKDString("该用户没有HR管理组织的权限档案", "PermInitImportValidateService_74", "hrmp-hrcs-business"));
            }
        }
        if (msg.length() > 0) {
            importLogger.log(rowNum, msg.toString());
            return false;
        }
        if (enableValidateTime) {
            String startTime = data.getString(PermTemplateFieldMap.UserRole.start_time.getKey());
            String endTime = data.getString(PermTemplateFieldMap.UserRole.end_time.getKey());
            // 起止时间已校验必填和格式
            Date startTimeDt = permInitImportService.parseDate(startTime);
            // Both dates passed checkDate above, so they are parsed here for comparison. Equal
            // start and end pass, since only a start after the end is refused.
            Date endTimeDt = permInitImportService.parseDate(endTime);
            // 结束时间在 开始时间之前
            if (startTimeDt.after(endTimeDt)) {
                msg.append(ResManager.loadKDString("有效结束时间不能早于有效开始时间，请检查数据；", "PermInitImportValidateService_75", "hrmp-hrcs-business"));
            }
            // 需要判断，同用户同组织同角色的有效期一致
            Set<String> valids = roleValidTimeInfo.get(userOrgRoleKey);
            // More than one start-end string for this user#org#role means its rows disagree, for
            // example two rows with the same start and different ends. Every row of the group gets
            // the message.
            if(kd.bos.util.CollectionUtils.isNotEmpty(valids) && valids.size() > 1 ){
                msg.append(ResManager.loadKDString("用户在角色上的有效期不一致，请检查数据；", "PermInitImportValidateService_76", "hrmp-hrcs-business"));
            }

        }

        // 单个角色 获取 单个角色javabean信息
        RoleInfoData roleInfoData = recordCheckInfo.getRoleExcelData().get(roleNum);

        // 校验角色职能是否一致
        if (roleInfoData != null) {
            // The bu text must be among the role's getBuType values. This message and the validity
            // messages are joined, and the final "；" is removed.
            if( !roleInfoData.getBuType().contains(buTypeStr)){
                String tip = String.format(Locale.ROOT,ResManager.loadKDString("职能类型的值错误，请参考示批注；","PermInitImportValidateService_56", "hrmp-hrcs-business"), buTypeStr);
                msg.append(tip);
            }
        }

        if (msg.length() > 0) {
            msg.deleteCharAt(msg.length() - 1);
            importLogger.log(rowNum, msg.toString());
            return false;
        }

        // 校验该角色是否有该职能
        if (roleInfoData != null && HRStringUtils.isNotEmpty(buTypeStr)) {
            List<String> buType = roleInfoData.getRoleBuType();
            // A role with no required bu types accepts any bu at this step.
            if (kd.bos.util.CollectionUtils.isNotEmpty(buType) && !buType.contains(buTypeStr)) {
                String tip = String.format(Locale.ROOT,ResManager.loadKDString("该角色无“%s”职能类型，请检查数据","PermInitImportValidateService_55", "hrmp-hrcs-business"), buTypeStr);
                importLogger.log(rowNum, tip);
                return false;
            }
        }
        String separator = ResManager.loadKDString("、", "PermInitImportValidateService_37", "hrmp-hrcs-business");

        // 先校验当前缺少的职能
        if(lackBuRowKeys.containsKey(userOrgRoleKey)){
            // Taken from checkRoleLackBu, computed before the loop, so every row of a
            // user#org#role that lacks a required bu fails with the same list, such as
            // "该角色缺少“B”职能类型".
            Set<String> lackBus = lackBuRowKeys.get(userOrgRoleKey);
            String lackBuStr = lackBus.stream().map(it -> ResManager.loadKDString("“%s”", "PermInitImportValidateService_36", "hrmp-hrcs-business", it))
                    .collect(Collectors.joining(separator));
            msg.append(ResManager.loadKDString("该角色缺少%s职能类型，请检查数据", "PermInitImportValidateService_43", "hrmp-hrcs-business", lackBuStr));
            importLogger.log(rowNum, msg.toString());
            return false;
        }



        String orgCodeStr = data.getString(PermTemplateFieldMap.UserRole.bu_org.getKey());

        String customRange = ResManager.loadKDString("自定义范围", "PermInitImportValidateService_28", "hrmp-hrcs-business");

        String roleRef = ResManager.loadKDString("与角色范围一致", "PermInitImportValidateService_29", "hrmp-hrcs-business");

        // The scope cell must equal one of two localized texts; any other value is refused.
        boolean consistWithRole = HRStringUtils.equals(dataScope, roleRef);

        // 自定义范围 与角色范围一致
        if (!HRStringUtils.equals(dataScope, customRange) && !consistWithRole) {
            String tip = ResManager.loadKDString("数据范围属性的值错误，请参考示批注","PermInitImportValidateService_30", "hrmp-hrcs-business");
            importLogger.log(rowNum, tip);
            return false;
        }

        // 同用户同角色同组织同职能下只能存在一条
        String uniqueBuRowKey = userOrgRoleKey + buTypeStr;
        // 仅与角色范围一致的行参与此校验
        if (consistWithRole){
            // Only rows with the role-scope value must be unique per user#org#role+bu, and
            // custom-scope rows may repeat. The first such row is kept and later ones fail; the
            // key appends the bu without a separator.
            if (rowKeys.contains(uniqueBuRowKey)) {
                String tip = ResManager.loadKDString("用户已有相同的角色记录，无需再导入","PermInitImportValidateService_31", "hrmp-hrcs-business");
                importLogger.log(rowNum, tip);
                return false;
            } else {
                rowKeys.add(uniqueBuRowKey);
            }
        }


        // 同用户同组织同角色的数据范围属性需一致
        if (rangeInconsistencyRowKeys.contains(userOrgRoleKey)) {
            String tip = ResManager.loadKDString("用户在相同角色上的数据范围属性需保持一致","PermInitImportValidateService_32", "hrmp-hrcs-business");
            importLogger.log(rowNum, tip);
            return false;
        }


        // 校验用户角色的数据范围属性与角色的数据范围属性是否匹配
        if (roleInfoData !=null) {
            // Role scope "0" forbids a custom user scope. Role scope "1" with the role-scope value
            // requires the role to have bus in roleBusMap, which is looked up by the role id
            // string from roleNumIdMap.
            if ((HRStringUtils.equals(roleInfoData.getDataScope(), "0")) && (HRStringUtils.equals(dataScope, customRange))) {
                String tip = ResManager.loadKDString("该角色的数据范围属性必须设置为【与角色范围一致】，请调整数据","PermInitImportValidateService_33", "hrmp-hrcs-business");
                importLogger.log(rowNum, tip);
                return false;
            }

            // 用户角色是与角色范围一致，但角色为自定义数据范围且无职能范围，报错
            if ((HRStringUtils.equals(roleInfoData.getDataScope(), "1")) ){
                if (consistWithRole) {
                    if (kd.bos.util.CollectionUtils.isEmpty(roleBusMap.get(roleNumIdMap.get(roleNum)))) {
                        String tip = ResManager.loadKDString("该角色的数据范围属性必须设置为【自定义范围】，请调整数据", "PermInitImportValidateService_34", "hrmp-hrcs-business");
                        importLogger.log(rowNum, tip);
                        return false;
                    }
                }
            }

        }

        String hasDim = data.getString("hasDim");
        boolean hasDimFlag = "Y".equals(hasDim);
        // These flags are computed once and reused for the role-scope refusal, the custom-scope
        // requirements and building the model.
        boolean orgNotEmpty = HRStringUtils.isNotEmpty(orgCodeStr);

        // 当 数据范围为 与角色范围一致的，不能填写组织和维度
        if (consistWithRole) {
            boolean filledDim = false;
            if (hasDimFlag){
                List<Map<String, Object>> dims = (List<Map<String, Object>>) data.get("dim");
                // A dim column uses the code key when ot is "N" and the oldCode key otherwise. Any
                // non-empty dim cell, like any org range, is refused for role-scope rows.
                List<String> dimNums = dims.stream().map(it -> HRStringUtils.equals(it.get("ot"), "N") ? it.get("code") : it.get("oldCode"))
                        .map(String::valueOf).collect(Collectors.toList());
                filledDim = dimNums.stream().anyMatch(dimNum -> HRStringUtils.isNotEmpty(data.getString(dimNum)));
            }
            if (orgNotEmpty || filledDim) {
                String tip = ResManager.loadKDString("数据范围属性为【与角色范围一致】，无需设置【组织范围】和【角色维度】，请检查数据","PermInitImportValidateService_35", "hrmp-hrcs-business");
                importLogger.log(rowNum, tip);
                return false;
            }
        }
        // 表示不限的值
        String unlimited = ResManager.loadKDString("不限", "PermInitImportValidateService_38", "hrmp-hrcs-business");
        // The values that mean no limit: the localized text plus a fixed set of spellings of all.
        // The comparison is exact, so a casing not in the set is treated as an ordinary code.
        Set<String> unlimitedSet = Sets.newHashSet(unlimited, "all", "All", "ALL", "aLL", "alL", "aLl", "AlL");


        // 已存在的组织编码
        Set<String> allOrgNums = orgNumIdMap.keySet();
        // Org-range codes of this row. The set is trimmed in place by the checks below, which is
        // why the org range is parsed again when the model is built.
        Set<String> orgNums = dealValueCode(orgCodeStr);

        if(CollectionUtils.isNotEmpty(orgNums)){

            HashSet<String> orgNumCopy = Sets.newHashSet(orgNums);
            // Codes unknown to bos_org are reported first, and membership in the bu is checked
            // only when every code exists.
            orgNumCopy.removeIf(allOrgNums::contains);
            if(CollectionUtils.isNotEmpty(orgNumCopy)) {
                LOGGER.info("PermInitImportPlugin : orgNumIdMap.key = {} , orgNums = {}", allOrgNums, orgNums);
                String notExistOrg = orgNumCopy.stream().map(it -> ResManager.loadKDString("“%s”", "PermInitImportValidateService_36", "hrmp-hrcs-business", it))
                        .collect(Collectors.joining(separator));
                msg.append(ResManager.loadKDString("【组织范围】的值%s不存在，请检查数据", "PermInitImportValidateService_39", "hrmp-hrcs-business", notExistOrg));
            }

            // 组织均存在时，校验是否属于该职能
            if (orgNumCopy.size() <= 0){
                // 获取职能对应组织
                Long viewId = buViewIdMap.get(buTypeStr);
                // The bu's view id comes from buViewIdMap by name, and that view's org numbers
                // from the buOrgMap field filled by initUserInfo. With no entry, every entered
                // code is reported as outside the bu.
                Set<String> buOrgNums = buOrgMap.get(viewId);
                // 该组织找不到拟实化授权对象：无该职能对象
                if(CollectionUtils.isEmpty(buOrgNums)){
                    String notExistOrg = orgNums.stream().map(it -> ResManager.loadKDString("“%s”", "PermInitImportValidateService_36", "hrmp-hrcs-business", it))
                            .collect(Collectors.joining(separator));
                    msg.append(String.format(ResManager.loadKDString("%1$s不属于“%2$s”，请检查数据","PermInitImportValidateService_59", "hrmp-hrcs-business"),notExistOrg,buTypeStr));
                }else{
                    // After this removal only the codes outside the bu's view remain. For example,
                    // codes {A, C} with view orgs {A, B} leave {C}, which is reported.
                    orgNums.removeIf(buOrgNums::contains);
                    if(CollectionUtils.isNotEmpty(orgNums)){
                        // 该组织找不到拟实化授权对象：无该职能对象
                        String notBuExistOrg = orgNums.stream().map(it -> ResManager.loadKDString("“%s”", "PermInitImportValidateService_36", "hrmp-hrcs-business", it))
                                .collect(Collectors.joining(separator));
                        msg.append(String.format(ResManager.loadKDString("%1$s不属于“%2$s”，请检查数据","PermInitImportValidateService_59", "hrmp-hrcs-business"),notBuExistOrg,buTypeStr));
                    }
                }
            }
        }

        // 检查“不限”是否与具体维度值同时录入
        Map<String, List<String>> dimInfo = dimValList.get(rowNum);
        // For each dimension, the no-limit value next to any other value is refused. Values were
        // gathered into a set, so repeating "不限" on its own passes.
        if(MapUtils.isNotEmpty(dimInfo)) {
            for (Map.Entry<String, List<String>> entry : dimInfo.entrySet()) {
                List<String> dimVals = entry.getValue();
                if (dimVals.stream().anyMatch(unlimitedSet::contains) && dimVals.size() > 1) {
                    msg.append(ResManager.loadKDString("“不限”与具体的维度值不允许同时录入，请检查数据", "PermInitImportValidateService_40", "hrmp-hrcs-business"));
                }
            }
        }

        if (msg.length() > 0) {
            importLogger.log(rowNum, msg.toString());
            return false;
        }

        // 一个用户一个角色一个职能的组织范围一致
        String buRowKey = userOrgRoleKey + "#" + buTypeStr;
        // Uses the sorted org strings from analysisURDimValueInfo. Two different ranges for the
        // same user#org#role#bu fail every row of the group.
        if(kd.bos.util.CollectionUtils.isNotEmpty(roleOrgInfo.get(buRowKey)) && roleOrgInfo.get(buRowKey).size() > 1){
            msg.append(ResManager.loadKDString("用户在相同角色、相同职能下，【组织范围】需保持一致。", "PermInitImportValidateService_53", "hrmp-hrcs-business"));
        }

        // 判断该组织范围 都属于 职能对应的组织
        Set<String> existOrgs = buOrgInfo.get(buTypeStr);
        // Cross-check against the queryBuOrgRange result, keyed by view name. orgNums here holds
        // whatever the earlier removals left of this row's codes.
        if(CollectionUtils.isNotEmpty(existOrgs) && CollectionUtils.isNotEmpty(orgNums)){
            orgNums.removeIf(existOrgs::contains);
            if(CollectionUtils.isNotEmpty(orgNums)){
                String notExistOrg = orgNums.stream().map(it -> ResManager.loadKDString("“%s”", "PermInitImportValidateService_36", "hrmp-hrcs-business", it))
                        .collect(Collectors.joining(separator));
                msg.append(String.format(ResManager.loadKDString("%1$s不属于“%2$s”的组织，请调整数据","PermInitImportValidateService_41", "hrmp-hrcs-business"),notExistOrg,buTypeStr));
            }
        }
        if(msg.length()>0){
            importLogger.log(rowNum,msg.toString());
            return false;
        }

        // Custom scope makes the org range required and compares the row's filled dimensions with
        // the dimensions the role defines for this bu.
        boolean roleCustom = HRStringUtils.equals(dataScope, customRange);

        // 检查缺失的维度List根据 roleInfoData获取
        List<DimValueBean> dimValueBeans = roleInfoData.getDimValuesMap().get(buTypeStr);

        // 应该设置的组织 维度，excel里缺失的
        List<String> roleDimEmpty = new ArrayList<>(10);

        // 用户角色的数据范围属性为自定义范围，维度完全由角色来限制
        if (roleCustom) {
            // 先校验组织范围必填
            if (!orgNotEmpty) {
                // The missing org range is listed with the missing dimensions, so one message can
                // name both.
                roleDimEmpty.add(ResManager.loadKDString("组织范围", "PermInitImportValidateService_61", "hrmp-hrcs-business"));
            }
            if (hasDimFlag) {
                // 可无维度值的角色
                dimValueBeans = CollectionUtils.isEmpty(dimValueBeans) ? Lists.newArrayListWithExpectedSize(10) : dimValueBeans;
                List<Long> dimIds = dimValueBeans.stream().map(DimValueBean::getDimId).collect(Collectors.toList());
                List<Map<String, Object>> dims = (List<Map<String, Object>>) data.get("dim");
                // 角色无需设置但已填写的维度
                List<String> roleNoDim = new ArrayList<>(dims.size());
                // 维度id，是否已填写
                Map<Long, Boolean> dimFilled = new HashMap<>(dims.size());

                // Every dimension the role needs starts as unfilled. Row dimensions are then
                // marked filled when their cell is non-empty, and a row dimension with an empty
                // cell gets no entry unless the role needs it.
                dimIds.forEach(dimId -> {
                    Boolean b = dimFilled.put(dimId, Boolean.FALSE);
                });

                for (Map<String, Object> dim : dims) {
                    Long dimId = (Long) dim.get("id");
                    String dimIdStr = String.valueOf(dimId);
                    String ot = (String) dim.get("ot");
                    String dimNum = (String) dim.get("code");
                    if (HRStringUtils.equals(ot, "Y")) {
                        dimNum = (String) dim.get("oldCode");
                    }
                    String dimValStr = data.getString(dimNum);
                    Set<String> dimVals = dealValueCode(dimValStr);
                    if(HRStringUtils.isNotEmpty(dimValStr)){
                        dimFilled.put(dimId,Boolean.TRUE);
                    }

                    // OT维度不允许设置【不限】
                    if (HRStringUtils.equals("Y", ot) && dimVals.stream().anyMatch(unlimitedSet::contains)) {
                        // OT dimensions cannot take the no-limit value, and this message is added
                        // once per OT dimension that does.
                        msg.append(ResManager.loadKDString("【%s】不允许设置不限；", "PermInitImportValidateService_49", "hrmp-hrcs-business", dimIdNameInfo.get(dimIdStr)));
                    }
                }

                // Example: the role needs dims 1 and 2 and the row fills 2 and 3. Dim 1 goes to
                // the missing list and dim 3 to the extra list, which gives the message that names
                // both.
                for (Map.Entry<Long, Boolean> entry : dimFilled.entrySet()) {
                    Long dimId = entry.getKey();
                    String dimIdStr = String.valueOf(dimId);
                    Boolean filled = entry.getValue();
                    if (dimIds.contains(dimId) && (!filled)) {
                        roleDimEmpty.add(dimIdNameInfo.get(dimIdStr));
                    }
                    if (!dimIds.contains(dimId) && filled) {
                        roleNoDim.add(dimIdNameInfo.get(dimIdStr));
                    }
                }

                boolean dimEmpty = CollectionUtils.isNotEmpty(roleDimEmpty);

                boolean excessiveDim = CollectionUtils.isNotEmpty(roleNoDim);
                // A role with no dimensions for this bu only objects to filled dimensions. In that
                // case the missing list is kept, so a missing org range is still reported below.
                if (CollectionUtils.isEmpty(dimValueBeans)) {
                    if (excessiveDim) {
                        msg.append(ResManager.loadKDString("该角色无需设置【角色维度】", "PermInitImportValidateService_46", "hrmp-hrcs-business"));
                    }
                } else {
                    String roleDimEmptyStr = roleDimEmpty.stream().map(it -> ResManager.loadKDString("【%s】", "PermInitImportValidateService_47", "hrmp-hrcs-business", it))
                            .collect(Collectors.joining(separator));
                    String roleNoDimStr = roleNoDim.stream().map(it -> ResManager.loadKDString("【%s】", "PermInitImportValidateService_47", "hrmp-hrcs-business", it))
                            .collect(Collectors.joining(separator));
                    if (dimEmpty && excessiveDim) {
                        String tip = String.format(ResManager.loadKDString("数据范围属性为“自定义范围”，需设置%1$s，无需设置%2$s",
                                "PermInitImportValidateService_50", "hrmp-hrcs-business"), roleDimEmptyStr, roleNoDimStr);
                        msg.append(tip);
                    }
                    if (dimEmpty && (!excessiveDim)) {
                        msg.append(ResManager.loadKDString("数据范围属性为“自定义范围”，需设置%s", "PermInitImportValidateService_51", "hrmp-hrcs-business", roleDimEmptyStr));
                    }

                    if ((!dimEmpty) && excessiveDim) {
                        String roleDimStr = dimIds.stream().map(String::valueOf)
                                .map(dimIdNameInfo::get).map(it->ResManager.loadKDString("【%s】", "PermInitImportValidateService_47", "hrmp-hrcs-business", it))
                                .collect(Collectors.joining(separator));
                        msg.append(ResManager.loadKDString("该角色只需设置%s，无需设置其他角色维度", "PermInitImportValidateService_58", "hrmp-hrcs-business", roleDimStr));
                    }
                    // 缺失的维度已在上面提示，无需再次提示
                    roleDimEmpty.clear();

                }
            }

        }

        // Still has entries when the org range is missing and the dimension branch did not report
        // it, for example when hasDim is not "Y" or the role has no dimensions for the bu.
        if (roleDimEmpty.size() > 0) {
            String roleDimEmptyStr = roleDimEmpty.stream().map(it -> ResManager.loadKDString("【%s】", "PermInitImportValidateService_47", "hrmp-hrcs-business", it))
                    .collect(Collectors.joining(separator));
            msg.append(ResManager.loadKDString("数据范围属性为“自定义范围”，需设置%s", "PermInitImportValidateService_51", "hrmp-hrcs-business", roleDimEmptyStr));
        }

        if (msg.length() > 0) {
            importLogger.log(rowNum, msg.toString());
            return false;
        }



        // Values are checked against the bulk lookup: non-OT keys against allDimValues, while keys
        // containing "#" are set aside for the OT check. No-limit values are skipped in both.
        Map<String, List<String>> otDim = Maps.newHashMapWithExpectedSize(16);
        if(MapUtils.isNotEmpty(dimInfo)){
            for (Map.Entry<String, List<String>> entry : dimInfo.entrySet()) {

                // 该map的Key值有两种，单维度和OT维度的（含#），OT维度单独校验
                String dimKey = entry.getKey();
                if(dimKey.contains("#")){
                    otDim.put(entry.getKey(),entry.getValue());
                    continue;
                }

                List<String> dimVals = entry.getValue();
                //排除所有不限的数据
                List<String> noLimitedDimVals = dimVals.stream().filter(it -> !unlimitedSet.contains(it)).collect(Collectors.toList());

                // 该维度已存在的维度值
                Map<String, String> existDimVals = allDimValues.get(dimKey);
                // If nothing was found for the dimension, every remaining value is reported;
                // otherwise only the codes missing from the found keys are reported.
                if (MapUtils.isEmpty(existDimVals)) {
                    // 报错
                    if (CollectionUtils.isNotEmpty(noLimitedDimVals)){
                        String notExistDimVal = noLimitedDimVals.stream().map(it -> ResManager.loadKDString("“%s”", "PermInitImportValidateService_36", "hrmp-hrcs-business", it))
                                .collect(Collectors.joining(separator));
                        msg.append(String.format(ResManager.loadKDString("【%1$s】的值%2$s不存在，请检查数据；", "PermInitImportValidateService_42", "hrmp-hrcs-business"),dimIdNameInfo.get(dimKey),notExistDimVal));
                    }
                } else {
                    Set<String> existDimValNums = existDimVals.keySet();
                    noLimitedDimVals.removeIf(existDimValNums::contains);
                    if(CollectionUtils.isNotEmpty(noLimitedDimVals)){
                        String notExistDimVal = noLimitedDimVals.stream().map(it -> ResManager.loadKDString("“%s”", "PermInitImportValidateService_36", "hrmp-hrcs-business", it))
                                .collect(Collectors.joining(separator));
                        msg.append(String.format(ResManager.loadKDString("【%1$s】的值%2$s不存在，请检查数据；", "PermInitImportValidateService_42", "hrmp-hrcs-business"),dimIdNameInfo.get(dimKey),notExistDimVal));
                    }
                }
            }
        }

        if (MapUtils.isNotEmpty(otDim)){
            for (Map.Entry<String, List<String>> entry : otDim.entrySet()) {
                String dimKey = entry.getKey();
                // The key is id#type from analysisURDimValueInfo, so the second part is the
                // structure project id passed to getNotExtDv.
                Long dimId = Long.valueOf(dimKey.split("#")[0]);
                Long structProId = Long.valueOf(dimKey.split("#")[1]);
                List<String> dimVals = entry.getValue();
                //排除所有不限的数据
                List<String> noLimitedDimVals = dimVals.stream().filter(it -> !unlimitedSet.contains(it)).collect(Collectors.toList());
                // 该OT维度已存在的维度值
                List<Triple<Long, String, Long>> triples = oTDimValueMap.get(dimId);
                if (kd.bos.util.CollectionUtils.isEmpty(triples)) {
                    // 报错
                    if (CollectionUtils.isNotEmpty(noLimitedDimVals)){
                        String notExistDimVal = noLimitedDimVals.stream().map(it -> ResManager.loadKDString("“%s”", "PermInitImportValidateService_36", "hrmp-hrcs-business", it))
                                .collect(Collectors.joining(separator));
                        msg.append(String.format(ResManager.loadKDString("【%1$s】的值%2$s不存在，请检查数据；", "PermInitImportValidateService_42", "hrmp-hrcs-business"),dimIdNameInfo.get(String.valueOf(dimId)),notExistDimVal));
                    }
                } else {
                    // removeIf drops each value that getNotExtDv finds, and whatever remains is
                    // reported as not existing.
                    noLimitedDimVals.removeIf(it -> getNotExtDv(triples,it,structProId));
                    // 剩余的为不存在的维度值
                    if(CollectionUtils.isNotEmpty(noLimitedDimVals)){
                        String notExistDimVal = noLimitedDimVals.stream().map(it -> ResManager.loadKDString("“%s”", "PermInitImportValidateService_36", "hrmp-hrcs-business", it))
                                .collect(Collectors.joining(separator));
                        msg.append(String.format(ResManager.loadKDString("【%1$s】的值%2$s不存在，请检查数据；", "PermInitImportValidateService_42", "hrmp-hrcs-business"),dimIdNameInfo.get(String.valueOf(dimId)),notExistDimVal));
                    }
                }
            }
        }
        // Dimension messages end with "；", and the one after the last message is removed before
        // logging.
        if (msg.length() > 0) {
            msg.deleteCharAt(msg.length()-1);
            importLogger.log(rowNum, msg.toString());
            return false;
        }


        // Every check has passed. The model is appended to the record's list and filled with the
        // cached ids, validity dates, scope flag, bu id, org range ids and dimension values.
        ImportUserDimModel importUserDimModel = new ImportUserDimModel();
        importUserDimModel.setRowNum(rowNum);
        userDimModelList.add(importUserDimModel);
        // 填充用户信息
        importUserDimModel.setUserId(userIdMap.get(userNum));
        importUserDimModel.setRoleId(roleNumIdMap.get(roleNum));
        importUserDimModel.setFileOrgId(orgNumIdMap.get(orgNum));

        // 填充时间日期
        if(data.containsKey(PermTemplateFieldMap.UserRole.start_time.getKey())){
            importUserDimModel.setValidStart(permInitImportService.parseDate(data.getString(PermTemplateFieldMap.UserRole.start_time.getKey())));
        }
        if(data.containsKey(PermTemplateFieldMap.UserRole.end_time.getKey())){
            importUserDimModel.setValidEnd(permInitImportService.parseDate(data.getString(PermTemplateFieldMap.UserRole.end_time.getKey())));
        }
        // 自定义范围 赋值
        importUserDimModel.setCustomEnable(PermTemplateFieldMap.getCustomEnable(dataScope));

        // 职能赋值，组织不为空时按职能转换组织范围
        Long buType = permInitImportService.getBuId(buTypeStr);
        importUserDimModel.setBucaFuncId(buType);
        if(orgNotEmpty){
            // Parsed again because the removals above emptied orgNums; getBuIdByCode converts the
            // codes for this bu.
            Set<String> set = dealValueCode(orgCodeStr);
            importUserDimModel.setOrgRangeList(permInitImportService.getBuIdByCode(set,buType));
        }

        if ("Y".equals(hasDim)) {

            // OT维度（5个属性）与普通维度分别解析
            List<Map<String, Object>> dim = (List<Map<String, Object>>) data.get("dim");
            List<DimValueBean> dimValues = Lists.newArrayListWithExpectedSize(dim.size());
            for (Map<String, Object> map : dim) {
                // An OT entry is recognized by having five keys. Its values are looked up by code
                // in oTDimValueMap, and codes that are not found are skipped.
                if(map.size() == 5){
                    // OT维度
                    String dimVal = data.getString((String) map.get("oldCode"));
                    if(HRStringUtils.isEmpty(dimVal)){
                        continue;
                    }
                    Long dimId = (Long) map.get("id");
                    Long otClassifyId = Long.parseLong(String.valueOf(map.get("type")));
                    String[] val = null ;
                    String dimValStr = dimVal.replaceAll("\\n","");
                    String dotStr = dimValStr.replaceAll("；", ";").replaceAll("【", "[");
                    val = dotStr.split(";");
                    for (String dv : val) {
                        // A value may carry a bracketed label: for example "A01【X】" becomes
                        // "A01[X]", and "A01" is kept as the code.
                        String[] dvs = dv.split("\\[");
                        String dimCode = dvs[0];
                        DimValueBean dimValueBean = getOtDimValue(oTDimValueMap, dimId,dimCode,otClassifyId);
                        if (Objects.nonNull(dimValueBean))
                            dimValues.add(dimValueBean);
                    }
                }else{
                    // 如果是非OT 正常流程
                    Long dimId = (Long) map.get("id");
                    String dimVal = data.getString((String) map.get("code"));
                    if(HRStringUtils.isEmpty(dimVal)){
                        continue;
                    }

                    String[] val = null ;
                    String dimValStr = dimVal.replaceAll("\\n","");
                    String dotStr = dimValStr.replaceAll("；", ";").replaceAll("【", "[");
                    val = dotStr.split(";");

                    for (String dv : val) {
                        String[] dvs = dv.split("\\[");
                        String dimCode = dvs[0];
                        DimValueBean dimValueBean;
                        // A code listed by getAllDimValTip becomes an all-values bean, with 0 as
                        // its second argument and true as its flag; other codes are resolved by
                        // getDimValue.
                        if (permInitImportService.getAllDimValTip().contains(dimCode)){
                            dimValueBean = new DimValueBean(dimId, 0L,null,true);
                        }else{
                            dimValueBean = getDimValue(allDimValues, dimId, dimCode, enmuMap);
                        }
                        dimValues.add(dimValueBean);
                    }

                }

            }
            importUserDimModel.setDimValues(dimValues);
        }


        return true;
    }

    /**
     * Returns true when the code exists, either under the row's own structure project or, when
     * that project is not ADMIN_STRUCT_PROJECT, under ADMIN_STRUCT_PROJECT. For example, a code
     * typed for project P is accepted if a triple (P, code, …) or (ADMIN_STRUCT_PROJECT, code, …)
     * exists, while a code typed for ADMIN_STRUCT_PROJECT needs its own match.
     */
    private boolean getNotExtDv(List<Triple<Long, String, Long>> triples, String number,Long structProId) {
        for (Triple<Long, String, Long> triple : triples) {
            // 同结构项目下编码一致，或非1010结构项目时编码在1010结构项目下存在
            if ((structProId.equals(triple.getLeft()) && number.equals(triple.getMiddle()))
                    || ((!structProId.equals(PermissionConstants.ADMIN_STRUCT_PROJECT))
                    && triple.getLeft().equals(PermissionConstants.ADMIN_STRUCT_PROJECT)
                    && number.equals(triple.getMiddle()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the dimension had no lookup result at all. For enum dimensions the typed
     * code is itself the value; for the others the code is mapped through the dimension's code
     * map, and an unknown code gives null.
     */
    private DimValueBean getDimValue(Map<String, Map<String, String>> allDimValues,Long dimId,String dimCode,Map<Long,String> enmuMap) {
        DimValueBean dimValueBean = null;
        Map<String, String> valueMap = allDimValues.get(String.valueOf(dimId));
        if (valueMap == null) {
            return null;
        }
        String dimValue = null;

        // 判断是否枚举值
        if(enmuMap.containsKey(dimId)){
            // 直接对应为编码
            dimValue = dimCode;
        }else{
            dimValue = valueMap.get(dimCode);
        }

        if (HRStringUtils.isNotEmpty(dimValue)){
            dimValueBean = new DimValueBean(dimId, null, dimValue);
        }

        return dimValueBean;
    }

    // 根据编码获取OT维度值
    private DimValueBean getOtDimValue(Map<Long, List<Triple<Long, String, Long>>> allDimValues,Long dimId,String dimCode,Long otClassifyId) {
        // Takes the first triple whose middle element equals the code, whatever its structure
        // project, and uses its right element as the value. The bean carries otClassifyId as both
        // its second and its last argument, and no list or no match gives null.
        DimValueBean dimValueBean = null;
        List<Triple<Long, String, Long>> triples = allDimValues.get(dimId);
        if (triples == null) {
            return null;
        }
        String dimValue = null;
        for (Triple<Long, String, Long> triple : triples) {
            if (triple.getMiddle().equals(dimCode)) {
                dimValue = String.valueOf(triple.getRight());
                break;
            }
        }

        if (HRStringUtils.isNotEmpty(dimValue)){
            dimValueBean = new DimValueBean(dimId, otClassifyId, dimValue, false, otClassifyId);
        }

        return dimValueBean;
    }

    //excel中的组织范围解析出来
    private Set<String> dealValueCode(String orgCodeStr) {
        // Parses a multi-value cell: newlines are removed, full-width 【 and ； are normalized, the
        // text is split on ";" and only the part before any "[" is kept. For example, "A01【X】；B02"
        // gives {A01, B02}. Empty input gives a new empty set, and the result is always mutable,
        // so callers may remove from it; values are not trimmed.
        if (HRStringUtils.isEmpty(orgCodeStr)) {
            return Sets.newHashSet();
        }
        // 去掉换行，全角【转为[，全角分号转为半角分号，按分号拆分并取[前的编码
        String codeStr = orgCodeStr.replaceAll("\\n", "").replaceAll("【", "[");
        String dotStr = codeStr.replaceAll("；", ";");

        String[] val = dotStr.split(";");
        Set<String> codeSet = Sets.newHashSetWithExpectedSize(val.length);
        for (String dv : val) {
            String[] dvs = dv.split("\\[");
            String code = dvs[0];
            codeSet.add(code);
        }
        return codeSet;
    }



}
