/*
 * Contract for initializing a strategy that names its business object and strategy entity and uses
 * a page cache.
 */
package kd.hr.hrcs.bussiness.strategy;

import kd.bos.form.IPageCache;

/**
 * 管理关系策略初始化服务.
 */
public interface InitStrategyService {

    void setPageCache(IPageCache pageCache);

    void initStrategy();

    Long getBusinessObjectId();

    String getEntityNumber();
}
