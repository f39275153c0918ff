/*
 * Answers whether an ES sync scheme has any record in a given syncstatus. The two public checks
 * differ only in the status code they pass to one shared existence query.
 */
package kd.hr.hrcs.bussiness.service.aisearch;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * ES同步记录（syncstatus 0 未开始、1 同步中、2 已完成、3 失败）
 */
public class EsSyncRecordService {

    private static final HRBaseServiceHelper RECORD_HELPER = new HRBaseServiceHelper("hrcs_essyncrecord");

    private EsSyncRecordService() {
    }

    /**
     * 方案是否有未开始的同步记录
     */
    public static boolean existNoneRecord(Long schemeId) {
        return exists(schemeId, "0");
    }

    /**
     * 方案是否有同步中的同步记录
     */
    public static boolean existImporting(Long schemeId) {
        return exists(schemeId, "1");
    }

    /**
     * A record counts only when both filters match: it belongs to the scheme and has exactly this
     * status string.
     */
    private static boolean exists(Long schemeId, String syncStatus) {
        return RECORD_HELPER.isExists(new QFilter[]{new QFilter("esscheme", "=", schemeId), new QFilter("syncstatus", "=", syncStatus)});
    }
}
