// Stand-in for the host's HR base layer: the common edit plug-in of HR base data forms.
package kd.hr.hbp.formplugin.web;

public class HRBaseDataCommonEdit extends HRDataBaseEdit {
}
