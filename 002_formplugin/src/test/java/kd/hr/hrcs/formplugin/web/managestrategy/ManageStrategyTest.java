/*
 * Tests the org, employee and project-employee strategies set up from strategy.json through
 * PermDimensionSession. The areas covered are the initialisation services, the company and group
 * look-ups, dispatch to the class named by a strategy type, and the edit forms. They also cover
 * the project strategy list and tree, and the sync helpers that run when orgs are disabled,
 * re-enabled, re-parented or given a new HR unit. Several tests run InitEmpStrategyServiceImpl
 * first, because project and sub-org strategies take their HR unit from the employee strategy of
 * an ancestor org. Helper methods at the end read the disabled fields from a view and wait for the
 * background initialisation flag.
 */
package kd.hr.hrcs.formplugin.web.managestrategy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.bussiness.service.StrategyServiceHelper;
import kd.hr.hrcs.bussiness.strategy.impl.InitEmpStrategyServiceImpl;
import kd.hr.hrcs.bussiness.strategy.impl.InitOrgStrategyServiceImpl;
import kd.hr.hrcs.bussiness.strategy.impl.InitProjEmpStrategyServiceImpl;
import kd.hr.hrcs.formplugin.web.perm.dimension.PermDimensionSession;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Strategy initialisation, the company look-up, strategy classes by name and the strategy edit form (examples/strategy.json). */
class ManageStrategyTest {

    @BeforeEach
    void load() throws IOException {
        PermDimensionSession.load("strategy.json");
    }

    /**
     * Returns the first strategy whose orgteam is the given org; with none stored, get(0) throws.
     */
    private static DynamicObject strategyOf(String entity, long org) {
        return Store.query(entity, new QFilter("orgteam", "=", org)).get(0);
    }

    @Test
    void initialisationGivesHrUnitsTheirOwnStrategyAndOtherOrgsTheParents() {
        // Creates the missing org strategies, four in all.
        new InitOrgStrategyServiceImpl().initStrategy();
        assertEquals(4, Store.query("hrcs_orgstrategy").size());
        // Company 200 is an HR unit, so it gets type 10504 and is its own hrbu. Department 400
        // takes type 10500 and gets 200 as hrbu, both on the header and on its first entry row.
        DynamicObject company = strategyOf("hrcs_orgstrategy", 200);
        assertEquals(10504L, company.getLong("defstrategytype.id"), "an HR unit: the current-HR-org type");
        assertEquals(200L, company.getLong("hrbu.id"));
        DynamicObject dept = strategyOf("hrcs_orgstrategy", 400);
        assertEquals(10500L, dept.getLong("defstrategytype.id"), "same as the parent");
        assertEquals(200L, dept.getLong("hrbu.id"));
        assertEquals(200L, dept.getDynamicObjectCollection("entryentity").get(0).getLong("entryhrbu.id"));
        // the existing employee strategy of 300 is complete: only the other three are new
        new InitEmpStrategyServiceImpl().initStrategy();
        assertEquals(4, Store.query("hrcs_empstrategy").size());
        // Entry rows are queried through hrcs_empstrentry as their own entity; org 300 has two.
        assertEquals(2, Store.query("hrcs_empstrentry", new QFilter("orgteam", "=", 300L)).size(), "entry rows seen as their own entity");
    }

    @Test
    void projectTeamsInheritTheHrUnitOfTheirParentOrg() {
        // Employee strategies come first: team 901's parent org 400 must already have a strategy,
        // so the team can inherit HR unit 200 through it.
        new InitEmpStrategyServiceImpl().initStrategy();
        new InitProjEmpStrategyServiceImpl().initStrategy();
        DynamicObject team = strategyOf("hrcs_projempstrategy", 901);
        assertEquals(400L, team.getLong("inheritedorg.id"));
        assertEquals(200L, team.getDynamicObjectCollection("entryentity").get(0).getLong("entryhrbu.id"));
        // A second run creates nothing, so the count stays at two.
        new InitProjEmpStrategyServiceImpl().initStrategy();
        assertEquals(2, Store.query("hrcs_projempstrategy").size(), "complete teams get nothing again");
    }

