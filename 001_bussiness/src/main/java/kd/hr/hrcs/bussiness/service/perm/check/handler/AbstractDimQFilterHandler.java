/*
 * Base for the handlers that turn a role's permitted dimension values into one QFilter on a
 * business entity field. A subclass's buildDimValueQFilter first uses isContainAll to ask whether
 * any restriction applies at all. It then maps the rule's field key to a queryable path with
 * buildQfilterPropKey and drops paths that isNotSupportFilterProperty flags. Finally it builds an
 * in-filter from dimValueToStringList, remapping boids through the convertBoIdToFids methods when
 * needed. Path mapping reads the entity metadata cache: entry fields get their entry name as a
 * prefix, multi-basedata fields get .fbasedataid appended, and two-segment keys resolve against a
 * joined sub-entity or the referenced basedata entity.
 */
package kd.hr.hrcs.bussiness.service.perm.check.handler;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.helper.DynamicFormHelper;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.RoleRuleInfo;

/**
 * <p>
 *     维度值转qfilter的抽象类
 * </p>
 */
public abstract class AbstractDimQFilterHandler implements IDimQFilterHandler {
    //不支持的属性，可见范围不生成
    protected static final String NOT_SUPPORT_FILTER_PROPERTY = "dataPermTag_noSupportFilterProperty";
    private static final Log LOGGER = LogFactory.getLog(AbstractDimQFilterHandler.class);

    @Override
    public abstract QFilter buildDimValueQFilter(String entityNum, String propKey, String propType, List<DimValue> dimValues, RoleRuleInfo roleRuleInfo, Map<String, Object> customParam);

