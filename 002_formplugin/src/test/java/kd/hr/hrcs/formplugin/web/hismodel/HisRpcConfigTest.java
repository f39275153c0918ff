/*
 * Checks hrcs_taskconfig against hismodel-forms.json. Its two app pickers list only apps of the
 * HRCLOUD cloud, and the entities picked in list lookups become rows of the data-source and
 * exclusion entries.
 */
package kd.hr.hrcs.formplugin.web.hismodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hrcs.formplugin.web.perm.dimension.PermDimensionSession;
import org.junit.jupiter.api.Test;

/** The task data-source configuration (examples/hismodel-forms.json). */
class HisRpcConfigTest {

    @Test
    void appsOfHrCloudsNotUsedElsewhereAndPickedEntitiesBecomeRows() throws IOException {
        PermDimensionSession.load("hismodel-forms.json");
        FormView view = Runner.open("hrcs_taskconfig", OperationStatus.ADDNEW, null, null);
        view.selectF7("bizapp", -1, List.of("hrpi"));
        view.selectF7("taskbizapp", -1, List.of("hrpi"));
        List<String> shown = Host.drainShown();
        // The bizapp list filters on the cloud only. The taskbizapp list also excludes haos, which
        // leaves hrpi.
        assertTrue(shown.contains("[hrcs_taskconfig] selection list bos_devportal_bizapp [bizcloud in ('HRCLOUD')] offers [haos(haos), hrpi(hrpi)]"));
        assertTrue(shown.contains("[hrcs_taskconfig] selection list bos_devportal_bizapp [bizcloud in ('HRCLOUD'), id not in ('haos')] "
            + "offers [hrpi(hrpi)]"));
        view.invokeOperation("addentity");
        // addentity opens hbp_entityobject restricted to the chosen app hrpi. Selecting two
        // entities and closing the lookup adds one entryentity row per entity, in selection order.
        assertTrue(Host.drainShown().contains("[hrcs_taskconfig] shows form hbp_entityobject (Modal, ADDNEW) {bizappids=[\"hrpi\"]}"));
        ListView lookup = (ListView) Host.top();
        lookup.select(List.of("hrpi_pereduexp", "hrpi_rpt"));
        lookup.close();
        assertEquals(List.of("hrpi_pereduexp", "hrpi_rpt"), view.getModel().getEntryEntity("entryentity").stream()
            .map(row -> row.getString("entity.number")).collect(Collectors.toList()));
        // exclnewentry does the same for excludeentryentity, filling excludeentity.
        view.invokeOperation("exclnewentry");
        ListView exclude = (ListView) Host.top();
        exclude.select(List.of("hrpi_rpt"));
        exclude.close();
        assertEquals("hrpi_rpt", view.getModel().getEntryEntity("excludeentryentity").get(0).getString("excludeentity.number"));
    }
}
