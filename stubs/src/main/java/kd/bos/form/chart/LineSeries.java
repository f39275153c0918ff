// Stand-in for the host platform: a line of a chart: its name and values; setting the values
// shows them.
package kd.bos.form.chart;

import java.util.Arrays;

import kd.bos.host.Host;

public class LineSeries {

    private final String name;
    private Number[] data = new Number[0];

    public LineSeries(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Number[] getData() {
        return data;
    }

    public void setData(Number[] data) {
        this.data = data;
        Host.show("series " + name + " " + Arrays.toString(data));
    }
}
