// Stand-in for the host platform: the design-time metadata of a long text field.
package kd.bos.metadata.entity.commonfield;

public class TextAreaField extends Field {
}
