// Stand-in for the host platform: the HR filter control. The data a plug-in gives it (fields,
// value) is kept and shown.
package kd.bos.ext.hr.filter.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.host.Host;

public class HRFilter extends Control {

    private final Map<String, Object> controlData = new LinkedHashMap<>();

    public void updateControlData(Map<String, Object> data) {
        controlData.putAll(data);
        Host.show("filter " + getKey() + " data: " + data.keySet());
    }

    public Map<String, Object> getControlData() {
        return controlData;
    }
}
