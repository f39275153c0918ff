/*
 * Creates and reads rows of the hrcs_signfile entity, each keyed in billno by a generated contract
 * number, and keeps a KEY/VALUE entry of extra parameters on them. saveSignFile generates the
 * number and writes it back into the request. It takes the sign configuration either from the law
 * entity's online app or, for a re-sign, from an existing flow, then saves the row. saveExtMap
 * later merges parameters into that row's entry. The package-level mergeExtMap and getExtMap take
 * an entity name, so the same entry handling works on any row with that entry, such as sign-flow
 * rows.
 */
package kd.hr.hrcs.bussiness.service.esign;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.util.ESignAppCfgUtil;

import org.apache.commons.lang.RandomStringUtils;

/**
 * @Title SignFileService
 * @Description 签章文件服务
 */
public class SignFileService {
    private static final Log logger = LogFactory.getLog(SignFileService.class);
    /**
     * 签章额外参数map存储字段
     */
    public static final String FIELD_SIGNFILE_ENTRY = "entryentity";
    public static final String FIELD_SIGNFILE_ENTRY_KEY = "KEY";
    public static final String FIELD_SIGNFILE_ENTRY_VALUE = "VALUE";
    /**
     * Bound to hrcs_signfile. Every query and save on sign files in this class goes through this
     * helper.
     */
    private final HRBaseServiceHelper signFileServiceHelper = new HRBaseServiceHelper(ESignConstants.ENTITY_NAME_SIGNFILE);
    /**
     * 签署文件查询属性
     */
    private static final String QUERY_SIGNFILE_SELECT_PROPERTIES = "id,billno,billstatus,cloud,businesstype,businessid,signconfig.id,appnum,"
            + FIELD_SIGNFILE_ENTRY  + "." + FIELD_SIGNFILE_ENTRY_KEY + ","
            + FIELD_SIGNFILE_ENTRY  + "." + FIELD_SIGNFILE_ENTRY_VALUE;

    /**
     * The first character of every generated contract number.
     */
    public static final char CONTRACTNO_PREX = 'E';

    /**
     * 保存签章文档
     * @param signReqParam
     * @return
     */
    public String saveSignFile(SignReqParam signReqParam) {
        // 生成合同编号
        signReqParam.setContractNo(genContractNo());
        // By this point the new contract number is already set on the request, so callers read it
        // back from signReqParam as well as from the return value. If genContractNo throws,
        // nothing has been saved yet. The sign configuration comes from the law entity's online
        // app.
        DynamicObject dyo = signFileServiceHelper.generateEmptyDynamicObject();
        dyo.set("billno", signReqParam.getContractNo());
        dyo.set("cloud", signReqParam.getCloud());
        dyo.set("appnum", signReqParam.getAppNum());
        //签章配置
        dyo.set("signconfig", getCurrentSignConfig(signReqParam));
        dyo.set("businessid", signReqParam.getBusinessId());
        // Every sign file saved by either overload starts with billstatus C.
        dyo.set("billstatus", "C");
        this.signFileServiceHelper.saveOne(dyo);
        return signReqParam.getContractNo();
    }

    /**
     * 申请重新签署
     * @param signReqParam
     * @return
     */
    public String saveSignFile(SignReqParam signReqParam,String contractNo) {
        // 生成合同编号
        signReqParam.setContractNo(genContractNo());
        // For a re-sign a fresh contract number is still generated. Only the sign configuration is
        // taken from the flow of the given contractNo, and it is 0L if that flow is missing or has
        // none.
        DynamicObject dyo = signFileServiceHelper.generateEmptyDynamicObject();
        dyo.set("billno", signReqParam.getContractNo());
        dyo.set("cloud", signReqParam.getCloud());
        dyo.set("appnum", signReqParam.getAppNum());
        //签章配置
        dyo.set("signconfig", getSignConfigByContractNo(contractNo));
        dyo.set("businessid", signReqParam.getBusinessId());
        dyo.set("billstatus", "C");
        this.signFileServiceHelper.saveOne(dyo);
        return signReqParam.getContractNo();
    }

    /***
     * 根据合同编号获取签章配置
     * @param contractNo
     * @return
     */
    public Long getSignConfigByContractNo(String contractNo) {
        // A null or empty contractNo skips the lookup and yields 0L.
        if (HRStringUtils.isNotEmpty(contractNo)) {
            SignFlowService signFlowService = new SignFlowService();
            DynamicObject flowSignDyn = signFlowService.queryOneByNo(contractNo);
            // 从关联流程获取签章配置
            if (flowSignDyn != null && flowSignDyn.getLong("signconfig.id") != 0) {
                // The flow's config id goes through ESignAppCfgUtil, and the returned configId
                // string is parsed back to a Long. A non-numeric configId throws
                // NumberFormatException.
                ESignAppInfo eSignAppInfo = ESignAppCfgUtil.getESignAppInfo(flowSignDyn.getLong("signconfig.id"));
                return Long.parseLong(eSignAppInfo.getConfigId());

            }
        }
        // 0L stands for no configuration found.
        return 0L;
    }

    /***
     * 获取当前的签章配置
     */
    private Long getCurrentSignConfig(SignReqParam signReqParam) {
        // The configuration is that of the online app for the request's law entity, and its
        // configId string is parsed to a Long.
        ESignAppInfo signAppInfo = ESignAppCfgUtil.getOnlineAppInfoByCorpId(signReqParam.getLawEntityId());
        return Long.parseLong(signAppInfo.getConfigId());
    }

