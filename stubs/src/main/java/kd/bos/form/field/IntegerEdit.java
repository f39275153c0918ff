// Stand-in for the host platform: the control of an integer field.
package kd.bos.form.field;

public class IntegerEdit extends FieldEdit {
}
