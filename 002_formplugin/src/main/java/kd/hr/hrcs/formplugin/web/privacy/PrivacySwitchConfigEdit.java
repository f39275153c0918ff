/*
 * Edits the privacy switch parameters. The minimum retention period field can only be edited while
 * the privacy data switch is on. When a new minimum is entered, the form warns if any saved
 * retention configuration row has a period below it.
 */
package kd.hr.hrcs.formplugin.web.privacy;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 隐私开关参数配置界面插件类
 *
 */
@ExcludeFromJacocoGeneratedReport
public class PrivacySwitchConfigEdit extends HRDataBaseEdit {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Boolean isPrivacyOpen = (Boolean) this.getModel().getValue("privacydataswitch");
        // A missing switch value is treated as off, so the field starts disabled.
        if (isPrivacyOpen == null || !isPrivacyOpen) {
            this.getView().setEnable(Boolean.FALSE, "minretentionperiod");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        if ("privacydataswitch".equals(fieldKey)) {
            // The field is enabled and disabled as the switch is toggled, keeping it in step with
            // the initial state set in afterBindData.
            Boolean isPrivacyOpen = (Boolean) e.getChangeSet()[0].getNewValue();
            if (isPrivacyOpen != null && isPrivacyOpen) {
                this.getView().setEnable(Boolean.TRUE, "minretentionperiod");
            } else {
                this.getView().setEnable(Boolean.FALSE, "minretentionperiod");
            }
        } else if ("minretentionperiod".equals(fieldKey)) {
            Integer minRetentionPeriod = (Integer) e.getChangeSet()[0].getNewValue();
            if (this.checkIfMinRetentionPeriodLargeThanDbData(minRetentionPeriod)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString(MessageFormat.format("系统中已存在留存期小于[{0}]的留存期配置，保存后请到HR通用服务-隐私留存-留存期配置中进行修改。", minRetentionPeriod),
                                "PrivacySwitchConfigEdit_0", "hrmp-hrcs-formplugin"));
            }
        }
    }

    /**
     * Reads every retention period stored in t_hrcs_retconfigentry through the "hmp" route and
     * takes the smallest. It returns true when the new minimum is larger. Example: stored periods
     * 6 and 12 with a new minimum of 10 give 10 > 6, so the warning is shown. An empty table gives
     * null, so the result is false.
     */
    private boolean checkIfMinRetentionPeriodLargeThanDbData(Integer minRetentionPeriod) {
        String selectSql = "select fretentionperiod as \"retentionperiod\"  from  t_hrcs_retconfigentry where 1 = 1";
        Integer minDbPeriod = HRDBUtil.query(new DBRoute("hmp"), selectSql, null, rs -> {
            List<Integer> periods = new ArrayList<>(16);
            while (rs.next()) {
                periods.add(rs.getInt("retentionperiod"));
            }
            return periods.stream().min(Comparator.comparing(Integer::intValue)).orElse(null);
        });
        return minDbPeriod != null && minRetentionPeriod > minDbPeriod;
    }
}
