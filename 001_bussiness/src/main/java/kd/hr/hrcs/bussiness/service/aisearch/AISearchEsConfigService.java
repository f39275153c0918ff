/*
 * Reads a dataset's ES sync scheme and looks up, in its queryrelationenrtry entry, how a joined
 * entity is stored, judged by its modeltype code. Both lookups go through relation, which returns
 * null for a null config (a dataset without a scheme) and matches rows on childentityalias.
 */
package kd.hr.hrcs.bussiness.service.aisearch;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * AI搜索ES配置：数据集的ES同步方案中，各关联实体的存储方式（queryrelationenrtry 分录，
 * modeltype 1 对象、2 数组、3 数组字段展示）
 */
public class AISearchEsConfigService {

    /**
     * Only codes "1" (object) and "3" (array field) are tested here; code "2" needs no constant.
     */
    private static final String MODEL_OBJECT = "1";
    private static final String MODEL_ARRAY_FIELD = "3";

    private AISearchEsConfigService() {
    }

    /**
     * 数据集的ES同步方案，无则为 null
     */
    public static DynamicObject queryAISearchEsConfig(String queryEntityKey) {
        return EsSyncSchemeConfigService.loadByQueryentityId(queryEntityKey);
    }

    /**
     * 关联实体配置为数组字段展示时的展示字段，否则为 null
     */
    public static String getArrayDisPlayProp(DynamicObject config, String joinEntity) {
        DynamicObject row = relation(config, joinEntity);
        // Only a matching row with modeltype "3" yields its arrayfiled value. A row with "1" or
        // "2", or no matching row, gives null.
        return row != null && MODEL_ARRAY_FIELD.equals(row.getString("modeltype")) ? row.getString("arrayfiled") : null;
    }

    /**
     * 关联实体是否配置为对象
     */
    public static boolean isObject(DynamicObject config, String joinEntity) {
        DynamicObject row = relation(config, joinEntity);
        return row != null && MODEL_OBJECT.equals(row.getString("modeltype"));
    }

    /**
     * Returns the first entry row whose childentityalias equals joinEntity, so later duplicates
     * are ignored. joinEntity must be non-null because equals is called on it.
     */
    private static DynamicObject relation(DynamicObject config, String joinEntity) {
        if (config == null) {
            return null;
        }
        return config.getDynamicObjectCollection("queryrelationenrtry").stream()
                .filter(row -> joinEntity.equals(row.getString("childentityalias"))).findFirst().orElse(null);
    }
}
