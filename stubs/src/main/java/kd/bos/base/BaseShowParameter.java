// Stand-in for the host platform: how a base-data form is shown (a bill show parameter).
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
