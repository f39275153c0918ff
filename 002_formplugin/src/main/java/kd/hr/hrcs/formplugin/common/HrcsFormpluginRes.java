/*
 * Lists the resource keys that this module's form plugins pass to ResManager.loadKDString, one
 * constant per key. Each constant holds its key as a string equal to its own name. Callers such as
 * ComPrompts call resId() on a constant and pass the result, with the component ID and the default
 * Chinese text, to the loader. The enum supplies only keys, never the text itself. Constants are
 * grouped by the class that uses them, with a numeric suffix per message.
 */
package kd.hr.hrcs.formplugin.common;

/**
 * Constant order carries no meaning, since nothing here reads ordinal(). The lookup key is the
 * string argument, not the constant name, so renaming a constant without touching its string
 * leaves the key passed to the loader unchanged.
 */
public enum HrcsFormpluginRes {

    /**
     * Keys for the ESign* plugins. Suffixes are per-class message numbers, so a new message in one
     * of these classes takes the next unused suffix under its own class prefix.
     */
    ESignSPMgrBDEdit_1("ESignSPMgrBDEdit_1"),
    ESignSPMgrBDEdit_2("ESignSPMgrBDEdit_2"),
    ESignAppCfgEdit_1("ESignAppCfgEdit_1"),
    ESignAppCfgEdit_2("ESignAppCfgEdit_2"),
    ESignCOSealListPlugin_1("ESignCOSealListPlugin_1"),
    ESignCOSealListPlugin_2("ESignCOSealListPlugin_2"),
    ESignCOSealListPlugin_3("ESignCOSealListPlugin_3"),
    ESignCOSealListPlugin_4("ESignCOSealListPlugin_4"),
    ESignCOSealListPlugin_5("ESignCOSealListPlugin_5"),
    ESignCOSealListPlugin_6("ESignCOSealListPlugin_6"),
    ESignCOSealListPlugin_7("ESignCOSealListPlugin_7"),
    ESignCOSealListPlugin_8("ESignCOSealListPlugin_8"),
    ESignCOSealListPlugin_9("ESignCOSealListPlugin_9"),
    ESignCOSealListPlugin_10("ESignCOSealListPlugin_10"),
    ESignCOSealMgrPlugin_1("ESignCOSealMgrPlugin_1"),
    ESignCOSealMgrPlugin_2("ESignCOSealMgrPlugin_2"),
    ESignCOSealMgrPlugin_3("ESignCOSealMgrPlugin_3"),
    ESignSeaAuthEdit_1("ESignSeaAuthEdit_1"),
    /**
     * These eleven keys back ComPrompts, and the trailing comments record the default text each
     * one is loaded with. The %1$s to %3$s placeholders behind _3 to _5 must stay in step with the
     * three counts that ComPrompts formats into them.
     */
    ComPrompts_1("ComPrompts_1"),// 请选择要执行的数据。
    ComPrompts_2("ComPrompts_2"),// 数据已为启用状态。
    ComPrompts_3("ComPrompts_3"),// 共操作%1$s条数据，启用成功%2$s条，失败%3$s条。
    ComPrompts_4("ComPrompts_4"),// 共操作%1$s条数据，禁用成功%2$s条，失败%3$s条。
    ComPrompts_5("ComPrompts_5"),// 共操作%1$s条数据，删除成功%2$s条，失败%3$s条。
    ComPrompts_6("ComPrompts_6"),// 删除成功。
    ComPrompts_7("ComPrompts_7"),// 启用成功。
    ComPrompts_8("ComPrompts_8"),// 禁用成功。
    ComPrompts_9("ComPrompts_9"),// 删除
    ComPrompts_10("ComPrompts_10"),// 启用
    ComPrompts_11("ComPrompts_11"),// 禁用
    ESignSPMgrEdit_1("ESignSPMgrEdit_1"),
    ESignSPMgrEdit_2("ESignSPMgrEdit_2"),
    ESignSPMgrEdit_3("ESignSPMgrEdit_3"),
    ESignSPMgrEdit_4("ESignSPMgrEdit_4"),
    ESignSPMgrEdit_5("ESignSPMgrEdit_5"),
    ESignSPMgrEdit_6("ESignSPMgrEdit_6"),
    ESignSPMgrEdit_7("ESignSPMgrEdit_7"),
    ESignSPMgrListPlugin_1("ESignSPMgrListPlugin_1"),
    ESignSPMgrListPlugin_2("ESignSPMgrListPlugin_2"),
    ESignSPMgrListPlugin_3("ESignSPMgrListPlugin_3"),
    ESignSPMgrListPlugin_4("ESignSPMgrListPlugin_4"),
    ESignSPMgrListPlugin_5("ESignSPMgrListPlugin_5"),
    ESignSPMgrListPlugin_6("ESignSPMgrListPlugin_6"),
    ESignSPMgrListPlugin_7("ESignSPMgrListPlugin_7"),
    /**
     * The Dyna* and RuleParamConf groups start their suffixes at 0, unlike the groups above, which
     * start at 1. Look keys up by constant rather than computing a suffix from a message count.
     */
    DynaDatasourceEdit_0("DynaDatasourceEdit_0"),
    DynaDatasourceEdit_1("DynaDatasourceEdit_1"),
    DynaDatasourceEdit_2("DynaDatasourceEdit_2"),
    DynaDatasourceEdit_3("DynaDatasourceEdit_3"),
    DynaDatasourceEdit_4("DynaDatasourceEdit_4"),
    DynaDatasourceEdit_5("DynaDatasourceEdit_5"),
    DynaDatasourceEdit_6("DynaDatasourceEdit_6"),
    DynaDatasourceEdit_7("DynaDatasourceEdit_7"),
    DynaDatasourceEdit_8("DynaDatasourceEdit_8"),
    DynaDatasourceEdit_9("DynaDatasourceEdit_9"),
    DynaDatasourceEdit_10("DynaDatasourceEdit_10"),
    DynaDatasourceEdit_11("DynaDatasourceEdit_11"),
    DynaDatasourceEdit_12("DynaDatasourceEdit_12"),
    DynaDatasourceEdit_13("DynaDatasourceEdit_13"),
    DynaDatasourceEdit_14("DynaDatasourceEdit_14"),
    DynaPropRuleRelEdit_0("DynaPropRuleRelEdit_0"),

