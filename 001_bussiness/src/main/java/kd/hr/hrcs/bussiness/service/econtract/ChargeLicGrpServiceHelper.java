package kd.hr.hrcs.bussiness.service.econtract;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Licence groups of a billing registration (`hrcs_chargelicgrp`): a new registration gets the
 * default group.
 */
public class ChargeLicGrpServiceHelper {

    public static final String DEFAULT_GROUP = "default";
    private static final HRBaseServiceHelper LIC_GRP = new HRBaseServiceHelper("hrcs_chargelicgrp");

    private ChargeLicGrpServiceHelper() {
    }

    /** Adds the default licence group to the registration, once. */
    public static void saveNewDetail(long chargeRegisterId) {
        // Checking first makes repeated calls add nothing. A registration keeps a single default
        // group row.
        if (LIC_GRP.isExists(new QFilter[] {new QFilter("chargeregister", QFilter.equals, chargeRegisterId),
                new QFilter("licgroup", QFilter.equals, DEFAULT_GROUP)})) {
            return;
        }
        DynamicObject detail = LIC_GRP.generateEmptyDynamicObject();
        // The registration is referenced by its id.
        detail.set("chargeregister", chargeRegisterId);
        detail.set("licgroup", DEFAULT_GROUP);
        detail.set("createtime", new Date());
        LIC_GRP.saveOne(detail);
    }
}
