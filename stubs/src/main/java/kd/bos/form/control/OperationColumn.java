// Stand-in for the host platform: an operation column of a grid (its key is the column's key);
// packageData gives its cells' operation items (OperationColItem) as the format value.
package kd.bos.form.control;

public class OperationColumn extends Control {
}
