package kd.hr.hrcs.bussiness.service.econtract;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Short messages about the billing registration: each is kept in `hrcs_chargesms` (template,
 * company, receiver, time) for the messaging service to send to the registration's contact
 * (or, for a contact change, the new contact given as {bosUserId, bosUserName}).
 */
public class ChargeMessageServiceHelper {

    private static final HRBaseServiceHelper SMS = new HRBaseServiceHelper("hrcs_chargesms");

    private ChargeMessageServiceHelper() {
    }

    /**
     * The sms row is only stored here. Sending is left to the messaging service reading
     * hrcs_chargesms.
     */
    public static void sendSms(String templateCode, DynamicObject register, Map<String, Object> user) {
        DynamicObject sms = SMS.generateEmptyDynamicObject();
        sms.set("templatecode", templateCode);
        sms.set("orgname", register.getString("orgname"));
        // With no user map the receiver is the registration's linkuser. With one, it is the map's
        // bosUserId, and bosUserName is not stored.
        Object receiver = user == null ? register.get("linkuser") : user.get("bosUserId");
        sms.set("receiver", receiver);
        sms.set("sendtime", new Date());
        SMS.saveOne(sms);
    }
}
