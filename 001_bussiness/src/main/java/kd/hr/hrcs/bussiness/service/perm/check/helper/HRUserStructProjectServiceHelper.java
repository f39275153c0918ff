/*
 * Finds the structure projects a user is authorized for on an entity property. It resolves the
 * cascaded property key, then queries the configured structure project ids and stores them in
 * customParam, which must be non-null and mutable. customParam then goes to the admin-org
 * authorization call. With all-org permission every configured project is returned. Otherwise the
 * method returns the distinct projects of the authorized orgs.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.AuthorizedStructResult;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hrcs.bussiness.servicehelper.perm.OrgTeamStructProjectServiceHelper;

public class HRUserStructProjectServiceHelper {

    public static AuthorizedStructResult calUserStructProjects(Long userId, String appId,
        String entityNumber, String permItemId, String propKey, String methodSource,
        Map<String, Object> customParam) {

        String cascadeFullPropKey =
            OrgTeamStructProjectServiceHelper.queryCascadeFullPropKey(entityNumber, propKey, methodSource);
        List<Long> structProjects =
            OrgTeamStructProjectServiceHelper.queryStructIdsFromHaos(entityNumber, cascadeFullPropKey, customParam);
        // The key embeds propKey, so lookups for different properties in one customParam do not
        // overwrite each other.
        customParam.put("hr_dataperm_structprojectid_prop_" + propKey, structProjects);

        AuthorizedOrgResultWithSub authorizedOrgResultWithSub = HRAdminOrgServiceHelper
            .getAuthorizedAdminOrgArraysWithSubInfo(userId, appId, entityNumber, permItemId,
                propKey, methodSource, customParam);
        if (authorizedOrgResultWithSub.isHasAllOrgPerm()) {
            return new AuthorizedStructResult(false, Lists.newArrayList(structProjects));
        }
        List<OrgSubInfo> hasPermOrgsWithSub = authorizedOrgResultWithSub.getHasPermOrgsWithSub();
        // Collected into a set first so a project shared by several authorized orgs is returned
        // once.
        Set<Long> hasPermStructs = hasPermOrgsWithSub.stream()
            .map(orgSubInfo -> orgSubInfo.getStructProjectId()).collect(Collectors.toSet());
        return new AuthorizedStructResult(false, Lists.newArrayList(hasPermStructs));
    }
}
