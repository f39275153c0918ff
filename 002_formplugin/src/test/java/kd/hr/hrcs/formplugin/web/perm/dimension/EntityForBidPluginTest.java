/*
 * Drives the forbid configuration form, opened as a new form on the rows of
 * examples/entityforbid.json with the session's steps removed. The form lists candidate rows in
 * entryentity, filtered by forbidtype, and pending or saved rows in assignedentryentity. The add
 * operation moves selected candidates across, remove takes them back, and save writes the assigned
 * rows to hrcs_entityforbid. The tests check the filtering, the type-change confirm, saving and
 * deleting, and the close confirm.
 */
package kd.hr.hrcs.formplugin.web.perm.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.bos.orm.query.QFilter;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The forbid configuration form (EntityForBidPlugin) on the rows of examples/entityforbid.json. */
class EntityForBidPluginTest {

    private FormView view;

    @BeforeEach
    void load() throws IOException {
        // The path is resolved against the working directory, so the examples folder must sit one
        // level above it.
        JSONObject session = JSON.parseObject(new String(Files.readAllBytes(Paths.get("../examples/entityforbid.json")), StandardCharsets.UTF_8));
        // Only the data is loaded; dropping the steps lets each test drive the form itself.
        session.remove("steps");
        Runner.load(session);
        view = Runner.open("hrcs_entityforbidcfg", OperationStatus.ADDNEW, null, null);
        // Drains what opening the form showed, so each test's checks see only lines from its own
        // actions.
        Host.drainShown();
    }

    /**
     * Describes each row of an entry as the ids of the given base-data fields joined by /; for
     * example, bizapp and entity give hrpi/hrpi_employee.
     */
    private List<String> rows(String entry, String... fields) {
        return view.getModel().getEntryEntity(entry).stream()
                .map(row -> java.util.Arrays.stream(fields).map(f -> row.getString(f + ".id")).collect(Collectors.joining("/")))
                .collect(Collectors.toList());
    }

    @Test
    void opensOnDeployedHrAppsAndEntitiesLeaveOutForbiddenOnes() {
        // Before a type is chosen, the rows list the deployed HR apps, with hrpi before hrcs.
        assertEquals(List.of("hrpi", "hrcs"), rows("entryentity", "bizapp"));
        // Type 1 lists the entities of each app and leaves out those already forbidden.
        view.getModel().setValue("forbidtype", "1");
        assertEquals(List.of("hrpi/hrpi_employee", "hrpi/hrpi_extbill", "hrcs/hrcs_rptdyn"), rows("entryentity", "bizapp", "entity"));
    }

    @Test
    void permItemsLeaveOutForbiddenAndRelatedMainItems() {
        // Type 5 lists the permission items of each app and entity.
        view.getModel().setValue("forbidtype", "5");
        // Each app drops only its own related items: view in hrpi (an entry row), edit in hrcs (the main item).
        assertEquals(List.of("hrpi/hrpi_employee/PI_EDIT", "hrcs/hrcs_rptdyn/PI_VIEW", "hrcs/hrpi_employee/PI_VIEW",
                "hrcs/hrpi_employee/PI_DEL"), rows("entryentity", "bizapp", "entity", "permitemid"));
    }

    @Test
    void typeChangeWithAssignedRowsAsksAndNoRestores() {
        view.getModel().setValue("forbidtype", "1");
        ((EntryGrid) view.getControl("entryentity")).selectRows(new int[]{0}, 0);
        // Adding row 0 creates a pending assigned row, so the next type change must ask before
        // clearing it.
        view.invokeOperation("add");
        view.getModel().setValue("forbidtype", "4");
        assertTrue(Host.drainShown().stream().anyMatch(s -> s.contains("切换类型将清空已选的数据")));
        // Answering No restores type 1 and keeps the assigned row.
        view.answer(MessageBoxResult.No);
        assertEquals("1", view.getModel().getValue("forbidtype"));
        assertEquals(List.of("hrpi/hrpi_employee"), rows("assignedentryentity", "assignedapp", "assignedentity"));
    }

    @Test
    void addRemoveAndSaveStoreThePendingRows() {
        view.getModel().setValue("forbidtype", "1");
        EntryGrid grid = view.getControl("entryentity");
        // Under type 1, rows 0 and 2 are hrpi/hrpi_employee and hrcs/hrcs_rptdyn. Removing
        // assigned row 0 before the save leaves only hrcs_rptdyn to be stored.
        grid.selectRows(new int[]{0, 2}, 0);
        view.invokeOperation("add");
        ((EntryGrid) view.getControl("assignedentryentity")).selectRows(new int[]{0}, 0);
        view.invokeOperation("remove");
        view.invokeOperation("save");
        // Reads back the saved forbids of type 1 created by user 1001.
        DynamicObject[] saved = new HRBaseServiceHelper("hrcs_entityforbid").queryOriginalArray("entitytypeid.id",
                new QFilter[]{new QFilter("forbidtype", "=", "1"), new QFilter("creator", "=", 1001L)});
        assertEquals(1, saved.length);
        assertEquals("hrcs_rptdyn", saved[0].getString("entitytypeid.id"));
        // A saved row removed and saved again is deleted from the store.
        ((EntryGrid) view.getControl("assignedentryentity")).selectRows(new int[]{0}, 0);
        view.invokeOperation("remove");
        view.invokeOperation("save");
        assertEquals(0, new HRBaseServiceHelper("hrcs_entityforbid").queryOriginalArray("id",
                new QFilter[]{new QFilter("forbidtype", "=", "1"), new QFilter("creator", "=", 1001L)}).length);
    }

    @Test
    void saveWithNothingIsRefusedAndCloseWithPendingRowsAsks() {
        // Emptying the assigned rows leaves save nothing to store, so it must refuse.
        view.getModel().deleteEntryData("assignedentryentity");
        view.invokeOperation("save");
        assertTrue(Host.drainShown().stream().anyMatch(s -> s.contains("请选择数据")));
        ((EntryGrid) view.getControl("entryentity")).selectRows(new int[]{0}, 0);
        // A pending added row makes close ask whether to exit, and Yes closes the view.
        view.invokeOperation("add");
        view.close();
        assertTrue(Host.drainShown().stream().anyMatch(s -> s.contains("是否退出")));
        view.answer(MessageBoxResult.Yes);
        assertTrue(view.isClosed());
    }
}
