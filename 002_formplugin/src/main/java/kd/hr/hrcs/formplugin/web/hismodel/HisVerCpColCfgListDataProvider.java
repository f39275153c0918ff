/*
 * Fills the "cpcol" text of each list row with the names of the columns saved for that row's
 * entity. For the whole page, the saved entry colflags are loaded with one query keyed by the
 * rows' primary keys. Each row's localized names are then looked up in the entity's current column
 * map and joined with "; ". Rows whose entity number cannot be read are logged and dropped from
 * the page.
 */
package kd.hr.hrcs.formplugin.web.hismodel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.service.hismodel.model.constant.HisSystemConstants;
import kd.hr.hrcs.bussiness.servicehelper.hismodel.HisVerCpColCfgServiceHelper;

/**
 * @Description 实体历史版本控制列配置 - 列表数据包
 */
public class HisVerCpColCfgListDataProvider extends ListDataProvider implements HisSystemConstants {

    private static final Log LOGGER = LogFactory.getLog(HisVerCpColCfgListDataProvider.class);

    @Override
    public DynamicObjectCollection getData(int startRow, int pageSize) {
        DynamicObjectCollection rows = super.getData(startRow, pageSize);
        // An empty page returns early, so no query with an empty "in" list is run.
        if (rows.isEmpty()) {
            return rows;
        }

        List<Object> pkIds = new ArrayList<>();
        for (DynamicObject row : rows) {
            pkIds.add(row.getPkValue());
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_vercpcolcfg");
        QFilter[] pkIdsFilter = new QFilter[]{new QFilter("id", "in", pkIds)};
        // One query covers every row on the page; buildVerCpColContent picks each row's record out
        // of this array.
        DynamicObject[] verCps = helper.query("entryentity.id,entryentity.colflag", pkIdsFilter);

        Iterator<DynamicObject> iterator = rows.iterator();
        while (iterator.hasNext()) {
            DynamicObject row = iterator.next();
            String entityNumber = row.getString("entitytype.number");
            if (null == entityNumber) {
                LOGGER.info("entitytype-is-not-exists,entitytype={}", row.get("entitytype_id"));
                // Removing through the iterator lets the page shrink safely, so it may return
                // fewer than pageSize rows.
                iterator.remove();
                continue;
            }
            row.set("cpcol", this.buildVerCpColContent(row, verCps));
        }
        return rows;
    }

    /**
     * Matches the row to its queried record by primary key. With no match or no entries, the text
     * is "". Saved colflags absent from the entity's current columns are skipped. Example: entries
     * a and b named "Name" and "Code" give "Name; Code".
     */
    private String buildVerCpColContent(DynamicObject row, DynamicObject[] verCps) {
        String entityNumber = row.getString("entitytype.number");
        DynamicObjectCollection verCpEntry = new DynamicObjectCollection();
        for (int i = 0; i < verCps.length; i++) {
            if (ObjectUtils.nullSafeEquals(row.getPkValue(), verCps[i].getPkValue())) {
                verCpEntry = verCps[i].getDynamicObjectCollection("entryentity");
                break;
            }
        }
        if (CollectionUtils.isEmpty(verCpEntry)) {
            return "";
        }

        Map<String, Map<String, Object>> entityAllCol = HisVerCpColCfgServiceHelper.getEntityVerCpCol(entityNumber);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < verCpEntry.size(); i++) {
            Map<String, Object> entityCol = entityAllCol.get(verCpEntry.get(i).getString("colflag"));
            if (!CollectionUtils.isEmpty(entityCol)) {
                LocaleString colName = (LocaleString) entityCol.get("colname");
                if (i == verCpEntry.size() - 1) {
                    sb.append(colName.getLocaleValue());
                } else {
                    sb.append(colName.getLocaleValue()).append("; ");
                }
            }
        }
        return sb.toString();
    }
}
