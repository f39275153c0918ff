/*
 * Tests the billing register form hrcs_chargeregister: registering a tenant with the billing
 * service, changing the contact, unbinding, and the verification-code countdown. Each test loads a
 * JSON session from examples and opens the form in edit mode. The billing server answers every
 * call as not registered until a test calls ChargeServer.answerRegistered(true). Messages the form
 * shows are gathered by Host and read back with drainShown.
 */
package kd.hr.hrcs.formplugin.web.econtract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CountDown;
import kd.bos.host.ChargeServer;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.common.cache.HRAppCache;
import org.junit.jupiter.api.Test;

class ChargeRegisterPluginTest {

    /**
     * No primary key is given, so the form finds its record itself, as the reopen check below
     * shows.
     */
    private static FormView open(String session) throws Exception {
        Runner.load(JSON.parseObject(Files.readString(Path.of("../examples/" + session + ".json"))));
        return Runner.open("hrcs_chargeregister", OperationStatus.EDIT, null, null);
    }

    /**
     * Fills each field the register operation checks; the token here passes where the lowercase
     * one in the next test fails.
     */
    private static void fill(FormView view) {
        view.getModel().setValue("username", "hr-admin");
        view.getModel().setValue("password", "Passw0rd");
        view.getModel().setValue("orgname", "示例科技有限公司");
        view.getModel().setValue("orgsimplename", "示例科技");
        view.getModel().setValue("accesstoken", "Abcdef123456!@#x");
        view.getModel().setValue("email", "hr-admin@example.com");
        view.getModel().setValue("linkuser", 1002L);
    }

    @Test
    void registeringIsRefusedByTheBillingServiceUntilTheTenantHasPaid() throws Exception {
        FormView view = open("chargeregister");
        fill(view);
        // Earlier messages are cleared so the list read after the operation holds only its own.
        Host.drainShown();
        view.invokeOperation("register");
        List<String> shown = Host.drainShown();
        // The billing refusal shows as an error counting 9 tries left, and nothing is saved.
        assertTrue(shown.contains("[hrcs_chargeregister] error: 错误：企业未注册计费服务或未付费，剩余次数：9次，请输入正确的云通行证账户和密码"), shown::toString);
        assertEquals("", view.getModel().getDataEntity().getString("userstatus"));
        assertTrue(Store.query("hrcs_chargeregister").isEmpty());
        assertTrue(Store.load("openapi_3rdapps", 2001L).getString("syspwd").contains("$"));

        // Only now does the billing server answer as registered, and the same register goes
        // through.
        ChargeServer.answerRegistered(true);
        view.invokeOperation("register");
        DynamicObject saved = Store.query("hrcs_chargeregister").get(0);
        assertEquals("1", saved.getString("userstatus"));
        // The server builds key, id and secret from the tenant id, here hrcs, since the request
        // sends no service_id.
        assertEquals("key-hrcs", saved.getString("servicekey"));
        assertEquals("svc-hrcs", saved.getString("serviceid"));
        assertEquals("secret-hrcs", saved.getString("secretKey"));
        // Registration also saves a licence group and an SMS record for contact 1002 with the
        // reregistration template.
        assertEquals("default", Store.query("hrcs_chargelicgrp").get(0).getString("licgroup"));
        DynamicObject sms = Store.query("hrcs_chargesms").get(0);
        assertEquals("hrcs_charge_enterprise_reregistration_remind", sms.getString("templatecode"));
        assertEquals(1002L, sms.getLong("receiver.id"));
        FormView reopened = Runner.open("hrcs_chargeregister", OperationStatus.EDIT, null, null);
        assertEquals(saved.getPkValue(), reopened.getModel().getDataEntity().getPkValue());
        // Once registered, the reopened form hides register but not unbind.
        assertTrue(reopened.describe().stream().anyMatch(line -> line.startsWith("  hidden: ") && line.contains("register")
                && !line.contains("unbind")));
    }

