// Stand-in for the host platform: a count-down shown in the browser. Started, it counts its
// duration down; the runner's "countDown" step is the browser telling the form it has ended.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.control.Control;
import kd.bos.host.Host;

public class CountDown extends Control {

    private final List<CountDownListener> listeners = new ArrayList<>();
    private int duration;
    private boolean running;

    public void addCountDownListener(CountDownListener listener) {
        listeners.add(listener);
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void start() {
        running = true;
        Host.show("count-down " + getKey() + " started: " + duration + " s");
    }

    public boolean isRunning() {
        return running;
    }

    /** The count-down has reached zero: every listener hears it. */
    public void fireCountDownEnd() {
        running = false;
        Host.show("count-down " + getKey() + " ended");
        CountDownEvent event = new CountDownEvent(this);
        new ArrayList<>(listeners).forEach(listener -> listener.onCountDownEnd(event));
    }
}
