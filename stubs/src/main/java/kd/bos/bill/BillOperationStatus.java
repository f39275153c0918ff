// Stand-in for the host platform: the statuses of a bill form.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}
