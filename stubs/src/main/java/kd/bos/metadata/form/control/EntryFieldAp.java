// Stand-in for the host platform: the layout of a column of an entry grid, holding its field.
package kd.bos.metadata.form.control;

public class EntryFieldAp extends FieldAp {
}
