// Stand-in for the host platform: how a form is opened.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
