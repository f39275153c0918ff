// Stand-in for the host platform: the main orgs the current user may use in an org field. A user
// with the permission item on the entity of the app (PermissionServiceHelper) may use every org of
// the field's base entity that passes the filter; others none.
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Queries;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public final class PermissionFilterUtil {

    private PermissionFilterUtil() {
    }

    /** One page (start, limit) of the orgs, with the select fields, in the order asked. */
    public static DynamicObjectCollection getMainOrgIds(GetMainOrgIdsParameter param) {
        String base = param.getOrgField().getBaseEntityId();
        boolean permitted = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), param.getAppId(),
                param.getEntityNumber(), param.getPermItemId());
        QFilter[] filters = permitted ? new QFilter[] {param.getFilter()} : new QFilter[] {new QFilter("id", "=", -1L)};
        DynamicObjectCollection all = Queries.query(base, param.getSelectFields(), filters, param.getOrderBy(), -1);
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        for (int i = param.getStart(); i < all.size() && i < param.getStart() + param.getLimit(); i++) {
            page.add(all.get(i));
        }
        return page;
    }

    /** The user's own org when it is one of the orgs, else the first of them, else 0. */
    public static Long getDefaultMainOrgId(List<Long> orgIds) {
        long own = RequestContext.get().getOrgId();
        return orgIds.contains(own) ? Long.valueOf(own) : orgIds.isEmpty() ? Long.valueOf(0L) : orgIds.get(0);
    }
}
