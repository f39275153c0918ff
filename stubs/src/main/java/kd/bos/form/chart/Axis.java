// Stand-in for the host platform: an axis of a chart: its name, categories and display settings.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

public class Axis {

    private final String name;
    private final AxisType type;
    private String[] categorys = new String[0];
    private final Map<String, Object> props = new LinkedHashMap<>();

    public Axis(String name, AxisType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public AxisType getType() {
        return type;
    }

    public String[] getCategorys() {
        return categorys;
    }

    public void setCategorys(String[] categorys) {
        this.categorys = categorys;
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    public Map<String, Object> getProps() {
        return props;
    }
}