    /**
     * 集合为空或者包含ALL（也可能是动态条件的ALL），统一返回true
     */
    protected boolean isContainAll(List<DimValue> dimValues) {
        // Null or empty input counts as unrestricted, and subclasses return a null filter in that
        // case.
        if (CollectionUtils.isEmpty(dimValues)) {
            return true;
        }
        // A single ALL value anywhere in the list is enough; the order of the values does not
        // matter.
        for (DimValue dimValue : dimValues) {
            if (dimValue.isAll()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 将维度值转化为String集合
     */
    protected Set<String> dimValueToStringList(List<DimValue> dimValues) {
        // Blank values are dropped unless they are marked ALL, and duplicates collapse because the
        // result is a Set, so ["1","","1"] gives {"1"}.
        return dimValues.stream()
                .filter(dimValue -> dimValue.isAll() || !HRStringUtils.isEmpty(dimValue.getDimVal()))
                .map(DimValue::getDimVal).collect(Collectors.toSet());
    }

    /**
     * 根据维度的BOID来转换FID
     */
    @ExcludeFromJacocoGeneratedReport
    protected Set<Long> convertBoIdToFidsLong(String dimEntityNumber, Set<Long> boIds) {
        // Null or empty input is returned as the same object, so null in gives null out.
        if (CollectionUtils.isEmpty(boIds)) {
            return boIds;
        }
        HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper(dimEntityNumber);
        QFilter boIdQfilter = new QFilter("boid", "in", boIds);
        // Only rows whose datastatus is "1" or "2" are turned into ids; other statuses of the same
        // boid are left out.
        QFilter dataStatusQfilter = new QFilter("datastatus", "in", new String[]{"1", "2"});
        DynamicObjectCollection idColl = adminOrgHelper.queryOriginalCollection("id", new QFilter[]{boIdQfilter, dataStatusQfilter});
        return idColl.stream().map(dyno -> dyno.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 根据维度的BOID来转换FID
     */
    @ExcludeFromJacocoGeneratedReport
    protected Set<String> convertBoIdToFidsString(String dimEntityNumber, Set<String> boIds) {
        if (CollectionUtils.isEmpty(boIds)) {
            return boIds;
        }
        HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper(dimEntityNumber);
        QFilter boIdQfilter = new QFilter("boid", "in", boIds);
        QFilter dataStatusQfilter = new QFilter("datastatus", "in", new String[]{"1", "2"});
        // Unlike the Long variant, this variant also requires initstatus "2", so the two can
        // return different id sets for the same boids.
        QFilter initStatusQfilter = new QFilter("initstatus", "=", "2");
        DynamicObjectCollection idColl = adminOrgHelper.queryOriginalCollection("id", new QFilter[]{boIdQfilter, dataStatusQfilter,initStatusQfilter});
        return idColl.stream().map(dyno -> dyno.getString("id")).collect(Collectors.toSet());
    }

    /**
     * Maps a rule field key, written relative to the entity, to the path QFilter needs; for
     * example, a multi-basedata field "skills" inside entry "entryentity" becomes
     * "entryentity.skills.fbasedataid". A null customParam fails at the first get, and the catch
     * then returns propKey unchanged.
     */
    protected String buildQfilterPropKey(String entityNumber, String propKey, Map<String, Object> customParam) {

        try {
            LOGGER.info("HRDataPermService buildQfilterPropKey entry,entityNumber:{},propKey:{},customParam:{}",entityNumber,propKey,customParam);

            // ID直接返回
            if (HRStringUtils.equals(propKey, "id")) {
                return propKey;
            }

            // propKey是当前实体上字段名不带实体，若基础资料字段：propKey需要带上fbasedataid、人员字段等，此处都是当前实体字段名
            // 为了兼容F7,加上一个，当F7的实体编号和值传递过来，优先用这个基础资料实体
            String propEntityNumber = entityNumber;
            // The entity is swapped only when the source is exactly "f7"; otherwise
            // propEntityNumber stays the entity passed in.
            String permMserviceSource = (String) customParam.get("permMserviceSourceKey");
            if (HRStringUtils.equals(permMserviceSource, "f7")) {
                propEntityNumber = (String) customParam.get("propEntityNumberKey");
            }

            // 是否动态表单或者报表 ，如果是，则直接返回propkey
            if (DynamicFormHelper.isDynamicFormOrReport(propEntityNumber)) {
                LOGGER.info("HRDataPermService buildQfilterPropKey propEntityNumber:{} is isDynamicFormOrReport,return origin propkey", propEntityNumber);
                return propKey;
            }

            // Passed down to calQueryProp, where only the exact string "true" counts as coming
            // from a script.
            String permMserviceIsFromScript = (String) customParam.get("permMserviceIsFromScript");

            // The dot must be escaped because split takes a regex. Trailing empty parts are
            // dropped, so "org." has length 1 and is looked up as a field named "org.", which is
            // not found and so comes back unchanged.
            String[] propKeyArr = propKey.split("\\.");
            String qfilterProp = null;
            //普通字段 单个、基础资料带.fbasedataid、分录带上分录名称.字段名称，或者joinentryney.id 等
            if (propKeyArr.length == 1) {
                qfilterProp = convertSingleProp(propEntityNumber, propKey, permMserviceIsFromScript);
            } else if (propKeyArr.length == 2) {
                qfilterProp = convertMultiProp(propEntityNumber, propKey, permMserviceIsFromScript);
            } else {
                // 3段以上，不转换，直接返回原始propKey
                qfilterProp = propKey;
            }
            LOGGER.info("HRDataPermService buildQfilterPropKey result,qfilterProp:{}", qfilterProp);
            return qfilterProp;
        } catch (Exception ex) {
            // 此处做容错处理，逻辑存在问题时候，返回原始的propKey(只存在单个字段的情况才能保证少数前面能查成功)
            LOGGER.error("HRDataPermService buildQfilterPropKey error.", ex);
            return propKey;
        }
    }

    /**
     * 处理两段字段的路径；eg:basedatafield.id；一对多实体.字段；patent.firstyear等；
     *
     * @param permMserviceIsFromScript 是否脚本规则传递的id或者number；
     */
    private String convertMultiProp(String parentEntityNumber, String propKey, String permMserviceIsFromScript) {
        // Only QueryEntityType metadata carries join entities, so plain entities always take the
        // basedata path below.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(parentEntityNumber);
        boolean isMultiEntity = mainType instanceof QueryEntityType;
        int dotPos = propKey.indexOf('.');
        String frontProp = propKey.substring(0, dotPos);
        String backProp = propKey.substring(dotPos + 1);

        // For a join, "sub.field" becomes "sub." plus field resolved against sub's own metadata,
        // so entry or multi-basedata suffixes come from the sub-entity.
        if (isMultiEntity && isJoinEntity((QueryEntityType) mainType, frontProp)) {
            // 一对多，左段为子实体编号，右段为属性名称；
            String subEntityNumber = frontProp;
            String queryProp = convertSingleProp(subEntityNumber, backProp, permMserviceIsFromScript);
            return subEntityNumber + "." + queryProp;
        }

        // 普通多段属性；
        // 左段作为字段名称属性处理
        String frontQueryProp = convertSingleProp(parentEntityNumber, frontProp, permMserviceIsFromScript);
        // 右段按照右段的属性类型以及实体编号处理；
        // getPropEntityNumber returns null when the front field is not basedata, and the metadata
        // lookup on null then throws, ending in the fallback above.
        String propEntityNumber = getPropEntityNumber(parentEntityNumber, frontProp);
        MainEntityType propEntityType = EntityMetadataCache.getDataEntityType(propEntityNumber);
        Map<String, IDataEntityProperty> entityMap = propEntityType.getAllFields();
        IDataEntityProperty property = entityMap.get(backProp);
        // 右段字段是否多基础资料或者分录内字段；
        String backQueryProp = calQueryProp(backProp, property, permMserviceIsFromScript);

        // If either side resolves to the unsupported marker, the marker ends up embedded in the
        // path; isNotSupportFilterProperty uses contains so that it still catches this.
        return frontQueryProp + "." + backQueryProp;
    }

    private boolean isJoinEntity(QueryEntityType queryEntityType, String entityNumber) {
        List<JoinEntity> joinEntitys = queryEntityType.getJoinEntitys();
        // Compares entity names with equals, so the match is case-sensitive.
        return joinEntitys.stream().anyMatch(tmp -> entityNumber.equals(tmp.getEntityName()));
    }

    /**
     * 单个属性转查询字段的路径
     *
     * @param permMserviceIsFromScript 是否脚本规则传递的id或者number；
     */
    private String convertSingleProp(String parentEntityNumber, String propKey, String permMserviceIsFromScript) {
        // 分录字段、基础资料字段等处理；
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(parentEntityNumber);
        Map<String, IDataEntityProperty> entityMap = entityType.getAllFields();
        // A missing field gives a null property, which calQueryProp turns into the key unchanged.
        IDataEntityProperty property = entityMap.get(propKey);
        return calQueryProp(propKey, property, permMserviceIsFromScript);
    }

    /**
     * 计算查询属性
     *
     * @param permMserviceIsFromScript 是否脚本规则传递的id或者number，
     */
    private static String calQueryProp(String propKey, IDataEntityProperty property, String permMserviceIsFromScript) {

        // property为空，认为没有该字段，直接返回原字段
        if (property == null) {
            return propKey;
        }

        // For script rules only the multi-basedata check applies; entry prefixes and the
        // .fbasedataid suffix are skipped, and any other field key is returned as given.
        boolean isFromScript = HRStringUtils.equals(permMserviceIsFromScript, "true");
        // 属性是否分录内的字段，查询时候，-分录编号 + 字段名称
        boolean isEntry = property.getParent() instanceof EntryType;
        // 是否多基础资料字段，查询时候，需要带上  .fbasedataid
        boolean isMultiBasedata = (property instanceof MulBasedataProp);
        // 从脚本中来的，如果是多基础资料，返回不支持过滤的标识
        if (isFromScript) {
            if (isMultiBasedata) {
                return NOT_SUPPORT_FILTER_PROPERTY;
            }
            return propKey;
        }

        // 分录字段加上分录名称前缀；多基础资料字段加上.fbasedataid
        if (isEntry) {
            propKey = property.getParent().getName() + "." + propKey;
        }
        if (isMultiBasedata) {
            propKey = propKey + ".fbasedataid";
        }
        return propKey;
    }

    /**
     * 获取字段实体编号，要单选基础和多基础；
     */
    private static String getPropEntityNumber(String entityNumber, String propKey) {
        // Returns the referenced entity number for single or multi basedata fields and null for
        // any other field, including one that is not found.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, IDataEntityProperty> entityMap = entityType.getAllFields();
        IDataEntityProperty property = entityMap.get(propKey);

        if (property instanceof BasedataProp) {
            BasedataProp bdProp = (BasedataProp) property;
            return bdProp.getBaseEntityId();
        } else if (property instanceof MulBasedataProp) {
            MulBasedataProp mulBdProp = (MulBasedataProp) property;
            return mulBdProp.getBaseEntityId();
        } else {
            return null;
        }

    }

    /**
     * An empty key counts as unsupported too, so callers return no filter instead of filtering on
     * a blank field.
     */
    protected static boolean isNotSupportFilterProperty(String property) {
        return HRStringUtils.isEmpty(property) || property.contains(NOT_SUPPORT_FILTER_PROPERTY);
    }

    /**
     * 构建notnull的过滤条件；
     */
    protected static QFilter buildNotNullQfilter(String qfilterPropKey,String propType) {
        // The conditions are chained with AND. A string field must be non-null, not "" and not "
        // ", and any other field must be non-null and not 0.
        QFilter result =  new QFilter(qfilterPropKey, "is not null", null);
        if(HRStringUtils.equals(propType,"string")){
            result.and(qfilterPropKey,"!=","").and(qfilterPropKey,"!="," ");
        }else{
            result.and(qfilterPropKey,"!=",0L);
        }
        return result;
    }
}
