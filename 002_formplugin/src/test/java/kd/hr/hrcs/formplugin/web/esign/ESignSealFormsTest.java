/*
 * Tests the e-sign seal forms against rows from examples/esignseal.json: the company seal form
 * hrcs_esigncoseal and the authorisation form hrcs_esignsealauth. The seal form takes its
 * provider, company and app from the spId, corporateNumber and appNumber parameters. It shows or
 * requires fields according to the seal kind and the seal's status. Authorising seals stores
 * waiting rows and opens the provider's URL; it refuses seals of two companies and skips seals
 * already authorised.
 */
package kd.hr.hrcs.formplugin.web.esign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ESignSealFormsTest {

    @BeforeEach
    void load() throws Exception {
        Runner.load(JSON.parseObject(Files.readString(Path.of("../examples/esignseal.json"))));
    }

    /**
     * Builds the auth form's parameters: provider 1200, the company number, app APP01 and the seal
     * ids as a JSON array.
     */
    private static FormView openAuth(String corporateNumber, Long... sealIds) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("spId", 1200L);
        params.put("corporateNumber", corporateNumber);
        params.put("appNumber", "APP01");
        params.put("sealIds", new JSONArray(List.of((Object[]) sealIds)));
        return Runner.open("hrcs_esignsealauth", OperationStatus.ADDNEW, null, params);
    }

    @Test
    void aNewCompanySealTakesItsCompanyAndAppAndALegalNameSealNeedsNoType() {
        FormView view = Runner.open("hrcs_esigncoseal", OperationStatus.ADDNEW, null,
                Map.of("spId", 1200L, "corporateNumber", "LE01", "appNumber", "APP01"));
        // A new company seal requires sealtype until the legal-name kind larseal is chosen, which
        // hides it.
        assertTrue(view.describe().contains("  required: sealtype"));
        view.getModel().setValue("number", "SEAL04");
        view.getModel().setValue("sealsortradiogrp", "larseal");
        assertTrue(view.describe().contains("  hidden: sealtype"));
        Host.drainShown();
        assertTrue(view.invokeOperation("save").isSuccess());
        // Saving clears the operation rule cache and then closes the form.
        assertTrue(Host.drainShown().containsAll(List.of("operation rule cache cleared", "[hrcs_esigncoseal] closed")));
        DynamicObject saved = Store.query("hrcs_esigncoseal", new QFilter("number", "=", "SEAL04")).get(0);
        // The numbers passed in resolve to provider 1200, company 1100 for LE01, and app 1300.
        assertEquals(1200L, saved.getLong("esignsp.id"));
        assertEquals(1100L, saved.getLong("corporate.id"));
        assertEquals(1300L, saved.getLong("esignapp.id"));
    }

    @Test
    void sealPictureIsEditableOnlyWhenNewOrRejected() {
        // Seal 1501 opens with its picture disabled, while seal 1502 opens with nothing disabled.
        assertTrue(Runner.open("hrcs_esigncoseal", OperationStatus.EDIT, 1501L, null).describe().contains("  disabled: sealpic"));
        assertFalse(Runner.open("hrcs_esigncoseal", OperationStatus.EDIT, 1502L, null).describe().stream()
                .anyMatch(line -> line.contains("disabled")));
    }

    @Test
    void authorisingSealsOpensTheProvidersConfirmationAndKeepsWaitingRows() {
        // LE02 is passed, yet the auth company is 1100.
        FormView view = openAuth("LE02", 1500L, 1502L);
        assertEquals(1100L, view.getModel().getDataEntity().getLong("authcompany.id"));
        Host.drainShown();
        view.invokeOperation("save");
        List<String> shown = Host.drainShown();
        // Save opens a local URL that ends with the open corp id and the provider-side ids of both
        // seals, in order.
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("[hrcs_esignsealauth] opens url: http://127.0.0.1:")
                && line.endsWith("openCorpId=open-corp-01&sealIds=880001,880003")), shown::toString);
        List<DynamicObject> rows = Store.query("hrcs_esignsealauth");
        assertEquals(2, rows.size());
        // Two rows are stored, and the first is waiting with authstatus 0 and has the current user
        // 1001 as creator.
        assertEquals("0", rows.get(0).getString("authstatus"));
        assertEquals(1001L, rows.get(0).getLong("creator.id"));
    }

    @Test
    void sealsOfTwoCompaniesAreRefusedAndAuthorisedOnesSkipped() {
        Host.drainShown();
        // Seals 1500 and 1501 belong to different companies, so save fails with a tip and stores
        // nothing.
        assertFalse(openAuth("LE01", 1500L, 1501L).invokeOperation("save").isSuccess());
        assertTrue(Host.drainShown().contains("[hrcs_esignsealauth] tip: 只支持选择一个企业授权，请重新选择。"));
        assertTrue(Store.query("hrcs_esignsealauth").isEmpty());

        openAuth("LE01", 1500L, 1502L).invokeOperation("save");
        DynamicObject first = Store.query("hrcs_esignsealauth", new QFilter("seal", "=", 1500L)).get(0);
        // Once seal 1500 is marked authorised, the next save skips it, so only seal 1502 gets a
        // second row.
        first.set("authstatus", "1");
        Store.save(first);
        openAuth("LE01", 1500L, 1502L).invokeOperation("save");
        assertEquals(1, Store.query("hrcs_esignsealauth", new QFilter("seal", "=", 1500L)).size());
        assertEquals(2, Store.query("hrcs_esignsealauth", new QFilter("seal", "=", 1502L)).size());
    }
}