    @Test
    void companyAndGroupAreLookedUpDeepestFirstBySql() {
        // With false the look-up returns the nearest company above 300, which is 200. With true it
        // returns only the group, 100.
        assertEquals(200L, StrategyServiceHelper.getCompanyByAdminOrgId(300, false).getLong("id"));
        assertEquals(100L, StrategyServiceHelper.getCompanyByAdminOrgId(300, true).getLong("id"), "only the group");
        // For 200 itself, true counts its own company and returns 200. False leaves it out, and
        // with no company above it the result is null.
        assertEquals(200L, StrategyServiceHelper.getOnlyCompanyByAdminOrgId(200, true).getLong("id"));
        assertNull(StrategyServiceHelper.getOnlyCompanyByAdminOrgId(200, false), "the own company left out, none above");
    }

    @Test
    void theStrategyClassNamedInTheTypeIsCalled() {
        new InitEmpStrategyServiceImpl().initStrategy();
        // Type 10012 names a strategy class, which resolves org 300 to the inherited org 200. Type
        // 10013 names none, so the result is an empty map.
        DynamicObject company = Store.load("hrcs_strategy", 10012L);
        Map<Long, Map<String, Object>> result = StrategyServiceHelper.getHrbuByStrategyType(company,
            Collections.singletonList(300L), "1", false);
        assertEquals(200L, result.get(300L).get("inheritedorg"));
        DynamicObject own = Store.load("hrcs_strategy", 10013L);
        assertTrue(StrategyServiceHelper.getHrbuByStrategyType(own, List.of(300L), "1", false).isEmpty(), "no class named");
    }

    @Test
    void editRefusesAnUnchangedSaveAndRewritesTheRowsOnADefaultTypeChange() {
        FormView view = Runner.open("hrcs_empstrategy", OperationStatus.VIEW, 5001L, null);
        // Saving straight after modify changes nothing and is refused with a message.
        view.invokeOperation("modify");
        Host.drainShown();
        view.invokeOperation("save");
        assertTrue(Host.drainShown().stream().anyMatch(line -> line.contains("无数据变更，无需保存")));
        // Changing the default type opens hrcs_changeheaderselect. Returning btnok with
        // selectvalue "1" rewrites the rows: row 0 to 10012 and row 1 to 10022.
        view.getModel().setValue("defstrategytype", 10002L);
        FormView dialog = Host.top();
        assertEquals("hrcs_changeheaderselect", dialog.getEntityId());
        dialog.returnDataToParent(Map.of("operation", "btnok", "selectvalue", "1"));
        dialog.close();
        assertEquals(10012L, view.getModel().getEntryRowEntity("entryentity", 0).getLong("entrydefstrategy.id"));
        assertEquals(10022L, view.getModel().getEntryRowEntity("entryentity", 1).getLong("entrydefstrategy.id"));
        view.invokeOperation("save");
        // The saved row, read back as hrcs_empstrentry 5012, keeps the new strategy.
        assertEquals(10022L, Store.load("hrcs_empstrentry", 5012L).getLong("strategy.id"), "saved rows read as entry entity");
    }

    @Test
    void moreThanTenThousandTeamsAreInitialisedOnceInTheBackgroundWhileTheButtonRefusesASecondRun() throws InterruptedException {
        List<DynamicObject> teams = new java.util.ArrayList<>();
        // 10,001 teams is one more than the ten thousand named in the test, so the list button
        // runs the initialisation in the background.
        for (int i = 0; i < 10_001; i++) {
            DynamicObject team = new DynamicObject(Store.typeOf("haos_adminorgteam"));
            team.set("id", 20_000L + i);
            team.set("enable", "1");
            team.set("otclassify", 1020L);
            team.set("parentorg", 300L);
            teams.add(team);
        }
        Store.save(teams.toArray(new DynamicObject[0]));
        kd.bos.mvc.list.ListView list = Runner.openList("hrcs_projempstrategy", null);
        Host.drainShown();
        list.itemClick("bar_initstrategy");
        // Once the flag is set, a second click is refused with the 初始化中 message.
        awaitStart(list);
        list.itemClick("bar_initstrategy");
        assertTrue(Host.drainShown().stream().anyMatch(line -> line.contains("初始化中")), "refused while running");
        // Polls every 100 ms for up to 600 rounds (about 60 s) until the running flag clears.
        for (int i = 0; i < 600 && StrategyServiceHelper.checkIsStrategyIniting(list.getPageCache()); i++) {
            Thread.sleep(100);
        }
        // 10,001 new team strategies plus the two that the shown data yields give 10,003.
        assertEquals(10_003, Store.query("hrcs_projempstrategy").size(), "one strategy a team");
        // Team 30,000 is id 20,000 plus 10,000, the last team created. Its HR unit 200 comes
        // through parent org 300.
        assertEquals(200L, strategyOf("hrcs_projempstrategy", 30_000L).getDynamicObjectCollection("entryentity").get(0)
            .getLong("entryhrbu.id"), "the HR unit through the parent org 300");
    }

