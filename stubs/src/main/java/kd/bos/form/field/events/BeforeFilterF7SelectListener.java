// Stand-in for the host platform: hears a filter grid's base-data condition field opening its
// selection list.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {

    void beforeF7Select(BeforeFilterF7SelectEvent event);
}
