// Stand-in for the host's HR import/export layer: the extension point of an HR import template (bound in the
// template's metadata, "importPlugins"), called by kd.hr.hies.business.HRImportExportService.
package kd.hr.impt.common.plugin;

public interface HRImportPlugin {

    default void afterInitContext(AfterInitContextArgs args) {
    }

    default void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
    }

    default void beforeTemplateValidate(BeforeTemplateValidateEventArgs args) {
    }

    default void afterValidate(AfterValidateEventArgs args) {
    }

    default void beforeCallOperation(BeforeCallOperationEventArgs args) {
    }
}
