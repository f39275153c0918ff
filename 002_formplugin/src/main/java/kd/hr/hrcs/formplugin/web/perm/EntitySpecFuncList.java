/*
 * Rebuilds, on the donothing_initcal operation, the hrcs_entityspecfuncgen table that links each
 * business entity to its function. The entity query covers base and bill models that are not
 * templates, in the HR clouds. Each entity whose function id can be resolved gets one row holding
 * its app, the app's default function, its release app names and whether the two functions match.
 * App functions and release apps are each loaded once into maps before the loop. The table is
 * cleared and refilled only when at least one row was built.
 */
package kd.hr.hrcs.formplugin.web.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hrcs.bussiness.service.perm.check.PermCheckService;
import kd.hr.hrcs.bussiness.service.perm.check.PermDimFuncService;
import kd.hr.hrcs.common.constants.HRCSBaseConstants;

import org.apache.commons.collections.CollectionUtils;

/**
 * 针对实体特殊功能函数列表，进行批处理计算
 */
@ExcludeFromJacocoGeneratedReport
public class EntitySpecFuncList extends HRDataBaseList {

    /**
     * The logger is created under PermCheckService's class, so these entries appear under that
     * logger name.
     */
    private static final Log LOGGER = LogFactory.getLog(PermCheckService.class);


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate)args.getSource();
        // The "from" option variable is read on every operation but used only by the init
        // calculation below.
        String from = formOperate.getOption().getVariableValue("from");
        if ("donothing_initcal".equalsIgnoreCase(formOperate.getOperateKey())) {
            // 生成所有实体的特殊功能函数
            genAllEntityFuncIds(from);
        }
    }


    /**
     * 进行所有实体的特殊函数计算并保存
     */
    private void genAllEntityFuncIds(String from) {
        // HR云
        Set<String> hrclouds = getHRCloudIds();
        // 单元测试时只计算固定的云
        if (HRStringUtils.isNotEmpty(from) && HRStringUtils.equals(from, "ut")) {
            // With from equal to "ut", the cloud set is replaced by one fixed cloud id instead of
            // the queried ones.
            hrclouds = Sets.newHashSet("0PEIU203SX4Y");
        }
        // 得到基础资料和单据类型的业务实体
        HRBaseServiceHelper entityHelper = new HRBaseServiceHelper("bos_entityobject");
        // Entities are limited to the chosen clouds, to non-templates (istemplate "0") and to the
        // BaseFormModel and BillFormModel types.
        QFilter[] qfilters = new QFilter[] {new QFilter("bizappid.bizcloud.id", "in", hrclouds),
            new QFilter("istemplate", "=", "0"),
            new QFilter("modeltype", "in", Arrays.asList("BaseFormModel", "BillFormModel"))};
        DynamicObjectCollection entityColl =
            entityHelper.queryOriginalCollection("number,name,bizappid.id", qfilters);

        // 批量新增
        HRBaseServiceHelper specFuncHelper = new HRBaseServiceHelper("hrcs_entityspecfuncgen");
        DynamicObjectCollection coll = new DynamicObjectCollection();
        // Both lookup maps are built once before the loop, so each entity costs a map lookup
        // rather than a query.
        Map<String, Long> appFuncIdMap = getAppFuncIdMap();
        Map<String, List<String>> entityReleaseAppMap = getEntityReleaseAppMap();
        for (DynamicObject entity : entityColl) {
            // 获取实体对应的功能
            String entityNumber = entity.getString("number");
            Long entityFuncId = null;
            try {
                // Entities whose function id is null, or whose lookup throws, are skipped; a throw
                // is logged first.
                entityFuncId = PermDimFuncService.getEntityFuncId(entityNumber);
                if (entityFuncId == null) {
                    continue;
                }
            } catch (Exception ex) {
                LOGGER.error("entity:" + entityNumber + " not exist.", ex);
                continue;
            }

            DynamicObject newDyno = specFuncHelper.generateEmptyDynamicObject();
            // Each row gets a fresh id from the ORM sequence for hrcs_entityspecfuncgen.
            Long newId = genIdByEntityNumber("hrcs_entityspecfuncgen");
            newDyno.set("id", newId);
            newDyno.set("entity", entityNumber);
            newDyno.set("bucafunc", entityFuncId);

            // 设置实体所属应用的默认功能
            String appId = entity.getString("bizappid.id");
            newDyno.set("app", appId);
            newDyno.set("issyspreset", "1");

            Long appFuncId = appFuncIdMap.get(appId);
            // The raw map value is stored, so appbucafunc can be null when the app has no enabled,
            // approved business type.
            newDyno.set("appbucafunc", appFuncId);

            // The fallback feeds only the isappsame comparison. For example, an app missing from
            // the map gives null, which becomes DEF_HR_FUNCID, so isappsame is "1" only if the
            // entity function equals that default.
            appFuncId =
                (appFuncId == null || appFuncId == 0) ? HRCSBaseConstants.DEF_HR_FUNCID : appFuncId;
            List<String> releaseAppList = entityReleaseAppMap.get(entityNumber);
            if (CollectionUtils.isNotEmpty(releaseAppList)) {
                // The list's toString form is stored, such as "[App A, App B]". Entities with no
                // release entry leave releaseappname unset.
                newDyno.set("releaseappname", releaseAppList.toString());
            }

            // entityFuncId is non-null here because of the earlier check, and Long.equals compares
            // values, not references.
            if (entityFuncId.equals(appFuncId)) {
                newDyno.set("isappsame", "1");
            } else {
                newDyno.set("isappsame", "0");
            }
            coll.add(newDyno);
        }

        // Returning before the delete keeps the existing rows when no entity produced a row.
        if (coll.size() == 0) {
            return;
        }

        // 删除原来所有数据
        specFuncHelper.deleteByFilter(null);
        // 保存
        specFuncHelper.save(coll);
    }

    private static long genIdByEntityNumber(String entityNumber) {
        // Generates a long id from the ORM sequence of the named entity.
        return ORM.create().genLongId(entityNumber);
    }

    private static Map<String, Long> getAppFuncIdMap() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_appbusinesstype");
        // Only enabled rows with status "C" are read.
        QFilter[] qFilters =
            new QFilter[] {new QFilter("enable", "=", "1"),
                new QFilter("status", "=", "C")};
        DynamicObject[] dynos =
            helper.query("app.id,businesstype.controlfuntype", qFilters);

        Map<String, Long> appFuncIdMap = Maps.newHashMapWithExpectedSize(dynos.length);
        for (DynamicObject dyno : dynos) {
            // If one app has several qualifying rows, the last row read wins.
            appFuncIdMap.put(dyno.getString("app.id"),
                dyno.getLong("businesstype.controlfuntype.id"));
        }
        return appFuncIdMap;
    }

    private Set<String> getHRCloudIds() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_hrcloud");
        // Queries every hrcs_hrcloud row with no filter and keeps just the ids as a set.
        DynamicObject[] hrclouds = helper.queryOriginalArray("id", null);
        return Arrays.stream(hrclouds).map(dyno -> dyno.getString("id"))
            .collect(Collectors.toSet());
    }

    private Map<String, List<String>> getEntityReleaseAppMap() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("perm_bizobjapp");
        DynamicObjectCollection releaseColl =
            helper.queryOriginalCollection("bizobj.number,bizapp.id,bizapp.name", null);

        Map<String, List<String>> entityReleaseAppMap =
            Maps.newHashMapWithExpectedSize(16);
        // Groups release app names by entity number in query order. An entity released to several
        // apps gets one list holding all their names.
        for (DynamicObject release : releaseColl) {
            String entityNumber = release.getString("bizobj.number");
            List<String> appNameList = entityReleaseAppMap.get(entityNumber);
            if (appNameList == null) {
                appNameList = Lists.newArrayListWithExpectedSize(16);
                entityReleaseAppMap.put(entityNumber, appNameList);
            }
            appNameList.add(release.getString("bizapp.name"));
        }
        return entityReleaseAppMap;
    }
}
