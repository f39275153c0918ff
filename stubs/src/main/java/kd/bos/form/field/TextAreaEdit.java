// Stand-in for the host platform: the control of a long text field.
package kd.bos.form.field;

public class TextAreaEdit extends FieldEdit {
}
