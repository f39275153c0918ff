// Stand-in for the host platform: a point-line chart control: its axes and series; the
// x axis's categories are shown when a series gets its values.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.host.Host;

public class PointLineChart extends Control {

    private Axis xAxis;
    private Axis yAxis;
    private final List<LineSeries> series = new ArrayList<>();
    private boolean showLegend = true;
    private boolean showTooltip;

    public Axis createXAxis(String name, AxisType type) {
        xAxis = new Axis(name, type);
        return xAxis;
    }

    public Axis createYAxis(String name, AxisType type) {
        yAxis = new Axis(name, type);
        return yAxis;
    }

    public LineSeries createSeries(String name) {
        if (xAxis != null) {
            Host.show("chart " + getKey() + " x " + Arrays.toString(xAxis.getCategorys()) + ", y " + (yAxis == null ? "" : yAxis.getName()));
        }
        LineSeries line = new LineSeries(name);
        series.add(line);
        return line;
    }

    public List<LineSeries> getSeries() {
        return series;
    }

    public Axis getXAxis() {
        return xAxis;
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
    }

    public boolean isShowLegend() {
        return showLegend;
    }

    public void setShowTooltip(boolean showTooltip) {
        this.showTooltip = showTooltip;
    }

    public boolean isShowTooltip() {
        return showTooltip;
    }

    public void setMargin(Position position, String value) {
        // the stand-in draws no chart
    }
}
