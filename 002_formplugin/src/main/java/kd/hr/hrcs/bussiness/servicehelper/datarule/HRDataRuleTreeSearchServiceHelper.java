package kd.hr.hrcs.bussiness.servicehelper.datarule;

import kd.hr.hrcs.formplugin.web.prompt.utils.HRPromptTreeSearchServiceHelper;

/**
 * 数据规则的业务对象树按实体名搜索：即提示树的搜索（云、应用与名称匹配的实体），
 * reBuildTreeBySearchKey(TreeView, String)。
 */
public class HRDataRuleTreeSearchServiceHelper extends HRPromptTreeSearchServiceHelper {
}
