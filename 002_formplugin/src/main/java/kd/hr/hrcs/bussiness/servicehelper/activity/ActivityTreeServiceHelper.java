/*
 * Reuses the permission duty tree for the activity list unchanged; the constructor only passes the
 * tree view to the parent.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity;

import kd.bos.form.control.TreeView;
import kd.hr.hrcs.formplugin.web.utils.HRPermChargeTreeServiceHelper;

/**
 * 活动列表左树：根 "1010"、HR 云 "1_split_云id"，展开云时加其应用 "2_split_应用id"，
 * 即权限职责树的云与应用树（HRPermChargeTreeServiceHelper）。
 */
public class ActivityTreeServiceHelper extends HRPermChargeTreeServiceHelper {

    public ActivityTreeServiceHelper(TreeView treeView) {
        super(treeView);
    }
}
