package kd.hr.hrcs.common.constants;

/**
 * 管理关系策略常量: ids of the preset business objects, business types, org forms, org-team
 * classes and admin-org types the strategies are built on.
 */
public interface ManageStrategyConstants {

    /** 行政组织架构方案 (the admin-org struct project the company SQL reads as 1010). */
    Long ADMINORG_STRUCT_PROJECT = 1010L;

    /** 业务对象: 人员 (hrcs_bussinessobject). */
    Long LONG_BUSSINESSOBJECTID_ID_EMP = 1010L;

    /** 业务对象: 组织. */
    Long LONG_BUSSINESSOBJECTID_ID_ORG = 1020L;

    /** 人员全字段业务类型 (hrcs_bussinesstype). */
    Long LONG_ALLFIELD_BUSSTYPE_ID_EMP = 1000L;

    /** 组织全字段业务类型, first of the org strategy business types. */
    Long LONG_ALLFIELD_BUSSTYPE_ID_ORG = 1050L;

    /** 组织形态: 行政组织. */
    Long LONG_ORGTYPE_ADMINORG = 1010L;

    /** 组织形态: 项目团队. */
    Long LONG_ORGTYPE_PROJECT = 1020L;

    /** 组织团队分类: 行政组织 (haos_otclassify). */
    Long LONG_ORGTEAM_ADMINORG = 1010L;

    /** 行政组织类型: 集团, 公司, 部门, 区域 (haos_adminorgtype). */
    Long ID_ORGTYPE_GROUP = 1010L;

    /**
     * Ids are per entity and 1010 appears in several of them, so compare a value only with
     * constants of its own entity.
     */
    Long ID_ORGTYPE_COMPANY = 1020L;

    Long ID_ORGTYPE_DEPARTMENT = 1040L;

    /**
     * Region is 1030, below department's 1040; the ids do not follow the listed order.
     */
    Long ID_ORGTYPE_REGION = 1030L;

    /** 团队类型: 行政组织 (hbss_teamtype). */
    Long VALUE_ADMINORG_NUMBER = 1010L;
}
