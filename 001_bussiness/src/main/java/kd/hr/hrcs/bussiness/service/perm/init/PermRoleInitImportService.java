/*
 * Reports the progress of a multi-sheet role import by writing a JSON object to the page cache
 * under "Cached_Import_Logger". The full constructor supplies the per-sheet import loggers, the
 * expected row counts and the form view, keyed by the five sheet keys read in feedbackProgress.
 * Each call to feedbackProgress merges into the JSON already cached, works out a percentage from
 * finishCount and totalCount, and on completion adds each sheet's succeeded and failed counts.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class PermRoleInitImportService {

    /**
     * 各个批次的Sheet写入自己的日志容器
     */
    private Map<String, ImportLogger> importLoggerMap;

    /**
     * 各个批次的Sheet中应该生成的角色总数，用于最后计算成功角色
     */
    private Map<String, Integer> countMap;

    /**
     * 总进度
     */
    private int totalCount = 0;

    /**
     * 完成进度
     */
    private int finishCount = 0;

    /**
     * 用于获取服务
     */
    private IFormView view;

    /**
     * 判断角色模板名称中是否有包含该sheet名称的
     */
    public boolean containsValue(String sheetName) {
        // This is a substring match. A sheet name matches if any template name contains it, so an
        // empty sheet name matches as soon as any template exists.
        long count = PermRoleTemplateFieldMap.getRoleTemplateNames().values().stream().filter(it ->
                it.contains(sheetName)).count();
        return count > 0;
    }


    public PermRoleInitImportService(Map<String, ImportLogger> importLoggerMap,
                                   Map<String, Integer> countMap,
                                   IFormView view) {
        this.importLoggerMap = importLoggerMap;
        this.countMap = countMap;
        this.view = view;
    }

    /**
     * This constructor leaves view and both maps null, so feedbackProgress cannot be used with it.
     */
    public PermRoleInitImportService(){
    }

    /**
     * sheet名称超过32个字符时，取前31个字符
     */
    public String dealSheetName(String sheetName){
        // A 32-character name is kept whole, while a 40-character name is cut to its first 31
        // characters.
        if(sheetName.length() > 32) {
            return sheetName.substring(0, 31);
        }
        return sheetName;
    }

    /**
     * 将导入进度及各Sheet的成功、失败数写入页面缓存
     */
    public void feedbackProgress(boolean complete, String allErrUrl){
        IPageCache cache = view.getService(IPageCache.class);
        String cachedLogStr = cache.get("Cached_Import_Logger");
        JSONObject map = StringUtils.isNotBlank(cachedLogStr) ? JSON.parseObject(cachedLogStr) : new JSONObject();
        // Completing with a zero total is turned into one, so the division below runs.
        if (totalCount == 0 && complete) {
            //避免总数为0时除零
            totalCount = 1;
        }
        // This is integer division, so 3 of 8 gives 37.
        int progress = totalCount == 0 ? 0 : finishCount * 100 / totalCount;
        // The jump to 25 happens only when the new value is above the cached one. For example,
        // cached 0 and computed 5 shows 25.
        if (progress > map.getIntValue("progress") && progress <= 10) {
            //进度刚开始增长且不超过10时，直接显示为25
            progress = 25;
        }
        // The steps run in order, so an unfinished 99 or more shows 90 and completion always ends
        // at 100.
        if (progress >= 99 && !complete) {
            //总体任务完成还没有，就不让其100
            progress = 90;
        }
        if (progress >= 99) {
            progress = 100;
        }
        if (complete) {
            progress = 100;
        }
        map.put("progress", progress);
        map.put("total", totalCount);
        // The overall succeeded and failed counts are always written as 0, and the per-sheet
        // counts are added only on completion.
        map.put("succeed", 0);
        map.put("failed", 0);
        map.put("allErrFileUrl", allErrUrl);
        map.put("complete", complete);
        map.put("userEndTime", String.valueOf(System.currentTimeMillis()));
        if (complete) {
            // All five keys must be present in both maps, or the get or unboxing throws. Failed is
            // the logger's cached error count.
            int roleListFailed = importLoggerMap.get("importRoleList").getLogCache().size();
            int roleListSucceed = countMap.get("importRoleList") - roleListFailed;
            // Success is the expected count minus failures, floored at 0. For example, 10 expected
            // with 12 logged errors gives 0.
            roleListSucceed = Math.max(roleListSucceed,0);
            int roleFuncFailed = importLoggerMap.get("importRoleFunc").getLogCache().size();
            int roleFuncSucceed = countMap.get("importRoleFunc") - roleFuncFailed;
            roleFuncSucceed = Math.max(roleFuncSucceed,0);
            int roleDimFailed = importLoggerMap.get("importRoleDim").getLogCache().size();
            int roleDimSucceed = countMap.get("importRoleDim") - roleDimFailed;
            roleDimSucceed = Math.max(roleDimSucceed,0);
            int roleDataRangeFailed = importLoggerMap.get("importRoleDataRange").getLogCache().size();
            int roleDataRangeSucceed = countMap.get("importRoleDataRange") - roleDataRangeFailed;
            roleDataRangeSucceed = Math.max(roleDataRangeSucceed,0);
            int fieldFailed = importLoggerMap.get("importRoleFp").getLogCache().size();
            int fieldSucceed = countMap.get("importRoleFp") - fieldFailed;
            fieldSucceed = Math.max(fieldSucceed,0);
            map.put("importRoleList", roleListSucceed);
            map.put("importRoleFunc", roleFuncSucceed);
            map.put("importRoleDim", roleDimSucceed);
            map.put("importRoleDataRange", roleDataRangeSucceed);
            map.put("importRoleFp", fieldSucceed);
            map.put("importRoleListF", roleListFailed);
            map.put("importRoleFuncF", roleFuncFailed);
            map.put("importRoleDimF", roleDimFailed);
            map.put("importRoleDataRangeF", roleDataRangeFailed);
            map.put("importRoleFpF", fieldFailed);
        }
        cachedLogStr = JSON.toJSONString(map);
        cache.put("Cached_Import_Logger", cachedLogStr);
        // The put is staged in the cache, and saveChanges commits it.
        cache.saveChanges();
    }
}
