// Stand-in for the host's HR base layer: the base of HR plug-ins of dynamic (non-entity) forms.
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class HRDynamicFormBasePlugin extends AbstractFormPlugin {
}
