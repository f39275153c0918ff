/*
 * Tests the service test form, which calls a method chosen by class and method name with arguments
 * parsed from a JSON array and shows the JSON of its return value, for super users only.
 */
package kd.hr.hrcs.formplugin.web.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.host.Runner;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.Test;

class ServiceTestPluginTest {

    @Test
    void callsTheNamedMethodWithTheJsonArguments() {
        // The current user is 1002 but only 1001 is a super user, so the first click is refused.
        Runner.load(JSON.parseObject("{\"user\": {\"id\": 1002}, \"rows\": {\"perm_superuser\": [{\"id\": 1, \"user\": 1001}]}}"));
        FormView view = Runner.open("hrcs_servicetest", OperationStatus.ADDNEW, null, null);
        assertEquals("你没有此操作权限", assertThrows(KDBizException.class, () -> view.click("btnok")).getMessage());
        RequestContext.get().setCurrUserId(1001L);
        // The form opens with a default class and method already filled in.
        assertEquals("kd.hr.hrcs.mservice.HRCSMsgService", view.getModel().getValue("classname"));
        assertEquals("saveMsgSubscriberList", view.getModel().getValue("methodname"));

        view.getModel().setValue("classname", "kd.hr.hrcs.formplugin.common.ComPrompts");
        view.getModel().setValue("methodname", "EnableTitle");
        view.getModel().setValue("paramsstr_tag", "[5, 3, 2]");
        view.click("btnok");
        // The return value is shown as JSON text, hence the quotes around the string.
        assertEquals("\"共操作5条数据，启用成功3条，失败2条。\"", view.getModel().getValue("returnvalue"));

        // With two arguments no method EnableTitle matches, so the call fails with a not-match
        // message.
        view.getModel().setValue("paramsstr_tag", "[5, 3]");
        KDBizException error = assertThrows(KDBizException.class, () -> view.click("btnok"));
        assertEquals("method EnableTitle is not match in the class kd.hr.hrcs.formplugin.common.ComPrompts", error.getMessage());
    }
}
