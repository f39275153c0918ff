// Stand-in for the host platform: hears files uploaded to a control.
package kd.bos.form.control.events;

public interface UploadListener {

    default void upload(UploadEvent evt) {
    }
}
