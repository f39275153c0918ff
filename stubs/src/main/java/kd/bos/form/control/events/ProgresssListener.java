// Stand-in for the host platform: hears the ticks of a progress bar (the host's name, three s).
package kd.bos.form.control.events;

public interface ProgresssListener {

    void onProgress(ProgressEvent evt);
}
