// Stand-in for the host's HR base layer: a permission dimension checked against one field value
// (its data source, entity, show type, whether it is a tree, its key type and business unit).
package kd.hr.hbp.common.model.perm;

public class DimensionBean {

    private final long dimId;
    private final Object dimValue;
    private final String datasource;
    private final String entityType;
    private final String showType;
    private final boolean canContainSub;
    private final boolean longPrimaryKey;
    private final Long buId;
    private final long hrbuId;

    public DimensionBean(long dimId, Object dimValue, String datasource, String entityType, String showType,
            boolean canContainSub, boolean longPrimaryKey, Long buId, long hrbuId) {
        this.dimId = dimId;
        this.dimValue = dimValue;
        this.datasource = datasource;
        this.entityType = entityType;
        this.showType = showType;
        this.canContainSub = canContainSub;
        this.longPrimaryKey = longPrimaryKey;
        this.buId = buId;
        this.hrbuId = hrbuId;
    }

    public long getDimId() {
        return dimId;
    }

    public Object getDimValue() {
        return dimValue;
    }

    public String getDatasource() {
        return datasource;
    }

    public String getEntityType() {
        return entityType;
    }

    public String getShowType() {
        return showType;
    }

    public boolean isCanContainSub() {
        return canContainSub;
    }

    public boolean isLongPrimaryKey() {
        return longPrimaryKey;
    }

    public Long getBuId() {
        return buId;
    }

    public long getHrbuId() {
        return hrbuId;
    }
}
