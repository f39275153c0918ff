// Stand-in for the host platform: what the main orgs a user may use in a field are asked with.
package kd.bos.entity.filter;

import kd.bos.entity.property.IBasedataField;
import kd.bos.orm.query.QFilter;

/**
 * Holder of a main-org lookup's nine arguments, all final and set by the constructor;
 * PermissionFilterUtil.getMainOrgIds uses start and limit to cut one page from its result.
 */
public class GetMainOrgIdsParameter {

    private final IBasedataField orgField;
    private final String entityNumber;
    private final String appId;
    private final QFilter filter;
    private final String selectFields;
    private final String orderBy;
    private final int start;
    private final int limit;
    private final String permItemId;

    public GetMainOrgIdsParameter(IBasedataField orgField, String entityNumber, String appId, QFilter filter,
            String selectFields, String orderBy, int start, int limit, String permItemId) {
        this.orgField = orgField;
        this.entityNumber = entityNumber;
        this.appId = appId;
        this.filter = filter;
        this.selectFields = selectFields;
        this.orderBy = orderBy;
        this.start = start;
        this.limit = limit;
        this.permItemId = permItemId;
    }

    public IBasedataField getOrgField() { return orgField; }
    public String getEntityNumber() { return entityNumber; }
    public String getAppId() { return appId; }
    public QFilter getFilter() { return filter; }
    public String getSelectFields() { return selectFields; }
    public String getOrderBy() { return orderBy; }
    public int getStart() { return start; }
    public int getLimit() { return limit; }
    public String getPermItemId() { return permItemId; }
}
