package kd.hr.hrcs.bussiness.service.multientity;

/**
 * 数据集ES发布服务
 */
public interface IEsQueryEntityReleaseService {

    /**
     * 数据集是否正在全量同步ES数据
     */
    boolean isFullSync(String queryEntity, String mainEntity);
}
