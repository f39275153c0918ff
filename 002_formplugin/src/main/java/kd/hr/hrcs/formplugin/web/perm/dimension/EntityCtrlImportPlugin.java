/*
 * Batch import plugin for entity control dimension bills. Before saving, it gathers every entry id
 * in the import and asks the hmp database which ids exist in t_hrcs_entitydimentry. It then checks
 * each entry row's required fields, logs each failure against its row, drops any bill that has a
 * failing row, and removes ids that were not found. Defaults lock keyfields, use entitytype as the
 * key field and use the overridenew import type. setContext uses reflection to hide two radio
 * fields on the import view.
 */
package kd.hr.hrcs.formplugin.web.perm.dimension;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.util.ReflectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 实体控制维度导入插件
 * 校验分录必录项，并移除数据库中不存在的分录id
 */
@ExcludeFromJacocoGeneratedReport
public class EntityCtrlImportPlugin extends BatchImportPlugin {
    private static final Log LOGGER = LogFactory.getLog(EntityCtrlImportPlugin.class);

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        //收集导入数据中的分录id
        List<Long> entryIds = new ArrayList<>();

        // Rows with no id add nothing to the list. Each bill is read through its entryentity
        // array.
        billdatas.stream().forEach(it -> entryIds.addAll(it.getData().getJSONArray("entryentity").stream()
                .filter(entryRow -> ((JSONObject) entryRow).getLong("id") != null)
                .map(entryRow -> ((JSONObject) entryRow).getLong("id"))
                .collect(Collectors.toList())));
        //查询entryids中真实存在的实体分录id
        List<Long> existEntryIds = queryExistEntryIds(entryIds);

        //遍历分录并判断id是否存在，不存在时remove
        Iterator<ImportBillData> iterator = billdatas.iterator();
        // The localized separator joins the heading message and the missing field names into one
        // log line.
        String separator = ResManager.loadKDString("，", "EntityCtrlImportPlugin_6", "hrmp-hrcs-formplugin");
        while (iterator.hasNext()) {
            ImportBillData billData = iterator.next();
            JSONObject data = billData.getData();
            // startIndex goes up by one per entry row, so each message points at its own row.
            // Example: a bill starting at 5 with three rows logs at 5, 6 and 7.
            int startIndex = billData.getStartIndex();
            JSONArray coll = data.getJSONArray("entryentity");
            boolean collError = false;
            for (Object rowObj : coll) {
                JSONObject row = (JSONObject) rowObj;
                boolean errorFlag = false;
                List<String> errorMsgList = Lists.newArrayListWithExpectedSize(10);
                // The heading is always added first but is logged only when errorFlag is set.
                errorMsgList.add(ResManager.loadKDString("数据行或者分录行存在必录项未录入：", "EntityCtrlImportPlugin_1", "hrmp-hrcs-formplugin"));
                if (HRStringUtils.isEmpty(row.getString("propkey"))) {
                    errorFlag = true;
                    errorMsgList.add(ResManager.loadKDString("字段", "EntityCtrlImportPlugin_2", "hrmp-hrcs-formplugin"));
                }
                // dimension must be a JSON object that is not empty.
                if (ObjectUtils.isEmpty(row.getJSONObject("dimension"))) {
                    errorFlag = true;
                    errorMsgList.add(ResManager.loadKDString("维度", "EntityCtrlImportPlugin_5", "hrmp-hrcs-formplugin"));
                }
                if (HRStringUtils.isEmpty(row.getString("authrange"))) {
                    errorFlag = true;
                    errorMsgList.add(ResManager.loadKDString("控权范围", "EntityCtrlImportPlugin_3", "hrmp-hrcs-formplugin"));
                }
                if (HRStringUtils.isEmpty(row.getString("ismust"))) {
                    errorFlag = true;
                    errorMsgList.add(ResManager.loadKDString("是否必选", "EntityCtrlImportPlugin_4", "hrmp-hrcs-formplugin"));
                }
                if (errorFlag) {
                    logger.log(startIndex, String.join(separator, errorMsgList));
                    logger.fail();
                    collError = true;
                }
                // This runs for every row, failing ones included. A row whose id is missing or not
                // found in the database loses its id key, since contains(null) is false.
                if (!existEntryIds.contains(row.getLong("id"))) {
                    row.remove("id");
                }
                startIndex++;
            }
            if (collError) {
                // One failing row removes the whole bill, so none of its other rows are saved.
                iterator.remove();
            }
        }
    }

    private List<Long> queryExistEntryIds(List<Long> entryIds) {
        //根据分录id查询真实存在的实体分录id，不存在的id不返回
        if (CollectionUtils.isEmpty(entryIds)) {
            // An empty input returns an empty list without querying.
            return Lists.newArrayListWithExpectedSize(0);
        }
        String sql = "select fentryid from t_hrcs_entitydimentry where fentryid in(";
        // Each id is quoted and joined, e.g. [1, 2] gives in('1','2').
        String entryIdStr = entryIds.stream().map(it -> ("'" + it + "'")).collect(Collectors.joining(","));
        // The query runs on the hmp route, and the handler reads each fentryid as a long.
        List<Long> existEntryIds = (List<Long>) DB.query(DBRoute.of("hmp"), sql + entryIdStr + ")", new ResultSetHandler<Object>() {
            @Override
            public List<Long> handle(ResultSet resultSet) throws Exception {
                List<Long> existEntryIds = Lists.newArrayListWithExpectedSize(10);
                while (resultSet.next()) {
                    existEntryIds.add(resultSet.getLong("fentryid"));
                }
                return existEntryIds;
            }
        });
        return existEntryIds;
    }

    public List<String> getDefaultLockUIs() {
        List<String> lockKeys = new ArrayList<>(1);
        lockKeys.add("keyfields");
        return lockKeys;
    }

    public String getDefaultKeyFields() {
        return "entitytype";
    }

    public String getDefaultImportType() {
        return "overridenew";
    }

    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        try {
            Field view = ctx.getClass().getDeclaredField("view");
            ReflectionUtils.makeAccessible(view);
            try {
                IFormView formView = (FormView) view.get(ctx);
                formView.setVisible(false, new String[] {"radiofield", "radiofield1"});
            } catch (IllegalAccessException e) {
                LOGGER.error(e.getMessage());
            }
        } catch (NoSuchFieldException e) {
            LOGGER.error(e.getMessage());
        }
        return super.setContext(rc, ctx, startArgs);
    }
}
