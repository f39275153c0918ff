package kd.hr.hrcs.formplugin.common;

import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;

/**
 * 公共提示设置
 */
public class ComPrompts {
    /**
     * 当前组件ID
     */
    private static String COMPONENT_ID = "hrmp-hrcs-formplugin";

    /**
     * 未选择本地消息
     */
    public static String noSelected() {
        // The shown text is only the default; the displayed text is looked up by the resource id
        // and COMPONENT_ID, so changing either one loses the existing translations.
        return ResManager.loadKDString("请选择要执行的数据。", HrcsFormpluginRes.ComPrompts_1.resId(), COMPONENT_ID);
    }

    /**
     * 已启用消息返回
     *
     * @return 字符串-消息内容
     */
    public static String isEnabled() {
        return ResManager.loadKDString("数据已为启用状态。", HrcsFormpluginRes.ComPrompts_2.resId(), COMPONENT_ID);
    }

    /**
     * 批量启用结果提示消息
     *
     * @param totalNum 合计数目
     * @param sucNum 成功数目
     * @param failNum 失败数目
     * @return 字符串-消息内容
     */
    public static String EnableTitle(int totalNum, int sucNum, int failNum) {
        // Locale.ROOT keeps the numbers locale-neutral. The placeholders are positional, so a
        // translation may reorder them but must keep all three. For example, EnableTitle(5, 3, 2)
        // gives "共操作5条数据，启用成功3条，失败2条。".
        return String.format(Locale.ROOT,
                ResManager.loadKDString("共操作%1$s条数据，启用成功%2$s条，失败%3$s条。", HrcsFormpluginRes.ComPrompts_3.resId(), COMPONENT_ID), totalNum, sucNum, failNum);
    }

    /**
     * 批量禁用结果提示消息
     *
     * @param totalNum 合计数目
     * @param sucNum 成功数目
     * @param failNum 失败数目
     * @return 字符串-消息内容
     */
    public static String DisableTitle(int totalNum, int sucNum, int failNum) {
        return String.format(Locale.ROOT,
                ResManager.loadKDString("共操作%1$s条数据，禁用成功%2$s条，失败%3$s条。", HrcsFormpluginRes.ComPrompts_4.resId(), COMPONENT_ID), totalNum, sucNum, failNum);
    }

    /**
     * 批量删除结果提示消息
     *
     * @param totalNum 合计数目
     * @param sucNum 成功数目
     * @param failNum 失败数目
     * @return 字符串-消息内容
     */
    public static String DeleteTitle(int totalNum, int sucNum, int failNum) {
        return String.format(Locale.ROOT,
                ResManager.loadKDString("共操作%1$s条数据，删除成功%2$s条，失败%3$s条。", HrcsFormpluginRes.ComPrompts_5.resId(), COMPONENT_ID), totalNum, sucNum, failNum);
    }

    /**
     * 删除提示消息
     *
     * @return 字符串-消息内容
     */
    public static String DeleteTitle() {
        // This no-argument overload is the single-record message. The three-argument DeleteTitle
        // is the batch summary with counts.
        return ResManager.loadKDString("删除成功。", HrcsFormpluginRes.ComPrompts_6.resId(), COMPONENT_ID);
    }

    /**
     * 启用提示消息
     *
     * @return 字符串-消息内容
     */
    public static String EnableTitle() {
        return ResManager.loadKDString("启用成功。", HrcsFormpluginRes.ComPrompts_7.resId(), COMPONENT_ID);
    }

    /**
     * 禁用提示消息
     *
     * @return 字符串-消息内容
     */
    public static String DisableTitle() {
        return ResManager.loadKDString("禁用成功。", HrcsFormpluginRes.ComPrompts_8.resId(), COMPONENT_ID);
    }

    /**
     * 多语言删除
     *
     * @return 字符串-消息内容
     */
    public static String DeleteOpNameRes() {
        // Returns the bare operation name, not a sentence.
        return ResManager.loadKDString("删除", HrcsFormpluginRes.ComPrompts_9.resId(), COMPONENT_ID);
    }

    /**
     * 多语言启用
     *
     * @return 字符串-消息内容
     */
    public static String EnableOpNameRes() {
        return ResManager.loadKDString("启用", HrcsFormpluginRes.ComPrompts_10.resId(), COMPONENT_ID);
    }

    /**
     * 多语言禁用
     *
     * @return 字符串-消息内容
     */
    public static String DisableOpNameRes() {
        return ResManager.loadKDString("禁用", HrcsFormpluginRes.ComPrompts_11.resId(), COMPONENT_ID);
    }
}
