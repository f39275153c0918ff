// Stand-in for the host platform: the design-time layout of a control, as code builds it for a
// control added at run time: its metadata for the browser and its run-time control.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class ControlAp<T extends Control> {

    private String id;
    private String key;
    private LocaleString name;
    private boolean invisible;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    /** The control's metadata as the browser gets it: id, key, caption and whether it is shown. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", id);
        control.put("key", key);
        control.put("caption", name == null ? null : name.getLocaleValue());
        control.put("visible", !invisible);
        return control;
    }

    /** The control the form uses at run time. */
    public Control buildRuntimeControl() {
        Control control = new Control();
        control.setKey(key);
        return control;
    }
}
