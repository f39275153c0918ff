// Stand-in for the host platform: hears rows picked in a base-data field's selection list.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {

    void afterF7Select(AfterF7SelectEvent evt);
}