    /**
     * 保存到file
     * @param billNo
     * @return
     */
    public void saveExtMap(String billNo, Map<String,String> params){
        // An unknown billNo saves nothing and raises no error.
        DynamicObject dyn = queryOneByNo(billNo);
        if (null != dyn) {
            mergeExtMap(dyn, ESignConstants.ENTITY_NAME_SIGNFILE, params);
            this.signFileServiceHelper.saveOne(dyn);
        }
    }

    /**
     * Merges the parameters into the KEY/VALUE entry of the row of the entity (a sign file or a
     * sign flow); the caller saves the row.
     */
    static void mergeExtMap(DynamicObject dyn, String entityName, Map<String,String> params) {
        // Existing pairs are read first and params then overwrite them key by key. For example,
        // {a=1,b=2} merged with {b=3,c=4} gives {a=1,b=3,c=4}. If dyn is not of entityName, the
        // existing rows are discarded and only params remain.
        Map<String,String> preParams = getExtMap(dyn, entityName);
        preParams.putAll(params);
        DynamicObjectCollection entry = dyn.getDynamicObjectCollection(FIELD_SIGNFILE_ENTRY);
        // The entry is cleared and rebuilt, so each key appears in one row. Row order follows
        // HashMap iteration, not insertion.
        entry.clear();
        for (Map.Entry<String,String> mapEntry : preParams.entrySet()) {
            DynamicObject row = entry.addNew();
            row.set(FIELD_SIGNFILE_ENTRY_KEY,mapEntry.getKey());
            row.set(FIELD_SIGNFILE_ENTRY_VALUE,mapEntry.getValue());
        }
    }

    /**
     * 生成合同编号
     * @return
     */
    private String genContractNo() {
        // 合同编号中的时间部分
        String dataStr = HRDateTimeUtils.format(new Date(), "yyyyMMddHHmmss");
        // 生成合同编号次数
        for (int i = 0; i < 5; i++) {
            // Each candidate is 'E', then the yyyyMMddHHmmss time, then 8 random letters or
            // digits, for 23 characters in all. The time part stays fixed over the five attempts
            // and only the random part changes.
            StringBuilder contNumBuilder = new StringBuilder();
            String random = RandomStringUtils.random(8, true, true);
            contNumBuilder.append(CONTRACTNO_PREX).append(dataStr).append(random);
            String contNum = contNumBuilder.toString();
            // 判断合同编号是否存在
            boolean exists = isExists(contNum);
            // The first candidate that no sign file uses as billno is returned.
            if (!exists) {
                return contNum;
            }
        }
        // Reached only when all five candidates were already taken.
        throw new KDBizException(ResManager.loadKDString("无法生成有效的合同编码，请稍后重试","EContractService_0",
                "hrmp-hrcs-business",new Object[0]));
    }

    /**
     * 根据主键ID查询
     * @param pkId
     * @return
     */
    public DynamicObject queryOneById(Object pkId) {
        // Loads the row by primary key with the same select list, including the KEY/VALUE entry.
        return this.signFileServiceHelper.queryOne(QUERY_SIGNFILE_SELECT_PROPERTIES,pkId);
    }

    /**
     * 根据签章单号查询
     * @param billNo
     * @return
     */
    public DynamicObject queryOneByNo(String billNo) {
        // Matches on billno equality. The contract number is stored there.
        QFilter filter = new QFilter(ESignConstants.ENTITY_PROPERTY_BILLNO, QFilter.equals, billNo);
        return this.signFileServiceHelper.queryOne(QUERY_SIGNFILE_SELECT_PROPERTIES, filter);
    }

    /**
     * 根据编号判断签章文件单据是否存在
     * @param billNo
     * @return
     */
    public boolean isExists(String billNo) {
        // genContractNo calls this to reject numbers already used.
        return this.signFileServiceHelper.isExists(new QFilter(ESignConstants.ENTITY_PROPERTY_BILLNO, QFilter.equals, billNo));
    }
    /**
     * 获取签章配置额外参数
     *
     * @return
     */
    public Map<String,String> getExtMap(DynamicObject signFile) {
        // The entity name is fixed, so a row of any other entity yields an empty map.
        return getExtMap(signFile, ESignConstants.ENTITY_NAME_SIGNFILE);
    }

    /**
     * The KEY/VALUE entry of the row of the entity (a sign file or a sign flow); empty for no row
     * or a row of another entity.
     */
    static Map<String,String> getExtMap(DynamicObject dyn, String entityName) {
        // A new mutable map is returned in every case, never null, which mergeExtMap relies on for
        // putAll.
        Map<String,String> resultMap = new HashMap(16);
        // The entity name is compared case-insensitively with the row's type name.
        if (null == dyn ||
                !entityName.equalsIgnoreCase(dyn.getDataEntityType().getName())) {
            return resultMap;
        }
        DynamicObjectCollection entry = dyn.getDynamicObjectCollection(FIELD_SIGNFILE_ENTRY);
        for (DynamicObject row : entry) {
            // If the entry holds the same KEY twice, the later row's value wins.
            resultMap.put(row.getString(FIELD_SIGNFILE_ENTRY_KEY),row.getString(FIELD_SIGNFILE_ENTRY_VALUE));
        }
        return resultMap;
    }
}
