// Stand-in for the host's HR base layer: the message-center constants interface the project's
// message classes implement (no constant is read by them).
package kd.hr.hbp.common.constants;

public interface HRMsgBaseConstants {
}
