package kd.hr.hrcs.formplugin.web.prompt;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The prompt edit plug-in; the prompt screens log under its name.
 */
public class PromptEditPlugin extends AbstractFormPlugin {
}
