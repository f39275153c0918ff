// Stand-in for the host's HR base layer: the edit plug-in base of HR core bills.
package kd.hr.hbp.formplugin.web;

public class HRCoreBaseBillEdit extends HRDataBaseEdit {
}
