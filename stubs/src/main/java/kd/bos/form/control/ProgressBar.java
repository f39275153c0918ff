// Stand-in for the host platform: a progress bar. While started, the browser asks the form at
// each tick (the runner's "progress" step); every listener hears the tick and sets the percent.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {

    private final List<ProgresssListener> listeners = new ArrayList<>();
    private int percent;
    private boolean running;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    /** A tick of the running bar: the listeners hear it, and the bar shows the percent they set. */
    public void fireProgress() {
        ProgressEvent evt = new ProgressEvent(this, percent);
        new ArrayList<>(listeners).forEach(l -> l.onProgress(evt));
        percent = evt.getProgress();
    }
}
