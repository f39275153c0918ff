/*
 * Checks the three history-model services, for entities, app default events and event groups,
 * against rows that examples/hismodel.json provides. Most checks answer with null, an empty string
 * or an empty list when the change is allowed, and with a Chinese message naming the conflict when
 * it is not. Others answer with a boolean. Two tests delete rows through Store.delete to show
 * which rows a refusal depends on.
 */
package kd.hr.hrcs.bussiness.domain.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.hr.hrcs.bussiness.DynaPermSession;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The history-model checks over the event groups of examples/hismodel.json. */
class HisModelChecksTest {

    /**
     * Runs before every test so each one starts from the same session rows, whatever the run
     * order; the tests that delete rows depend on this.
     */
    @BeforeEach
    void load() {
        DynaPermSession.load("hismodel");
    }

    private static DynamicObject entity(String number) {
        return Store.load("bos_entityobject", number);
    }

    private static DynamicObject group(long id) {
        return Store.load("hrcs_evententityreg", id);
    }

    @Test
    void entityEventChecksAnswerFromTheStoredRows() {
        HisEntityService service = HisEntityService.getInstance();
        // Strategy "1" on group 701 is refused while several pending versions exist; the later
        // test shows that deleting haos_adminorghr row 13 alone makes the same call return null.
        assertEquals("存在具有多个待生效数据版本的基础资料，不允许修改待生效数据版本策略",
            service.checkModify(801L, entity("haos_adminorghr"), "1", group(701)));
        // Group 702 refuses any change for the entity because it already has data in that group,
        // even with strategy "0".
        assertEquals("该实体在事务组中已存在数据，不允许修改", service.checkModify(801L, entity("haos_adminorghr"), "0", group(702)));
        assertNull(service.checkModify(801L, entity("haos_adminorghr"), "0", group(701)));
        // Same entity, two ids: 0 gives true and 801 gives false, and 801 is the id the other
        // checks pass as the record being edited.
        assertTrue(service.checkRepeat(0L, entity("haos_adminorghr")));
        assertFalse(service.checkRepeat(801L, entity("haos_adminorghr")));
        // Compared as the exact text of the filter, so a change in spacing or quoting fails this
        // line.
        assertEquals("dentityid in ('E1', 'E2')", service.setF7QFilter().toString());
    }

    @Test
    void onePendingVersionPerBoidAllowsTheStrategyChange() {
        Store.delete("haos_adminorghr", List.of(13L));
        assertNull(HisEntityService.getInstance().checkModify(801L, entity("haos_adminorghr"), "1", group(701)));
    }

    @Test
    void appDefaultEventIsBlockedByDataOfItsUnassignedEntities() {
        HisAppDefultEventService service = HisAppDefultEventService.getInstance();
        DynamicObject haos = Store.load("bos_devportal_bizapp", "haos");
        assertTrue(service.checkRepeat(0L, haos));
        assertTrue(service.checkModify(true, haos));
        assertFalse(service.checkModify(false, haos));
        assertEquals("“组织管理”应用下的实体在该事务组中已存在数据，不允许删除", service.checkDelete(haos, group(701)));
        assertNull(service.checkDelete(Store.load("bos_devportal_bizapp", "hrpi"), group(701)));
        // A null group gives null, meaning there is nothing to delete against.
        assertNull(service.checkDelete(haos, null));
    }

    @Test
    void anAppWithoutADefaultEventRowHasNoDataToCheck() {
        assertFalse(HisAppDefultEventService.getInstance().checkModify(true, Store.load("bos_devportal_bizapp", "hrpi")));
    }

    @Test
    void eventGroupMessagesNameTheGroupsUsingItsEntities() {
        HisEventEntityService service = HisEventEntityService.getInstance();
        assertEquals(List.of("业务事务关系实体 已被 “组织事务组” 事务组引用，", "事务实体 已被 “组织事务组” 事务组引用，",
                "历史版本事务关系实体 已被 “人员事务组” 事务组引用，"),
            service.checkRepeat(0L, entity("haos_orgbusieventrel"), entity("haos_orgevent"), entity("hrpi_pereventhis")));
        // Passing the group's own id 701 and its own history entity leaves no message, while id 0
        // plus hrpi_pereventhis yields three messages.
        assertEquals(List.of(), service.checkRepeat(701L, entity("haos_orgbusieventrel"), entity("haos_orgevent"),
            entity("haos_orgeventhis")));
        assertEquals("“ 组织事务组 ”事务组：已被“组织管理”应用、“行政组织”实体引用，不允许删除", service.checkIsRef(701L, "组织事务组"));
        assertEquals("", service.checkIsRef(702L, "人员事务组"));
        // False when the entities come from different apps (haos and hrpi), true when all three
        // are haos entities.
        assertFalse(service.checkBizApp(entity("haos_orgbusieventrel"), entity("haos_orgevent"), entity("hrpi_pereventhis")));
        assertTrue(service.checkBizApp(entity("haos_orgbusieventrel"), entity("haos_orgevent"), entity("haos_orgeventhis")));
        // True means something required is missing: an empty number or a null relation entity,
        // each alone, is enough.
        assertTrue(service.checkMustFill("组织事务组", "", entity("haos_orgbusieventrel"), entity("haos_orgevent"), entity("haos_orgeventhis")));
        assertTrue(service.checkMustFill("组织事务组", "ORG_EVT", null, entity("haos_orgevent"), entity("haos_orgeventhis")));
        assertFalse(service.checkMustFill("组织事务组", "ORG_EVT", entity("haos_orgbusieventrel"), entity("haos_orgevent"),
            entity("haos_orgeventhis")));
    }

    @Test
    void eventGroupChangeIsRefusedWhileTheOldRelationTableHasRows() {
        HisEventEntityService service = HisEventEntityService.getInstance();
        // True only when the flag is true, the relation entity differs from the one group 701 uses
        // and the old relation table still has rows; deleting rows 31 and 32 turns it false.
        assertTrue(service.checkModify(true, entity("hrpi_perbusieventrel"), entity("haos_orgevent"), entity("haos_orgeventhis"), 701L));
        assertFalse(service.checkModify(true, entity("haos_orgbusieventrel"), entity("haos_orgevent"), entity("haos_orgeventhis"), 701L));
        assertFalse(service.checkModify(false, entity("hrpi_perbusieventrel"), entity("haos_orgevent"), entity("haos_orgeventhis"), 701L));
        Store.delete("haos_orgbusieventrel", List.of(31L, 32L));
        assertFalse(service.checkModify(true, entity("hrpi_perbusieventrel"), entity("haos_orgevent"), entity("haos_orgeventhis"), 701L));
    }
}
