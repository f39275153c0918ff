// Stand-in for the host platform: the control of an org field (a base-data field of business units).
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
}
