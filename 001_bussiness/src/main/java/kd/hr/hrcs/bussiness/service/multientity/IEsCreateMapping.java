/*
 * Contract for building the ES index and its mapping for a data set's query entity in a given
 * storage, reporting failure with KDBizException.
 */
package kd.hr.hrcs.bussiness.service.multientity;

import kd.bos.exception.KDBizException;
import kd.bos.metadata.entity.QueryEntity;
import kd.hr.hbp.business.service.query.es.storage.EsStorage;

/**
 * 创建ES Mapping：按数据集在ES存储中建立索引及其Mapping
 */
public interface IEsCreateMapping {

    void createMapping(EsStorage esStorage, QueryEntity queryEntity, String indexName) throws KDBizException;
}
