// Stand-in for the host platform: the control of a text field.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
