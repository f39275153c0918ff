/*
 * Reorders list rows before paging: rows sort by org level, then org team id, then the index of
 * the row's business field, and the requested page is cut from that order. The level map comes
 * from StrategyHandleServiceHelper for the set of team ids on the list. If sorting throws, the
 * error is logged and the rows are paged unsorted.
 */
package kd.hr.hrcs.formplugin.web.managestrategy.projectteam;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.hr.hrcs.bussiness.service.StrategyHandleServiceHelper;

class MyListDataProvider extends ListDataProvider {

    private static final Log LOGGER = LogFactory.getLog(MyListDataProvider.class);

    @Override
    public DynamicObjectCollection getData(int startRowIndex, int pageSize) {
        // Reads every row from row 0, so the sort covers all pages and each page is cut from
        // the same ordering.
        DynamicObjectCollection list = super.getData(0, Integer.MAX_VALUE);
        if (list.isEmpty()) {
            return list;
        }
        Set<Long> orgteamSet = list.stream().map(dy -> dy.getLong("orgteam.id")).collect(Collectors.toSet());
        HashMap<Long, Integer> orgLevelMap = StrategyHandleServiceHelper.getOrgLevelMap(orgteamSet);
        try {
            // A team missing from the level map counts as level 10. For example, with team A at
            // level 2 and team B not in the map, all of A's rows come before B's.
            list.sort(Comparator
                    .comparingInt((DynamicObject o) -> orgLevelMap.getOrDefault(o.getLong("orgteam.id"), 10))
                    .thenComparingLong(o -> o.getLong("orgteam.id"))
                    .thenComparingLong(o -> o.getDynamicObject("entryentity.bussinessfield").getInt("index"))
            );
        } catch (Exception exception) {
            LOGGER.error("MyListDataProvider() sort error:{}", exception.getMessage());
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (int i = 0; i < list.size(); i++) {
            // Keeps indices from startRowIndex to startRowIndex+pageSize-1. For example, start 20
            // with size 10 keeps rows 20 to 29, and a start past the end gives an empty page.
            if (i >= startRowIndex && i < startRowIndex + pageSize) {
                result.add(list.get(i));
            }
        }
        return result;
    }
}
