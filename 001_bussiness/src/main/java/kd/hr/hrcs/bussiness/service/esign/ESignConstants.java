/*
 * Holds the shared string keys of the electronic-signature module: the entity names of sign files
 * and sign flows, the bill-number field, status codes for flows and for single signatures, a
 * seal-type id and message-type keys. As interface fields, all of them are implicitly public
 * static final, including the two entity names declared without those modifiers.
 */
package kd.hr.hrcs.bussiness.service.esign;

/**
 * 电子签章公共常量
 */
public interface ESignConstants {

    /**
     * 签章文件对象
     */
    public  String ENTITY_NAME_SIGNFILE = "hrcs_signfile";
    /**
     * 签章流程对象
     */
    public  String ENTITY_NAME_SIGNFLOW = "hrcs_signflow";

    /**
     * 字段：billno 单据编号
     */
    public static final String ENTITY_PROPERTY_BILLNO = "billno";
    /**
     * 字段：签章流程的状态
     */
    public static final String SIGNFLOWSTATUS_WAIT_SIGN = "wait_sign";
    /**
     * The flow status codes use the same strings as the matching SIGN_STATUS_ constants below, so
     * a value read under either name compares equal with both sets.
     */
    public static final String SIGNFLOWSTATUS_SIGNED = "signed";
    public static final String SIGNFLOWSTATUS_SIGN_REJECTED = "sign_rejected";
    public static final String SIGNFLOWSTATUS_SIGNING = "signing";

    public static final Long SEAL_TYPE_ID_LEGAL = 1735350426150355968L; // 单位印章的id




    /**
     * 签章的状态
     */
    public static final String SIGN_STATUS_WAIT_SIGN = "wait_sign";       // 待签署
    public static final String SIGN_STATUS_SIGNED = "signed";             // 已签署
    public static final String SIGN_STATUS_SIGN_REJECTED = "sign_rejected";// 已拒签
    public static final String SIGN_STATUS_SIGNING = "signing";             // 签署中
    public static final String SIGN_STATUS_SIGN_FAILED = "sign_failed";     // 签署失败
    public static final String SIGN_STATUS_SIGN_CANCELED = "sign_canceled"; // 签署撤销
    /**
     * The stored code is revoked, without the sign_ prefix that the failed and canceled codes
     * carry.
     */
    public static final String SIGN_STATUS_SIGN_REVOKED = "revoked"; // 已作废

    /**
     * 消息类型
     */
    public static final String PERSON_SIGN_NOTIFY = "signNotify";
    public static final String COMPANY_SIGN_NOTIFY = "companySignNotify";
    public static final String COMPANY_SIGN_FAIL_NOTIFY = "companySignFailNotify";
    public static final String SIGN_FAIL_NOTIFY = "signFailNotify";


}
