// Stand-in for the host platform: the design-time metadata of a text field.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field {
}
