// Stand-in for the host platform: whom a shown form reports to when it closes, the plug-in
// instance or the plug-in class of the parent form.
package kd.bos.form;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class CloseCallBack {

    private final Object plugin;
    private final String className;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.className = plugin.getClass().getName();
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.plugin = null;
        this.className = className;
        this.actionId = actionId;
    }

    /** The plug-in instance is not written when the callback is serialised; its class name is. */
    @JsonIgnore
    public Object getPlugin() {
        return plugin;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }

    /** A callback reporting to no one. */
    public CloseCallBack() {
        this.plugin = null;
        this.className = null;
        this.actionId = null;
    }
}
