// Stand-in for the host's HR base layer: the base of dialog plug-ins that ask before closing with
// unsaved changes; a plug-in sets closeConfirmStatus once its data went back to the caller.
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class CloseCheckFormPlugin extends AbstractFormPlugin {

    protected boolean closeConfirmStatus;
}