    @Test
    void projectListInitialisesTeamsAndItsRowOpensForEditing() {
        new InitEmpStrategyServiceImpl().initStrategy();
        kd.bos.mvc.list.ListView list = Runner.openList("hrcs_projempstrategy", null);
        // With few teams the button runs at once and reports 初始化完成, adding team 901 under its
        // parent 400.
        list.itemClick("bar_initstrategy");
        assertTrue(Host.drainShown().stream().anyMatch(line -> line.contains("初始化完成")));
        assertEquals(400L, strategyOf("hrcs_projempstrategy", 901).getLong("inheritedorg.id"), "the new team under its parent");
        // The org team link on strategy 6001 opens the project strategy in view status, where
        // inheritedorg is disabled.
        list.hyperLinkClick("orgteam_number", 6001L);
        FormView view = Host.top();
        assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
        assertTrue(disabled(view).contains("inheritedorg"), "read-only while viewed");
        // After modify, a manual default enables inheritedorg. Setting manual type 10314 on row 0
        // likewise enables that row's inherited org and clears its HR unit until an org is picked.
        view.invokeOperation("modify");
        assertFalse(disabled(view).contains("inheritedorg"), "a manual default opens the inherited org for editing");
        view.getModel().setValue("entrydefstrategy", 10314L, 0);
        assertFalse(disabled(view).contains("entryinheritedorg#0"), "so does a manual row");
        assertNull(view.getModel().getEntryRowEntity("entryentity", 0).getDynamicObject("entryhrbu"), "manual: chosen later");
        // Picking org 200 for the row fills in 200's HR unit, which the save writes to row 6011.
        view.getModel().setValue("entryinheritedorg", 200L, 0);
        assertEquals(200L, view.getModel().getEntryRowEntity("entryentity", 0).getLong("entryhrbu.id"), "the HR unit of the chosen org");
        view.invokeOperation("save");
        assertEquals(200L, Store.load("hrcs_projempstrentry", 6011L).getLong("hrbu.id"));
    }

    @Test
    void theProjectListsFirstPageTakesTheHighestTeamWhereverItIsStored() {
        // Stores 122 teams, 30,000 to 30,121, each with a project strategy. Only the last is at
        // level 2; the rest are at level 5.
        for (long id = 30_000L; id <= 30_121L; id++) {
            DynamicObject team = new DynamicObject(Store.typeOf("haos_adminorgteam"));
            team.set("id", id);
            team.set("level", id == 30_121L ? 2 : 5);
            DynamicObject strategy = new DynamicObject(Store.typeOf("hrcs_projempstrategy"));
            strategy.set("orgteam", Store.save(team)[0]);
            Store.save(strategy);
        }
        kd.bos.mvc.list.ListView list = Runner.openList("hrcs_projempstrategy", null);
        // The first row of the first page is the level-2 team, even though it was stored last.
        assertEquals(30_121L, list.getRows().get(0).getLong("orgteam.id"), "the last stored team, of the highest level");
    }

    @Test
    void aTeamNodeShowsItsTeamsStrategiesAndTheRootAllOfTheTree() {
        new InitProjEmpStrategyServiceImpl().initStrategy();
        kd.bos.mvc.list.ListView list = Runner.openList("hrcs_projempstrategy", null);
        ((kd.bos.form.control.TreeView) list.getControl("treeview")).fireNodeClick("901");
        assertEquals(List.of(901L), list.getRows().stream().map(r -> r.getLong("orgteam.id")).collect(java.util.stream.Collectors.toList()));
        ((kd.bos.form.control.TreeView) list.getControl("treeview")).fireNodeClick("0");
        assertEquals(2, list.getRows().size(), "the virtual root widened to the teams of the tree");
    }

