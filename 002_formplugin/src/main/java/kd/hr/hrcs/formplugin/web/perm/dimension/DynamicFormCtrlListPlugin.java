/*
 * The list's baritem_generatesql toolbar button turns the selected hrcs_dynaformctrl records into
 * a SQL script for download. itemClick loads the selected records from cache and concatenates
 * generateSql's output for each one. generateSql writes a DELETE followed by an INSERT for the
 * header row, its language row, each field row and each field's language row. exportSql stores the
 * UTF-8 bytes in the temporary file cache and opens the URL that comes back.
 */
package kd.hr.hrcs.formplugin.web.perm.dimension;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 动态表单控制维度配置LIST页
 */
public class DynamicFormCtrlListPlugin extends HRDataBaseList {

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("baritem_generatesql".equals(itemKey)) {
            BillList billList = getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // With no selection nothing happens and no message is shown.
            if (selectedRows.isEmpty()) {
                return;
            }
            Object[] pkIds = selectedRows.getPrimaryKeyValues();
            // Records come back as a map, and each record's statements are appended in the map's
            // iteration order.
            Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache(pkIds, "hrcs_dynaformctrl");
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<Object, DynamicObject> entry : objs.entrySet()) {
                DynamicObject obj = entry.getValue();
                String itemSql = generateSql(obj);
                if (StringUtils.isNotEmpty(itemSql)) {
                    sb.append(itemSql);
                }
            }
            exportSql(sb.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void exportSql(byte[] sql) {
        // The script is saved under the fixed name kd_X.X.X_hrcs_dynaformctrl.sql, and the URL
        // returned by the temp file cache is opened in the view.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("kd_X.X.X_hrcs_dynaformctrl.sql", sql, 5000);
        getView().openUrl(url);
        getView().showSuccessNotification(ResManager.loadKDString("导出成功!", "DynamicFormCtrlListPlugin_1", "hrmp-hrcs-formplugin", new Object[0]), 5000);
    }

    // 转义 SQL 字符串字面量中的单引号
    private static String escapeSql(String value) {
        // Each single quote is doubled so the value can sit inside a quoted literal, e.g. it's
        // becomes it''s; null passes through as null.
        return value == null ? null : value.replace("'", "''");
    }

    private String generateSql(DynamicObject obj) {
        Object pkValue = obj.getPkValue();
        String entity = obj.getString("entitytype.id");
        String app = obj.getString("app.id");
        if (HRStringUtils.isEmpty(entity) || HRStringUtils.isEmpty(app)) {
            // A record without entity or app gives a single space in place of statements.
            return " ";
        }
        String description = obj.getString("description");
        if (HRStringUtils.isEmpty(description)) {
            // A blank description becomes a single space, so the literal written is never empty.
            description = " ";
        }
        description = escapeSql(description);
        Date date = obj.getDate("createtime");
        // If createtime is missing, the current time is used. The same value is written as both
        // create and modify time, and creator and modifier are both 1.
        String createTime = HRDateTimeUtils.format(date != null ? date : new Date(), "yyyy-MM-dd HH:mm:ss");

        StringBuilder sql = new StringBuilder();

        // Header and field rows are deleted by their own FID or FENTRYID before being inserted, so
        // the script writes them with the record's existing keys.
        sql.append("DELETE FROM T_HRCS_DYNAFORMCTRL WHERE FID = ").append(pkValue).append(";\r\n");
        sql.append("INSERT INTO T_HRCS_DYNAFORMCTRL (FID, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFYTIME, FDESCRIPTION, FAPPID, FENTITYTYPEID) VALUES (");
        sql.append(pkValue).append(", ");
        sql.append("1, ");
        sql.append("{ts'").append(createTime).append("'}, ");
        sql.append("1, ");
        sql.append("{ts'").append(createTime).append("'}, '");
        sql.append(description).append("', '");
        sql.append(app).append("', '");
        sql.append(entity).append("'");
        sql.append(");\r\n");

        // The header language row gets a newly generated string id on each export, with locale
        // zh_CN and the same escaped description.
        String mainLangPkId = DBServiceHelper.genStringId();

        sql.append("DELETE FROM T_HRCS_DYNAFORMCTRL_L WHERE FPKID = '").append(mainLangPkId).append("';\r\n");
        sql.append("INSERT INTO T_HRCS_DYNAFORMCTRL_L (FID, FPKID, FLOCALEID, FDESCRIPTION) VALUES (");
        sql.append(pkValue).append(", '");
        sql.append(mainLangPkId).append("', '");
        sql.append("zh_CN', '");
        sql.append(description).append("');");
        sql.append("\r\n\r\n");
        DynamicObjectCollection collection = obj.getDynamicObjectCollection("entryentity");
        // A record with no field rows gets header statements only.
        if (collection.size() <= 0) {
            return sql.toString();
        }
        StringBuilder filedSb = new StringBuilder();
        // One language id per field row comes from a single call, picked below by row position.
        String[] filedIds = DBServiceHelper.genStringIds("t_hrcs_dynaformfield_l", collection.size());
        for (int index = 0; index < collection.size(); index++) {
            DynamicObject row = collection.get(index);
            Object entryId = row.get("id");
            sql.append("DELETE FROM T_HRCS_DYNAFORMFIELD WHERE FENTRYID = ").append(entryId).append(";\r\n");
            sql.append("INSERT INTO T_HRCS_DYNAFORMFIELD (FID, FENTRYID, FSEQ, FPROPKEY, FBDTYPE, FISSYSPRESET, FPROPNAME) VALUES (");
            sql.append(pkValue).append(", ");
            sql.append(entryId).append(", ");
            sql.append(row.getString("seq")).append(", '");
            sql.append(row.getString("propkey")).append("', '");
            sql.append(HRStringUtils.isNotEmpty(row.getString("bdtype.id")) ? row.getString("bdtype.id") : " ").append("', '");
            // FISSYSPRESET is written as '1' for every field row, and bdtype falls back to a
            // single space when empty.
            sql.append('1').append("', '");
            String propName = escapeSql(row.getString("propname"));
            sql.append(propName).append("');\n");

            String langPkId = filedIds[index];
            // Language statements collect in filedSb and are added after all field statements, so
            // every field row comes before any field language row in the script.
            filedSb.append("DELETE FROM T_HRCS_DYNAFORMFIELD_L WHERE FPKID = '").append(langPkId).append("';\r\n");
            filedSb.append("INSERT INTO T_HRCS_DYNAFORMFIELD_L (FPKID, FENTRYID, FLOCALEID, FPROPNAME) VALUES ('");
            filedSb.append(langPkId).append("', ");
            filedSb.append(entryId).append(", '");
            filedSb.append("zh_CN', '");
            filedSb.append(propName).append("');\n");
        }
        sql.append("\r\n\r\n");
        filedSb.append("\r\n\r\n");
        sql.append(filedSb);
        return sql.toString();
    }
}
