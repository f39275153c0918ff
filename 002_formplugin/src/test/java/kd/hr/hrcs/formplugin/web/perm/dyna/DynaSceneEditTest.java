/*
 * Tests the dynamic-authorisation scene form on DynaTestData rows, opened fresh in add-new mode
 * before each test. It covers the entity picker with its confirm on change, and that saving a
 * scene subscribes it to its publisher, with one scene allowed per publisher.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import static kd.hr.hrcs.formplugin.web.perm.dyna.DynaTestData.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The dynamic-authorisation scene form (hrcs_dynascene). */
class DynaSceneEditTest {

    private FormView view;

    @BeforeEach
    void open() {
        DynaTestData.load();
        view = Runner.open("hrcs_dynascene", OperationStatus.ADDNEW, null, null);
    }

    @Test
    void entityPickerOffersEnabledDataSourcesAndACancelledChangeRestoresTheEntity() {
        // Row -1 picks on the header field; only enabled data sources are offered, so picking
        // hrpi_empentrel throws.
        view.selectF7("entitytype", -1, List.of("hrpi_empposorgrel"));
        assertTrue(shown("offers [hrpi_empposorgrel(hrpi_empposorgrel)]"));
        assertThrows(KDBizException.class, () -> view.selectF7("entitytype", -1, List.of("hrpi_empentrel")));
        // Setting the entity directly asks for a confirm, since it changes where the data comes
        // from.
        view.getModel().setValue("entitytype", "hrpi_empentrel");
        assertTrue(shown("修改业务对象将影响动态授权时数据的来源"));
        // Cancelling the confirm restores the earlier entity.
        view.answer(MessageBoxResult.Cancel);
        assertEquals("hrpi_empposorgrel", view.getModel().getDataEntity().getString("entitytype.id"));
    }

    @Test
    void newSceneOfAUsedPublisherIsRefusedOtherwiseItIsSubscribed() {
        view.getModel().setValue("entitytype", "hrpi_empposorgrel");
        // Publisher 801 already has a scene in the data, so the save is refused and nothing is
        // subscribed.
        view.getModel().setValue("msgpublisher", 801L);
        view.itemClick("bar_save");
        assertTrue(shown("一个订阅事件只能有一个场景"));
        assertTrue(Store.query("hrcs_msgsubscriber").isEmpty());

        view.getModel().setValue("msgpublisher", 802L);
        view.itemClick("bar_save");
        // With 802 the save makes a second scene and a subscriber numbered DYNA_ plus the
        // publisher number, enabled with business object 9002.
        assertEquals(2, Store.query("hrcs_dynascene").size());
        var subscriber = Store.query("hrcs_msgsubscriber", new QFilter("msgsubno", "=", "DYNA_MP002")).get(0);
        assertEquals(802L, subscriber.getLong("msgpublisher.id"));
        assertEquals(9002L, subscriber.getLong("subscribebd"));
        assertEquals("1", subscriber.getString("substatus"));
    }

    @Test
    void aNewSceneThatFailsToSaveSubscribesNothing() {
        // Without an entity the scene doesn't save, and no subscriber is made for it.
        view.getModel().setValue("msgpublisher", 802L);
        view.itemClick("bar_save");
        assertEquals(1, Store.query("hrcs_dynascene").size());
        assertTrue(Store.query("hrcs_msgsubscriber").isEmpty());
    }
}
