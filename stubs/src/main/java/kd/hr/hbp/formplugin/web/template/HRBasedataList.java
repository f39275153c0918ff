// Stand-in for the host's HR base layer: the base of HR base-data list plug-ins.
package kd.hr.hbp.formplugin.web.template;

import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class HRBasedataList extends HRDataBaseList {
}
