// Stand-in for the host platform: a text field kept as varchar.
package kd.bos.entity.property;

public class VarcharProp extends TextProp {
}
