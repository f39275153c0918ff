// Stand-in for the host platform: the design-time metadata of a form, as its type is asked for.
package kd.bos.metadata.form;

public class DesignFormMeta {
}
