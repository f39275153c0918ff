// Stand-in for the host platform: a field holding a long text.
package kd.bos.entity.property;

public class TextAreaProp extends TextProp {
}
