// Stand-in for the host's HR base layer: the common edit plug-in of HR base data; subclasses name
// the fields its checks leave out.
package kd.hr.hbp.formplugin.web;

import java.util.ArrayList;
import java.util.List;

public class HRBaseDataCommonEdit extends HRDataBaseEdit {

    protected List<String> getUnCheckField() {
        return new ArrayList<>();
    }
}
