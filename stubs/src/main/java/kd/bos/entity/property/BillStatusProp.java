// Stand-in for the host platform: a bill's status field, a combo of status values and captions.
package kd.bos.entity.property;

public class BillStatusProp extends ComboProp {
}