    @Test
    void theTypesAnOrgMayTakeFollowRootParentAndHrUnit() {
        DynamicObject root = Store.load("haos_adminorghr", 100L);
        // The root org gets "3", "7" and "4". Department 300 gets "3", "7", "0", "5", "1" and "2",
        // the types of an org with a company and a group above it and no HR unit of its own.
        assertEquals(List.of("3", "7", "4"), kd.hr.hrcs.formplugin.web.utils.ManageStrategyServiceHelper.getStrategyTypes(
            root, 1010L, 1010L, 0L), "the root: no parent types, an HR unit of every business type");
        DynamicObject dept = Store.load("haos_adminorghr", 300L);
        assertEquals(List.of("3", "7", "0", "5", "1", "2"), kd.hr.hrcs.formplugin.web.utils.ManageStrategyServiceHelper
            .getStrategyTypes(dept, 1010L, 1010L, 1010L), "a department under a company and a group, no HR unit");
    }

    @Test
    void selectionListsOfferTheRowsTypesAndNoInheritanceFromTheOrgItself() {
        FormView view = Runner.open("hrcs_empstrategy", OperationStatus.VIEW, 5001L, null);
        view.invokeOperation("modify");
        Host.drainShown();
        // The F7 on row 0's strategy offers only the types of that row's business object, 1001,
        // that the org may take.
        view.selectF7("entrydefstrategy", 0, null);
        assertTrue(Host.drainShown().stream().anyMatch(line -> line.endsWith(
            "offers [10010(1001-0), 10012(1001-2), 10013(1001-3), 10015(1001-5)]")), "types of the row's field the org may take");
        view.selectF7("inheritedorg", -1, null);
        // The inherited-org F7 offers 100, 200 and 400, and leaves out the strategy's own org.
        assertTrue(Host.drainShown().stream().anyMatch(line -> line.endsWith("offers [100(G), 200(C1), 400(D2)]")));
    }

    @Test
    void aManualDefaultGivesTheFollowingRowsTheHrUnitsOfTheChosenOrg() {
        new InitEmpStrategyServiceImpl().initStrategy();
        FormView view = Runner.open("hrcs_empstrategy", OperationStatus.VIEW, 5001L, null);
        view.invokeOperation("modify");
        // Manual type 10005, confirmed with selectvalue "1", clears the header's inherited org so
        // it can be chosen by hand.
        view.getModel().setValue("defstrategytype", 10005L);
        Host.top().returnDataToParent(Map.of("operation", "btnok", "selectvalue", "1"));
        Host.top().close();
        assertNull(view.getModel().getValue("inheritedorg"), "chosen by hand");
        // Choosing org 100 fills row 1 with strategy 10025, inherited org 100 and org 100's HR
        // unit for that field.
        view.getModel().setValue("inheritedorg", 100L);
        DynamicObject row = view.getModel().getEntryRowEntity("entryentity", 1);
        assertEquals(10025L, row.getLong("entrydefstrategy.id"));
        assertEquals(100L, row.getLong("entryinheritedorg.id"));
        assertEquals(100L, row.getLong("entryhrbu.id"), "the chosen org's HR unit for the field");
    }

    @Test
    void reEnablingAnOrgBringsBackOnlyTheVersionTheDisableTurnedOff() {
        new InitOrgStrategyServiceImpl().initStrategy();
        new InitEmpStrategyServiceImpl().initStrategy();
        // The sync after the org change makes a new current version of 300's employee strategy,
        // whose id is read next.
        StrategyServiceHelper.synStrategyAfterOrgChangedPassCompany(List.of(Map.of(300L, Store.load("haos_adminorghr", 300L))));
        long current = StrategyServiceHelper.getEmpStrategyByOrg(300L).getLong("id");
        // Disabling and then re-enabling org 300 turns back on only the version the disable turned
        // off. The version retired by the change stays off, so exactly one is enabled, with the
        // current id.
        StrategyServiceHelper.disableStrategyByOrg(List.of(300L));
        StrategyServiceHelper.enableOrgStrategyByOrg(List.of(Store.load("haos_adminorghr", 300L)));
        DynamicObject[] enabled = StrategyServiceHelper.getEmpStrategyByOrgList(List.of(300L));
        assertEquals(1, enabled.length, "the version the move retired stays off");
        assertEquals(current, enabled[0].getLong("id"));
    }