    DynaPropRuleRelEdit_1("DynaPropRuleRelEdit_1"),

    DynaPropRuleRelEdit_2("DynaPropRuleRelEdit_2"),

    DynaPropRuleRelEdit_3("DynaPropRuleRelEdit_3"),

    DynaPropRuleRelEdit_4("DynaPropRuleRelEdit_4"),

    DynaPropRuleRelEdit_5("DynaPropRuleRelEdit_5"),

    DynaPropRuleRelEdit_6("DynaPropRuleRelEdit_6"),

    DynaPropRuleRelCustEdit_0("DynaPropRuleRelCustEdit_0"),

    DynaPropRuleRelCustEdit_1("DynaPropRuleRelCustEdit_1"),

    DynaPropRuleRelCustEdit_2("DynaPropRuleRelCustEdit_2"),

    DynaPropRuleRelCustEdit_3("DynaPropRuleRelCustEdit_3"),

    DynaPropRuleRelCustEdit_4("DynaPropRuleRelCustEdit_4"),

    DynaPropRuleRelCustEdit_5("DynaPropRuleRelCustEdit_5"),

    DynaPropRuleRelCustEdit_6("DynaPropRuleRelCustEdit_6"),

    DynaPropRuleRelCustEdit_7("DynaPropRuleRelCustEdit_7"),

    DynaPropRuleRelCustEdit_8("DynaPropRuleRelCustEdit_8"),

    DynaPropRuleRelCustEdit_9("DynaPropRuleRelCustEdit_9"),

    DynaDatasourceListPlugin_0("DynaDatasourceListPlugin_0"),
    DynaDatasourceListPlugin_1("DynaDatasourceListPlugin_1"),
    DynaDatasourceListPlugin_2("DynaDatasourceListPlugin_2"),
    DynaDatasourceListPlugin_3("DynaDatasourceListPlugin_3"),
    DynaDatasourceListPlugin_4("DynaDatasourceListPlugin_4"),
    DynaDatasourceListPlugin_5("DynaDatasourceListPlugin_5"),
    DynaDatasourceListPlugin_7("DynaDatasourceListPlugin_7"),
    DynaDatasourceListPlugin_9("DynaDatasourceListPlugin_9"),
    DynaDatasourceListPlugin_10("DynaDatasourceListPlugin_10"),
    DynaSceneEdit_0("DynaSceneEdit_0"),
    DynaSceneEdit_1("DynaSceneEdit_1"),
    DynaSceneEdit_2("DynaSceneEdit_2"),
    DynaSceneListPlugin_0("DynaSceneListPlugin_0"),
    RuleParamConfEdit_0("RuleParamConfEdit_0"),
    RuleParamConfEdit_1("RuleParamConfEdit_1"),
    RuleParamConfEdit_2("RuleParamConfEdit_2"),
    RuleParamConfEdit_3("RuleParamConfEdit_3"),
    RuleParamConfEdit_4("RuleParamConfEdit_4"),
    DynaCondListPlugin_0("DynaCondListPlugin_0");

    /**
     * Callers pass this ID alongside resId(). ComPrompts keeps its own private copy of the same
     * string, so changing one does not change the other.
     */
    public final static String COMPONENT_ID = "hrmp-hrcs-formplugin";

    /**
     * Set once by the constructor and only read through resId().
     */
    private String resId;

    HrcsFormpluginRes(String resId) {
        this.resId = resId;
    }

    /**
     * Returns the key string given at declaration. For example, ComPrompts_3.resId() yields
     * "ComPrompts_3", which ComPrompts.EnableTitle passes as the lookup key before formatting in
     * its counts.
     */
    public String resId() {
        return resId;
    }

}
