// Stand-in for the host's HR import/export layer: the extension point of an HR export (bound in the template's
// metadata, "exportPlugins"), called by kd.hr.hies.business.HRImportExportService.
package kd.hr.expt.common.plugin;

public interface HRExportPlugin {

    default void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
    }

    default void beforeWriteData(BeforeWriteDataEventArgs args) {
    }
}
