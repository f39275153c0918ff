// Stand-in for the host platform: a label value of a label scene.
package kd.hr.hbp.common.model.label;

import java.io.Serializable;
import kd.bos.dataentity.entity.ILocaleString;

public class LabelValueInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private long labelValueId;
    private ILocaleString labelValueName;

    public long getLabelValueId() {
        return labelValueId;
    }

    public void setLabelValueId(long labelValueId) {
        this.labelValueId = labelValueId;
    }

    public ILocaleString getLabelValueName() {
        return labelValueName;
    }

    public void setLabelValueName(ILocaleString labelValueName) {
        this.labelValueName = labelValueName;
    }

}
