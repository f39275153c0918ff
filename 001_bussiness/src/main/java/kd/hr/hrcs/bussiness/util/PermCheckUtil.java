/*
 * Static helpers for data-permission checks: they resolve filter property paths against entity
 * metadata, read three permission-related system parameters, build positional SQL parameter arrays
 * with matching placeholder strings, and clean up caller-supplied custom parameter maps. The three
 * parameter readers share one pattern: an AppParam scoped to the business-unit root organisation
 * is loaded from the parameter cache and read as a boolean, giving false when the value is
 * missing. splitId yields one ? per element of a set, and assembleParams puts that set's elements
 * first, so passing the same set to both keeps placeholders and leading values aligned.
 */
package kd.hr.hrcs.bussiness.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.ObjectUtils;

public class PermCheckUtil {

    private static final Log LOGGER = LogFactory.getLog(PermCheckUtil.class);

    /**
     * Builds a FilterField from the entity's metadata and returns its full field name; when no
     * field can be built, the key is returned unchanged, so callers always get a usable name.
     */
    public static String convertFilterFieldProp(String entityNumber, String propKey) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        FilterField filterField = FilterField.create(mainEntityType, propKey);
        if (Objects.isNull(filterField)) {
            return propKey;
        }
        return filterField.getFullFieldName();
    }

    /**
     * 获取权限相关系统参数：自定义实体维度数据权限控制
     */
    public static boolean getSysParamCustomEntityDim() {
        final AppParam apm = new AppParam();
        apm.setAppId("15NPDX/GJFOO");
        // Scoped to the business-unit root organisation rather than to the caller's organisation.
        apm.setOrgId(OrgServiceUtil.getBuRootOrgId());
        final Object paramValue =
            SystemParamServiceHelper.loadAppParameterFromCache(apm, "customentitydim");
        if (ObjectUtils.isEmpty(paramValue)) {
            return false;
        }
        // Unlike the two readers below, which compare the value's string form, this reader unboxes
        // the value directly, so the stored value must be a Boolean.
        return (boolean) paramValue;
    }

    /**
     * 获取权限相关系统参数：权限变更提醒
     */
    public static boolean getSysParamAuthorityChangeNotice() {
        final AppParam apm = new AppParam();
        apm.setAppId("83bfebc8000037ac");
        apm.setOrgId(OrgServiceUtil.getBuRootOrgId());
        final Object paramValue =
            SystemParamServiceHelper.loadAppParameterFromCache(apm, "authoritychangenotice");
        LOGGER.info("getSysParamAuthorityChangeNotice paramValue: {}, class:{}.", paramValue,
            Objects.isNull(paramValue) ? "" : paramValue.getClass());
        if (ObjectUtils.isEmpty(paramValue)) {
            return false;
        }
        // Compares the string form with "true", so a Boolean true or the text "true" enables the
        // notice.
        return HRStringUtils.equals(Boolean.TRUE.toString(), paramValue.toString());
    }

    /**
     * 获取权限相关系统参数：分配数据维度时限制数据范围
     */
    public static boolean getSysParamLimitAssignDimRange() {
        final AppParam apm = new AppParam();
        apm.setAppId("15NPDX/GJFOO");
        apm.setOrgId(OrgServiceUtil.getBuRootOrgId());
        final Object paramValue =
            SystemParamServiceHelper.loadAppParameterFromCache(apm, "limitassigndimrange");
        LOGGER.info("getSysParamLimitAssignDimRange paramValue: {}, class:{}.", paramValue,
            Objects.isNull(paramValue) ? "" : paramValue.getClass());
        // Only null counts as unset here; an empty value still reaches the comparison below and
        // yields false there.
        if (Objects.isNull(paramValue)) {
            return false;
        }
        return HRStringUtils.equals(Boolean.TRUE.toString(), paramValue.toString());
    }

    /**
     * 组装SQL查询Param,将set类型的数据全部提取并添加其他特殊参数
     */
    public static Object[] assembleParams(Set set, Object... otherParams) {
        // Set elements come first, in the set's iteration order, followed by otherParams in
        // argument order; e.g. a set iterating 1 then 2, plus otherParams ("A"), gives [1, 2,
        // "A"].
        ArrayList sqlParams = Lists.newArrayList(set);
        // The stream is sequential, so each add happens in argument order; the collected set is
        // discarded and only the side effect on sqlParams matters.
        Arrays.stream(otherParams).map(sqlParams::add).collect(Collectors.toSet());
        return sqlParams.toArray();
    }

    /**
     * 按 ID 集合生成 SQL 占位符串，如 (?,?,?)
     * @param idSet  ID 集合
     */
    public static String splitId(Set idSet) {
        // One ? per element: three IDs give (?,?,?), and an empty set gives ().
        return "(" + (String) idSet.stream().map(obj -> "?").collect(Collectors.joining(","))
                + ")";
    }

    /**
     * 空指针检查
     */
    public static Map<String, Object> nullGuard(Map<String, Object> customParam) {
        // A non-empty map is returned as the same instance, not a copy, so later writes through
        // the result change the caller's map.
        if (Objects.isNull(customParam) || customParam.size() == 0) {
            return Maps.newHashMapWithExpectedSize(16);
        }
        return customParam;
    }

    /**
     * 剔除非法参数,保留有效参数
     */
    public static Map<String, Object> trimInvalidParam(Map<String, Object> customParam) {
        if (Objects.isNull(customParam) || customParam.size() == 0) {
            return Maps.newHashMapWithExpectedSize(16);
        }
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(customParam.size());
        for (Map.Entry<String, Object> entry : customParam.entrySet()) {
            String key = entry.getKey();
            if (HRStringUtils.isEmpty(key)) {
                continue;
            }
            // Only the isLookUp flag and keys prefixed hr_dataperm_ survive, with their values as
            // given; e.g. {isLookUp=true, hr_dataperm_org=5, other=1} becomes {isLookUp=true,
            // hr_dataperm_org=5}.
            if (HRStringUtils.equals(key, "isLookUp") || key.startsWith("hr_dataperm_")) {
                result.put(key, entry.getValue());
            }
        }
        return result;
    }
}
