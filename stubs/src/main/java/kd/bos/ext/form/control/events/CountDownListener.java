// Stand-in for the host platform: hears a count-down control end.
package kd.bos.ext.form.control.events;

public interface CountDownListener {

    default void onCountDownEnd(CountDownEvent evt) {
    }
}