    @Test
    void tokenAndFieldChecksAndTheDailyLock() throws Exception {
        FormView view = open("chargeregister");
        fill(view);
        // A token of only lowercase letters and digits fails the register.
        view.getModel().setValue("accesstoken", "abcdefgh12345678");
        assertFalse(view.invokeOperation("register").isSuccess());
        view.getModel().setValue("accesstoken", "Abcdef123456!@#x");
        // An e-mail of 321 characters is refused.
        view.getModel().setValue("email", "a".repeat(321));
        assertFalse(view.invokeOperation("register").isSuccess());
        view.getModel().setValue("email", "hr-admin@example.com");
        // A count of 10 in the app cache locks registering for the day, and the check below shows
        // the billing server is not called at all.
        HRAppCache.get("hrcs").put("charge_register_hrcs", 10);
        Host.drainShown();
        view.invokeOperation("register");
        List<String> shown = Host.drainShown();
        assertTrue(shown.contains("[hrcs_chargeregister] error: 错误次数已超过10次，注册服务暂时锁定，请于次日重新注册"), shown::toString);
        assertFalse(shown.stream().anyMatch(line -> line.startsWith("billing service")));
    }

    @Test
    void theContactChosenInTheDialogIsSavedAndToldBySms() throws Exception {
        FormView view = open("chargebind");
        // changelinkuser opens the hrcs_chargelinkuser dialog on top of the form.
        view.invokeOperation("changelinkuser");
        FormView dialog = Host.top();
        assertEquals("hrcs_chargelinkuser", dialog.getEntityId());
        dialog.returnDataToParent(Map.of("bosUserId", 1002L, "bosUserName", "王联系"));
        Host.drainShown();
        // The parent acts when the dialog closes: the contact is saved and the change SMS recorded
        // then.
        dialog.close();
        assertTrue(Host.drainShown().contains("[hrcs_chargeregister] success: 变更成功，企业信息注册联系人已从管理员变更为王联系"));
        assertEquals(1002L, Store.load("hrcs_chargeregister", 3001L).getLong("linkuser.id"));
        assertEquals("hrcs_charge_linkname_change_remind", Store.query("hrcs_chargesms").get(0).getString("templatecode"));
    }

    @Test
    void anUnbindThatTheBillingServiceRefusesKeepsTheAccountBound() throws Exception {
        Runner.load(JSON.parseObject(Files.readString(Path.of("../examples/chargebind.json"))));
        DynamicObject bound = Store.load("hrcs_chargeregister", 3001L);
        // The bound state is written into the store before opening, so the form opens on a
        // registration with status 1 and a tid.
        bound.set("userstatus", "1");
        bound.set("tid", "TID-1");
        Store.save(bound);
        FormView view = Runner.open("hrcs_chargeregister", OperationStatus.EDIT, null, null);
        Host.drainShown();
        view.invokeOperation("unbind");
        // The billing server still answers not registered, so unbind fails and the status stays 1.
        assertTrue(Host.drainShown().contains("[hrcs_chargeregister] error: 企业未注册计费服务或未付费"));
        assertEquals("1", Store.load("hrcs_chargeregister", 3001L).getString("userstatus"));
    }

    @Test
    void verificationCodeCountsDownAndIsThrottled() throws Exception {
        FormView view = open("chargebind");
        ChargeServer.answerRegistered(true);
        view.getModel().setValue("password", "Passw0rd");
        view.invokeOperation("getcode");
        // After a code is sent, getcode stays disabled until the countdown ends.
        assertTrue(view.describe().stream().anyMatch(line -> line.startsWith("  disabled: ") && line.contains("getcode")));
        Host.drainShown();
        // A second request during the countdown is refused with a tip.
        assertFalse(view.invokeOperation("getcode").isSuccess());
        assertTrue(Host.drainShown().contains("[hrcs_chargeregister] tip: 操作频繁，请稍后再试"));
        ((CountDown) view.getControl("countdownap")).fireCountDownEnd();
        // Ending the countdown lifts the lock on getcode.
        assertFalse(view.describe().stream().anyMatch(line -> line.startsWith("  disabled: ") && line.contains("getcode")));
    }
}
