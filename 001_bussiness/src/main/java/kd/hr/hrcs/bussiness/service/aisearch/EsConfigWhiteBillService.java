/*
 * Lists the dataset ids (queryentity) of every row in the ES sync whitelist, with no filter.
 */
package kd.hr.hrcs.bussiness.service.aisearch;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * ES同步白名单：可配置ES同步方案的数据集
 */
public class EsConfigWhiteBillService {

    private EsConfigWhiteBillService() {
    }

    /**
     * 白名单中的数据集（queryentity 为数据集id）
     */
    public static DynamicObjectCollection loadAllQueryentity() {
        // The empty filter array selects all rows, and a new helper is built on each call.
        return new HRBaseServiceHelper("hrcs_eswhitebill").queryOriginalCollection("queryentity", new QFilter[0]);
    }
}
