/*
 * Scheduled job that brings the user name stored on each permission file row in line with the name
 * of the linked system user. It counts all hrcs_userpermfile rows and pages through them by id
 * descending in blocks of BATCH_SIZE. For each page it loads the system user names in one query
 * and updates only the rows whose stored name differs from a non-empty user name. Pages are
 * handled independently, so a failure in one page is logged and the next page still runs.
 */
package kd.hr.hrcs.bussiness.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @desc 权限档案-用户信息同步调度任务
 */
public class SyncPermFileUserInfoTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(SyncPermFileUserInfoTask.class);

    /**
     * Page size used as the offset step, as the row limit of each query and as the expected size
     * of the per-page collections.
     */
    private final int BATCH_SIZE = 10000;
    /**
     * 同步权限档案-用户信息
     * 执行逻辑：统计权限档案数据条目数，分批次查询，每批次查询出用户信息，跟权限档案进行对比，
     *  当权限档案用户名称与系统用户名称不一致时，同步<br/>
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        long start = System.currentTimeMillis();
        LOGGER.info("SyncPermFileUserInfoTask_execute start..");
        int permfileSize = ORM.create().count("algoKey_SyncPermFileUserInfoTask_countPermFile","hrcs_userpermfile" ,null);
        LOGGER.info("SyncPermFileUserInfoTask_execute permfile size:{}",permfileSize);
        // Offsets step by BATCH_SIZE from zero; for example, 25000 rows give pages at 0, 10000 and
        // 20000. The count is taken once, so rows added or removed during the run can shift the
        // pages.
        for (int idx = 0; idx < permfileSize;idx+=BATCH_SIZE) {
            try(DataSet dataSet = ORM.create().queryDataSet("algoKey_SyncPermFileUserInfoTask_queryPermFile_" + idx,"hrcs_userpermfile","id,user.id,username", null,"id desc",idx,BATCH_SIZE)) {
                Set<Long> userIds = Sets.newHashSetWithExpectedSize(BATCH_SIZE);
                List<Map<String,Object>> permfileMaps = Lists.newArrayListWithExpectedSize(BATCH_SIZE);
                while (dataSet.hasNext()) {
                    Map<String, Object> permfileMap = Maps.newHashMapWithExpectedSize(3);
                    Row row = dataSet.next();
                    permfileMap.put("id",row.getLong("id"));
                    long userId = row.getLong("user.id");
                    userIds.add(userId);
                    permfileMap.put("userId",userId);
                    permfileMap.put("username",row.getString("username"));
                    permfileMaps.add(permfileMap);
                }
                DynamicObjectCollection userDynaColl = QueryServiceHelper.query("bos_user", "id,name", new QFilter[]{new QFilter("id", "in", userIds)});
                // Users missing from bos_user have no entry here, and their rows are left
                // unchanged below.
                Map<Long, String> userNameMap = userDynaColl.stream().collect(Collectors.toMap(userDyna -> userDyna.getLong("id"), userDyna -> userDyna.getString("name")));

                HRBaseServiceHelper permfileHelper = new HRBaseServiceHelper("hrcs_userpermfile");
                Map<Long, String> needUpdateMap = Maps.newHashMapWithExpectedSize(16);
                for (Map<String, Object> permfileMap : permfileMaps) {
                    Long userId = (Long)permfileMap.get("userId");
                    String permfileName = (String)permfileMap.get("username");
                    String bosUserName = userNameMap.get(userId);
                    // An empty system name never overwrites the stored one, and equal names need
                    // no write.
                    if(HRStringUtils.isNotEmpty(bosUserName) && !HRStringUtils.equals(permfileName,bosUserName)){
                        needUpdateMap.put((Long) permfileMap.get("id"),bosUserName);
                    }
                }

                if(needUpdateMap.size() > 0){
                    LOGGER.info("SyncPermFileUserInfoTask_execute batch:{} need to update,size:{},detail info:{}",idx,needUpdateMap.size(),needUpdateMap);
                    // The changed rows are reloaded as full objects because username is a
                    // multilingual value that is edited in place before saving.
                    DynamicObject[] needUpdateDynas = permfileHelper.query("id,username", new QFilter[]{new QFilter("id", "in", needUpdateMap.keySet())});
                    for (DynamicObject needUpdateDyna : needUpdateDynas) {
                        OrmLocaleValue ormLocaleValue = (OrmLocaleValue)needUpdateDyna.get("username");
                        ormLocaleValue.setLocaleValue(needUpdateMap.get(needUpdateDyna.get("id")));
                        needUpdateDyna.set("username",ormLocaleValue);
                    }
                    SaveServiceHelper.update(needUpdateDynas);
                }
            }catch (Exception ex){
                // Logging and continuing lets the later pages run; a later run compares the rows
                // of a failed page again.
                LOGGER.error("SyncPermFileUserInfoTask_execute deal error.",ex);
            }
        }

        LOGGER.info("SyncPermFileUserInfoTask_execute end...cost_mills:{}", System.currentTimeMillis() - start);
    }
}
