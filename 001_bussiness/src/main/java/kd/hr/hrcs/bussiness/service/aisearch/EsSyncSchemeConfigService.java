/*
 * Reads ES sync schemes from hrcs_essyncschemecfig by id or by dataset id, or lists the dataset
 * column of every scheme. AISearchEsConfigService gets a dataset's scheme through
 * loadByQueryentityId.
 */
package kd.hr.hrcs.bussiness.service.aisearch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * ES同步方案
 */
public class EsSyncSchemeConfigService {

    private static final HRBaseServiceHelper SCHEME_HELPER = new HRBaseServiceHelper("hrcs_essyncschemecfig");

    private EsSyncSchemeConfigService() {
    }

    /**
     * 所有同步方案的数据集（queryentity 为数据集id）
     */
    public static DynamicObjectCollection queryAllQueryentity() {
        // The empty filter array means every scheme's queryentity is returned.
        return SCHEME_HELPER.queryOriginalCollection("queryentity", new QFilter[0]);
    }

    public static DynamicObject load(Long id) {
        return SCHEME_HELPER.loadDynamicObject(id);
    }

    /**
     * 数据集的同步方案，无则为 null
     */
    public static DynamicObject loadByQueryentityId(String queryEntityId) {
        // The dataset id is matched as a string against the queryentity field.
        return SCHEME_HELPER.loadDynamicObject(new QFilter("queryentity", "=", queryEntityId));
    }
}
