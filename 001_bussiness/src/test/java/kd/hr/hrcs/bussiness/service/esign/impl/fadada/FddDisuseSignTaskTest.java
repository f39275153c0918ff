/*
 * Drives FddDisuseSignTask.abolish against the rows of examples/esign.json, with the host's stub
 * e-sign server and attachment store standing in for the service. The main test uploads a saved
 * PDF, then checks both what the call leaves behind (the sign file and sign flow records and their
 * ext params) and the JSON body posted to /sign-task/abolish. The other tests cover a template
 * with no personal signer and the cases that end in KDBizException.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.bos.host.ESignServer;
import kd.bos.host.FileStore;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hr.hrcs.bussiness.service.esign.SignFileService;
import kd.hr.hrcs.bussiness.service.esign.SignFlowService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FddDisuseSignTaskTest {

    /**
     * Number of the earlier contract whose task is voided; it has the same shape as the new
     * numbers, "E", then 14 digits, then 8 letters or digits.
     */
    private static final String PRE_NO = "E20240101120000PREV0001";

    @BeforeEach
    void load() throws Exception {
        // The session's "attachments" key is dropped before loading, and the one PDF the tests
        // upload is saved afterwards, so "missing.pdf" is absent from the store.
        JSONObject session = JSON.parseObject(Files.readString(Path.of("../examples/esign.json")));
        session.remove("attachments");
        Runner.load(session);
        FileStore.saveAttachment("hrcs/econtract/void.pdf", new ByteArrayInputStream("%PDF-1.4 void".getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Either templateTypeId or templateId selects the signing setup; passing both as null is one
     * of the refusals.
     */
    private static SignReqParam request(Long templateTypeId, Long templateId, String path) {
        SignReqParam req = new SignReqParam(100000L, templateId, templateTypeId, false);
        req.setLawEntityId(1100L);
        req.setFileName("解除协议");
        req.addFile("解除协议", path);
        req.setName("张三");
        req.setIdentity("E12345678");
        req.setIdentityType("1020");
        // The sign URL returned must end with this address, which the first test checks.
        req.setHandSignFrontUrl("https://hr.example.com/done");
        return req;
    }

    @Test
    void abolishUploadsTheVoidDocumentAndStartsATaskVoidingThePreviousOne() {
        SignRespParam resp = new FddDisuseSignTask().abolish(PRE_NO, request(1700L, null, "hrcs/econtract/void.pdf"));

        assertTrue(resp.getContractNo().matches("E\\d{14}[A-Za-z0-9]{8}"), resp.getContractNo());
        assertTrue(resp.getHandSignUrl().contains("/sign/task") && resp.getHandSignUrl().endsWith("https://hr.example.com/done"));
        SignFileService files = new SignFileService();
        // The sign file found by the new number points to sign config 1300, chosen through
        // template type 1700.
        assertEquals(1300L, files.queryOneByNo(resp.getContractNo()).getLong("signconfig.id"));
        Map<String, String> fileParams = files.getExtMap(files.queryOneByNo(resp.getContractNo()));
        // Proves the uploaded bytes are the saved PDF's bytes; the ext param keys end in 1 for the
        // first and only file.
        assertEquals("%PDF-1.4 void", new String(ESignServer.uploaded(fileParams.get("fddFileUrl1")), StandardCharsets.UTF_8));
        SignFlowService flows = new SignFlowService();
        Map<String, String> flowParams = flows.getExtMap(flows.queryOneByNo(resp.getContractNo()));
        assertEquals(resp.getHandSignUrl(), flowParams.get("personSignUrl"));

        JSONObject sent = ESignServer.lastRequest("/sign-task/abolish");
        assertEquals("task-prev-01", sent.getString("signTaskId"));
        assertEquals("open-corp-01", sent.getJSONObject("abolishedInitiator").getString("initiatorId"));
        assertEquals(resp.getContractNo(), sent.getString("transReferenceId"));
        assertEquals("scene-01", sent.getString("businessId"));
        // The document id sent is the file id that processing returned and that was stored as
        // "fileId1".
        assertEquals(fileParams.get("fileId1"), sent.getJSONArray("docs").getJSONObject(0).getString("docFileId"));
        assertEquals(List.of("person1", "corp1"), sent.getJSONArray("docs").getJSONObject(0).getJSONArray("docFields")
                .stream().map(field -> ((JSONObject) field).getString("fieldId")).toList());
        JSONObject person = sent.getJSONArray("actors").getJSONObject(0);
        assertEquals("passport", person.getJSONObject("actor").getString("certType"));
        JSONObject corp = sent.getJSONArray("actors").getJSONObject(1);
        assertEquals("示例科技有限公司", corp.getJSONObject("actor").getString("actorName"));
        assertEquals(880001L, corp.getJSONArray("signFields").getJSONObject(0).getLongValue("sealId"));
        assertTrue(corp.getJSONObject("signConfigInfo").getBooleanValue("requestVerifyFree"));
    }

    @Test
    void aUnitOnlyTemplateHasNoPersonToSign() {
        var template = Store.load("hrcs_econtemplate", 1600L);
        // Turning template 1600 into signtype "1" removes the personal signer, so no hand sign URL
        // is returned and only one actor is sent.
        template.set("signtype", "1");
        Store.save(template);
        SignRespParam resp = new FddDisuseSignTask().abolish(PRE_NO, request(null, 1600L, "hrcs/econtract/void.pdf"));
        assertNull(resp.getHandSignUrl());
        assertEquals(1, ESignServer.lastRequest("/sign-task/abolish").getJSONArray("actors").size());
    }

    @Test
    void refusals() {
        FddDisuseSignTask task = new FddDisuseSignTask();
        assertEquals("createSignFlow error,signTaskId of the task to abolish is required", assertThrows(KDBizException.class,
                () -> task.abolish("E20240101120000NOFLOW01", request(1700L, null, "hrcs/econtract/void.pdf"))).getMessage());
        assertEquals("签署配置和签署类型都为空", assertThrows(KDBizException.class,
                () -> task.abolish(PRE_NO, request(null, null, "hrcs/econtract/void.pdf"))).getMessage());
        // Any KDBizException passes here; the message for a missing attachment is not pinned down.
        assertThrows(KDBizException.class, () -> task.abolish(PRE_NO, request(1700L, null, "hrcs/econtract/missing.pdf")));
        // Comes last because, once the server address property is cleared, any later abolish in
        // this method would fail on it as well.
        System.clearProperty(FddConfig.SERVER_URL_PROPERTY);
        assertEquals("未设置电子签章服务地址", assertThrows(KDBizException.class,
                () -> task.abolish(PRE_NO, request(1700L, null, "hrcs/econtract/void.pdf"))).getMessage());
    }
}
