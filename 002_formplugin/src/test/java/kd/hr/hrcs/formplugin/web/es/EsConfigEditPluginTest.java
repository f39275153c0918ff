/*
 * Tests saving the search-server settings on hrcs_esconfig. The open helper reloads the session
 * with superuser 1001 and with user 1003, who holds a function permission on
 * hrcs_essyncschemecfig. It then sets the current user, fills the connection fields and drains
 * messages. With hrssEsSynFlag 1 the save is checked against a SearchServer on a local port; with
 * appid hrcs the user's permission is checked instead.
 */
package kd.hr.hrcs.formplugin.web.es;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.host.SearchServer;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.Test;

class EsConfigEditPluginTest {

    /**
     * The message expected when the connection test fails, both when nothing listens on the port
     * and when the password is wrong.
     */
    private static final String FAILED = "[hrcs_esconfig] message: ES环境连接失败，请检查并修改配置信息";

    private static FormView open(long user, Map<String, Object> params, int port, String password) {
        Runner.load(JSON.parseObject("{\"rows\": {\"perm_superuser\": [{\"id\": 1, \"user\": 1001}],"
                + "\"perm_userfuncperm\": [{\"id\": 2, \"user\": 1003, \"bizapp\": \"hrcs\", \"entitytype\": \"hrcs_essyncschemecfig\", \"permitem\": \"2R3847N2WYFX\"}]}}"));
        RequestContext.get().setCurrUserId(user);
        FormView view = Runner.open("hrcs_esconfig", OperationStatus.ADDNEW, null, params);
        view.getModel().setValue("ip", "127.0.0.1");
        view.getModel().setValue("port", port);
        view.getModel().setValue("username", "elastic");
        view.getModel().setValue("password", password);
        Host.drainShown();
        return view;
    }

    @Test
    void saveTestsTheConnectionAndRefusesWhenNothingListens() {
        SearchServer.start(19291, "elastic", "es-secret");
        // The password is passed in its {enc} form, and save succeeds against the server started
        // just above.
        FormView view = open(1001L, Map.of("hrssEsSynFlag", "1"), 19291, "{enc}ZXMtc2VjcmV0");
        assertTrue(view.invokeOperation("save").isSuccess());

        view.getModel().setValue("port", 19292);
        // Nothing listens on port 19292, so save fails with FAILED.
        assertFalse(view.invokeOperation("save").isSuccess());
        assertTrue(Host.drainShown().contains(FAILED));

        view.getModel().setValue("port", 19291);
        // Back on the right port, a plain wrong password also fails the test.
        view.getModel().setValue("password", "wrong");
        assertFalse(view.invokeOperation("save").isSuccess());
        assertTrue(Host.drainShown().contains(FAILED));
    }

    @Test
    void withoutTheFlagSaveDoesNotTestTheConnection() {
        // With no custom parameters, save succeeds even though nothing listens on 19293.
        FormView view = open(1001L, null, 19293, "x");
        assertTrue(view.invokeOperation("save").isSuccess());
    }

    @Test
    void onlyUsersWithTheSchemePermissionMaySave() {
        // User 1002 is neither superuser nor permitted, so save is refused. User 1003 holds the
        // scheme permission and saves with no error logged.
        FormView view = open(1002L, Map.of("appid", "hrcs"), 19293, "x");
        assertFalse(view.invokeOperation("save").isSuccess());
        assertTrue(Host.drainShown().contains("[hrcs_esconfig] error: 你没有此操作权限"));

        assertTrue(open(1003L, Map.of("appid", "hrcs"), 19293, "x").invokeOperation("save").isSuccess());
        assertFalse(Host.drainShown().stream().anyMatch(line -> line.contains("error")));
    }
}