    @Test
    void aParentsNewHrUnitReachesEveryOrgInheritingDownTheTree() {
        // Adds org 500 under 300 at level 4, so that initialisation gives it a strategy inheriting
        // down the tree.
        DynamicObject org = new DynamicObject(Store.typeOf("haos_adminorghr"));
        org.set("id", 500L);
        org.set("enable", "1");
        org.set("iscurrentversion", true);
        org.set("parent", 300L);
        org.set("level", 4);
        Store.save(new DynamicObject[] {org});
        new InitEmpStrategyServiceImpl().initStrategy();
        DynamicObject changed = strategyOf("hrcs_empstrategy", 200);
        // Every entry row of 200's strategy is given HR unit 100. The strategy is queried again
        // for the first argument, and the edited one is passed as the second.
        changed.getDynamicObjectCollection("entryentity").forEach(entry -> entry.set("entryhrbu", Store.load("bos_org", 100L)));
        StrategyServiceHelper.sysnSubOrgStrategy(strategyOf("hrcs_empstrategy", 200), changed, "emp");
        // Both 300 and, through 300, 500 now resolve HR unit 100 for business object 1001.
        assertEquals(100L, StrategyServiceHelper.getHrbuFromManageEmpStrategy(300L, 0L, 1001L, null).get("hrbu"));
        assertEquals(100L, StrategyServiceHelper.getHrbuFromManageEmpStrategy(500L, 0L, 1001L, null).get("hrbu"), "through 300");
    }

    @Test
    void reParentingNamesTheNewParentOnTheHeaderAndEverySameAsParentRow() {
        new InitEmpStrategyServiceImpl().initStrategy();
        // Moves 300 under 400. The header's inherited org and the inherited org of every row then
        // name 400.
        StrategyServiceHelper.handleJuniorAdminOrgStragyByParentOrgId(300L, 400L);
        DynamicObject strategy = StrategyServiceHelper.getEmpStrategyByOrg(300L);
        assertEquals(400L, strategy.getLong("inheritedorg.id"), "the header too");
        strategy.getDynamicObjectCollection("entryentity").forEach(entry ->
            assertEquals(400L, entry.getLong("entryinheritedorg.id"), "rows whose HR unit is already the parent's as well"));
    }

    @Test
    void aProjectHeaderOrgPickedGoesToTheRowsFollowingItsTypeWithTheirStrategy() {
        new InitEmpStrategyServiceImpl().initStrategy();
        FormView view = Runner.open("hrcs_projempstrategy", OperationStatus.VIEW, 6001L, null);
        view.invokeOperation("modify");
        // Row 0 is set to manual type 10314 before the header org is picked from the F7 list.
        view.getModel().setValue("entrydefstrategy", 10314L, 0);
        view.selectF7("inheritedorg", -1, null);
        ((kd.bos.mvc.list.ListView) Host.top()).select(List.of(200L));
        Host.top().close();
        DynamicObject row = view.getModel().getEntryRowEntity("entryentity", 0);
        assertEquals(10314L, row.getLong("entrydefstrategy.id"), "the project business object's strategy of the row");
        assertEquals(200L, row.getLong("entryinheritedorg.id"));
        assertEquals(200L, row.getLong("entryhrbu.id"));
    }

    /** The fields the form shows disabled ("key#row" for a row's field). */
    private static List<String> disabled(FormView view) {
        // describe() lists disabled fields on lines like "disabled: a, b#0". Each is split on ", "
        // and flattened into one list of keys.
        return view.describe().stream().map(String::trim).filter(line -> line.startsWith("disabled: "))
            .flatMap(line -> java.util.Arrays.stream(line.substring("disabled: ".length()).split(", "))).collect(java.util.stream.Collectors.toList());
    }

    /** The button reports the background run as started once it has put its flag (within 15 ms, or later on a busy machine). */
    private static void awaitStart(FormView view) throws InterruptedException {
        // The messages from the click are taken first, before the wait; polling then runs every 20
        // ms for up to 250 rounds (about 5 s).
        List<String> shown = Host.drainShown();
        for (int i = 0; i < 250 && !StrategyServiceHelper.checkIsStrategyIniting(view.getPageCache()); i++) {
            Thread.sleep(20);
        }
        assertTrue(StrategyServiceHelper.checkIsStrategyIniting(view.getPageCache()), "running under the flag the button reads");
        // A fast machine may finish before the check, so either the 已启动初始化 or the 初始化完成 message is
        // accepted.
        assertTrue(shown.stream().anyMatch(line -> line.contains("已启动初始化") || line.contains("初始化完成")));
    }
}
