/*
 * Checks the API encryption switch on hrcs_encryptapiconfig. Turning encryptapi on or off asks for
 * confirmation: Cancel restores the old value, and Yes shows or hides the encryptscheme field.
 * Each test loads its own session, one with stored app parameters and one without. Field state is
 * read from the view's describe lines, such as "  hidden: encryptscheme".
 */
package kd.hr.hrcs.formplugin.web.encryptapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.Test;

class EncryptApiConfigPluginTest {

    private FormView open() {
        return Runner.open("hrcs_encryptapiconfig", OperationStatus.EDIT, null, null);
    }

    @Test
    void switchingOnAsksAndCancelRollsBack() {
        Runner.load(JSON.parseObject("{\"rows\": {\"hrcs_encryptscheme\": [{\"id\": 501, \"number\": \"SM4\"}]}}"));
        FormView view = open();
        // With no stored app parameters the switch starts off and the scheme field is hidden.
        assertTrue(view.describe().contains("  hidden: encryptscheme"));

        view.getModel().setValue("encryptapi", true);
        assertTrue(view.hasConfirm());
        // Cancel puts encryptapi back to false, clears the pending confirm and keeps the field
        // hidden.
        view.answer(MessageBoxResult.Cancel);
        assertEquals(false, view.getModel().getValue("encryptapi"));
        assertFalse(view.hasConfirm());
        assertTrue(view.describe().contains("  hidden: encryptscheme"));

        view.getModel().setValue("encryptapi", true);
        view.answer(MessageBoxResult.Yes);
        // After Yes the scheme becomes required and no field stays hidden, so save fails until
        // scheme 501 is set.
        assertTrue(view.describe().contains("  required: encryptscheme"));
        assertFalse(view.describe().stream().anyMatch(line -> line.contains("hidden")));
        assertFalse(view.invokeOperation("save").isSuccess());
        view.getModel().setValue("encryptscheme", 501L);
        assertTrue(view.invokeOperation("save").isSuccess());
    }

    @Test
    void switchingOffClearsAndHidesTheSchemeOnlyWhenConfirmed() {
        // The app parameters start with encryption on and scheme 501, so the field opens as
        // required.
        Runner.load(JSON.parseObject("{\"appParams\": {\"15NPDX/GJFOO\": {\"encryptapi\": true, \"encryptscheme\": 501}},"
                + "\"rows\": {\"hrcs_encryptscheme\": [{\"id\": 501, \"number\": \"SM4\"}]}}"));
        FormView view = open();
        assertTrue(view.describe().contains("  required: encryptscheme"));

        view.getModel().setValue("encryptapi", false);
        // Cancelling the switch-off keeps both the flag and scheme id 501.
        view.answer(MessageBoxResult.Cancel);
        assertEquals(true, view.getModel().getValue("encryptapi"));
        assertEquals(501L, view.getModel().getDataEntity().getLong("encryptscheme.id"));

        view.getModel().setValue("encryptapi", false);
        Host.drainShown();
        // Yes turns the flag off, clears the scheme and hides it. The answer itself is the only
        // message logged.
        view.answer(MessageBoxResult.Yes);
        assertEquals(false, view.getModel().getValue("encryptapi"));
        assertNull(view.getModel().getValue("encryptscheme"));
        assertTrue(view.describe().contains("  hidden: encryptscheme"));
        assertEquals(List.of("[hrcs_encryptapiconfig] answered Yes"), Host.drainShown());
    }
}
