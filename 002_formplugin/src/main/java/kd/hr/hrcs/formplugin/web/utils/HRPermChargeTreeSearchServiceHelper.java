package kd.hr.hrcs.formplugin.web.utils;

import kd.hr.hrcs.formplugin.web.prompt.utils.HRPromptTreeSearchServiceHelper;

/**
 * The permission charge tree searched by entity name: the prompt tree's search (clouds, apps and
 * the matching entities under their apps), reBuildTreeBySearchKey(TreeView, String).
 */
public class HRPermChargeTreeSearchServiceHelper extends HRPromptTreeSearchServiceHelper {
}
