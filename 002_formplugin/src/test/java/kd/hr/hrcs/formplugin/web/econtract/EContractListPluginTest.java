/*
 * Drives the signing operations of the contract list from start to finish. Each operation runs on
 * one selected row and is judged by the messages it shows, by the row saved in the store, and by
 * the sign flow that SignFlowService finds for the contract number. Row 2000 is already signed,
 * and row 2001 has no contract number until it is sent to sign. The tests follow a contract
 * through voiding, sending to sign, the person's authorisation, the signer URL, preview and
 * cancellation. The template form test loads a separate session.
 */
package kd.hr.hrcs.formplugin.web.econtract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.ESignServer;
import kd.bos.host.FileStore;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.bussiness.service.esign.SignFlowService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EContractListPluginTest {

    /**
     * The voiding contract saved from the dialog must not reuse this number.
     */
    private static final String PRE_NO = "E20240101120000PREV0001";

    private ListView list;

    @BeforeEach
    void load() throws Exception {
        // The session's attachments are dropped before loading, and a PDF attachment is stored
        // directly instead.
        JSONObject session = JSON.parseObject(Files.readString(Path.of("../examples/econtractlist.json")));
        session.remove("attachments");
        Runner.load(session);
        FileStore.saveAttachment("hrcs/econtract/void.pdf", new ByteArrayInputStream("%PDF-1.4 void".getBytes(StandardCharsets.UTF_8)));
        list = Runner.openList("hrcs_contractest", null);
    }

    /**
     * Selects only pk, drains earlier messages, runs the operation and returns just the messages
     * it produced. A KDBizException thrown by the operation passes through to the caller.
     */
    private List<String> operate(Object pk, String key) {
        list.select(List.of(pk));
        Host.drainShown();
        list.invokeOperation(key);
        return Host.drainShown();
    }

    @Test
    void aSignedContractIsVoidedByTheContractSavedInTheDialogAndItsSignerUrlKept() {
        // Voiding opens a dialog for a new contract, and Host.top returns that dialog.
        operate(2000L, "abolishsignflow");
        FormView dialog = Host.top();
        // Map.of iterates in no defined order, so these fields are set in no fixed sequence.
        Map.of("name", "张三", "org", 100000L, "lawentity", 1100L, "templatetype", 1700L, "identitytype", 2100L,
                "attachmentfield", List.of(2200L), "handsignfronturl", "https://hr.example.com/done")
                .forEach((field, value) -> dialog.getModel().setValue(field, value));
        // Saving the dialog creates the voiding contract and fetches its signer URL at once.
        dialog.invokeOperation("save");
        List<String> shown = Host.drainShown();

        assertTrue(shown.contains("[hrcs_contractest] success: getHandSignUrl success"), shown::toString);
        // Finds the new row by leaving out the two preloaded rows, 2000 and 2001.
        DynamicObject saved = Store.query("hrcs_contractest", new QFilter("name", "=", "张三"), new QFilter("id", "not in", List.of(2000L, 2001L))).get(0);
        assertNotEquals(PRE_NO, saved.getString("number"));
        assertTrue(saved.getBoolean("authstatus"));
        // The sign task id is read from the extra map of the flow stored under the new number. It
        // must appear in the signer URL together with the front URL set in the dialog.
        String taskId = new SignFlowService().getExtMap(new SignFlowService().queryOneByNo(saved.getString("number"))).get("signTaskId");
        assertTrue(saved.getString("signurl").contains("/sign/" + taskId + "/person?redirectUrl=https://hr.example.com/done"), saved::toString);
        // the new contract is waiting to be signed and its signer URL comes again from the service
        assertTrue(operate(saved.getPkValue(), "querysignstatus").contains("[hrcs_contractest] tip: signing!"));
        assertTrue(operate(saved.getPkValue(), "gethandsignurl").contains("[hrcs_contractest] success: getHandSignUrl success"));
        // Preview shows one message that holds both a download link for this task and a mobile
        // preview link.
        assertTrue(operate(saved.getPkValue(), "previewanddown").stream().anyMatch(text -> text.contains("message: download:http")
                && text.contains("/download/" + taskId) && text.contains("previewmobile:http")));
        // a task is cancelled once; the flow is then cancelled
        assertTrue(operate(saved.getPkValue(), "contcancel").contains("[hrcs_contractest] success: success"));
        assertEquals("sign_canceled", new SignFlowService().queryOneByNo(saved.getString("number")).getString("signstatus"));
        // The second cancel fails, because the flow is already sign_canceled.
        assertTrue(operate(saved.getPkValue(), "contcancel").contains("[hrcs_contractest] tip: fail"));
    }

    @Test
    void statusAndCloudSignChecksReadTheSignFilesAndFlowsAndAContractWithoutNumberIsRefused() {
        assertTrue(operate(2000L, "querysignstatus").contains("[hrcs_contractest] success: sign success"));
        assertTrue(operate(2000L, "iskdcloudsign").contains("[hrcs_contractest] success:  success, isKDCloudSign = true"));
        // Row 2000 reports a cloud-signed contract and row 2001 does not.
        assertTrue(operate(2001L, "iskdcloudsign").contains("[hrcs_contractest] success:  success, isKDCloudSign = false"));
        // Row 2001 has no contract number yet, so the status query throws instead of showing a
        // message.
        assertEquals("contractNo is null", assertThrows(KDBizException.class, () -> operate(2001L, "querysignstatus")).getMessage());
        // the signed contract's task is not one the service knows, so no signer URL is had
        assertEquals("get getHandSignUrl error, unknown signTaskId: task-prev-01",
                assertThrows(KDBizException.class, () -> operate(2000L, "gethandsignurl")).getMessage());
        // The failed lookup leaves signurl empty.
        assertEquals("", Store.load("hrcs_contractest", 2000L).getString("signurl"));
    }

    @Test
    void toSignSendsTheRowsFilesOnceAndTheCompanySigningShowsTheDocuments() {
        // tosign creates the sign task. Because the person is not authorised yet, it shows this
        // tip instead of returning a signer URL.
        assertTrue(operate(2001L, "tosign").contains("[hrcs_contractest] tip: need auth and repeat getHandSignUrl"));
        DynamicObject row = Store.load("hrcs_contractest", 2001L);
        String taskId = new SignFlowService().getExtMap(new SignFlowService().queryOneByNo(row.getString("number"))).get("signTaskId");
        // The create request sent exactly one document, with docId 1.
        assertEquals(List.of("1"), ESignServer.lastRequest("/sign-task/create").getJSONArray("docs").stream()
                .map(doc -> ((JSONObject) doc).getString("docId")).collect(Collectors.toList()));
        // the person has not authorised yet: the auth URL back at the row's auth front URL, no signer URL
        assertTrue(row.getBoolean("ishandsign") && !row.getBoolean("authstatus"));
        assertTrue(row.getString("authurl").endsWith("?redirectUrl=https://hr.example.com/econtract/authdone"), row::toString);
        assertEquals("", row.getString("signurl"));
        // A second tosign on the same row only shows the repeat tip.
        assertTrue(operate(2001L, "tosign").contains("[hrcs_contractest] tip: repeat sign"));
        // Company signing shows a download link that names the same task.
        assertTrue(operate(2001L, "companysign").stream().anyMatch(text -> text.contains("message: download:http") && text.contains(taskId)));
    }

    @Test
    void aFileNamedWithoutALowerCasePdfEndingIsSentToSign() {
        DynamicObject file = Store.load("bd_attachment", 2200L);
        // With an upper-case .PDF name, the row is still sent, as the same auth tip shows.
        file.set("name", "解除协议.PDF");
        Store.save(file);
        assertTrue(operate(2001L, "tosign").contains("[hrcs_contractest] tip: need auth and repeat getHandSignUrl"));
    }

    @Test
    void theAuthStatusTurnsOnceThePersonOpensTheAuthUrlAndTheSignerUrlIsThenHad() throws Exception {
        operate(2001L, "tosign");
        // Until the auth URL is opened, the status stays authing and no signer URL can be had.
        assertTrue(operate(2001L, "queryauthstatus").contains("[hrcs_contractest] tip: authing!"));
        assertEquals("contractNo is null or unauth", assertThrows(KDBizException.class, () -> operate(2001L, "gethandsignurl")).getMessage());
        String authUrl = Store.load("hrcs_contractest", 2001L).getString("authurl");
        // Requesting the auth URL is what authorises the person on the e-sign host, and the
        // response body confirms it.
        assertEquals("authorized person2300", HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(authUrl)).build(),
                HttpResponse.BodyHandlers.ofString()).body());
        assertTrue(operate(2001L, "queryauthstatus").contains("[hrcs_contractest] success: auth success"));
        assertTrue(operate(2001L, "gethandsignurl").contains("[hrcs_contractest] success: getHandSignUrl success"));
        DynamicObject row = Store.load("hrcs_contractest", 2001L);
        assertTrue(row.getBoolean("authstatus") && row.getString("signurl").contains("/person?redirectUrl="), row::toString);
        // an authorised person's next contract comes with its signer URL at once
        row.set("ishandsign", false);
        Store.save(row);
        // The person is now authorised, so tosign returns the signer URL instead of the auth tip
        // seen earlier.
        assertTrue(operate(2001L, "tosign").contains("[hrcs_contractest] success: getHandSignUrl success"));
    }

    @Test
    void theTemplateFormChecksAndMatchesTheUploadedTemplatesKeywords() throws Exception {
        // Loads a separate session for the contract form and opens row 2002 in EDIT status.
        Runner.load(JSON.parseObject(Files.readString(Path.of("../examples/econtractform.json"))));
        FormView form = Runner.open("hrcs_contractest", kd.bos.bill.OperationStatus.EDIT, 2002L, null, null);
        Host.drainShown();
        // The keyword check refuses to run before a template has been uploaded.
        form.invokeOperation("keywordcheck");
        assertTrue(Host.drainShown().contains("[hrcs_contractest] error: 请先上传合同模板，再进行配置模板字段。"));
        Runner.upload(form, "attachmentpanelap", "../examples/econtract-template-ok.docx");
        // After the .docx template is uploaded to the attachment panel, matchword maps its ${...}
        // placeholders to common variables and shows the result as JSON, for example ${签约人} to
        // variable 702.
        form.invokeOperation("matchword");
        assertTrue(Host.drainShown().stream().anyMatch(s -> s.contains("\"wordField\":\"${签约人}\",\"commonVarId\":702")));
    }
}
