/*
 * Decides whether a data set is being fully synced to ES by finding its sync scheme by query
 * entity and asking the sync record service whether that scheme has an importing record.
 */
package kd.hr.hrcs.bussiness.service.multientity.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hrcs.bussiness.service.aisearch.EsSyncRecordService;
import kd.hr.hrcs.bussiness.service.aisearch.EsSyncSchemeConfigService;
import kd.hr.hrcs.bussiness.service.multientity.IEsQueryEntityReleaseService;

/**
 * 数据集ES发布服务：数据集的同步方案有同步中的记录即为全量同步中
 */
public class EsQueryEntityReleaseService implements IEsQueryEntityReleaseService {

    /**
     * One shared instance with no state.
     */
    private static final IEsQueryEntityReleaseService INSTANCE = new EsQueryEntityReleaseService();

    public static IEsQueryEntityReleaseService getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean isFullSync(String queryEntity, String mainEntity) {
        DynamicObject scheme = EsSyncSchemeConfigService.loadByQueryentityId(queryEntity);
        // A data set without a sync scheme is reported as not syncing.
        return scheme != null && EsSyncRecordService.existImporting(scheme.getLong("id"));
    }
}
