// Stand-in for the host's HR layer: one label value given to a data row (with its business value).
package kd.hr.hbp.common.model.label;

import java.io.Serializable;
import java.util.Date;

public class LabelResultEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long labelId;
    private Long labelValueId;
    private String labelValueName;
    private String labelBizValue;
    private Long creatorId;
    private Date createTime;

    public LabelResultEntry() {
    }

    public LabelResultEntry(Long labelId, Long labelValueId, String labelValueName, String labelBizValue) {
        this.labelId = labelId;
        this.labelValueId = labelValueId;
        this.labelValueName = labelValueName;
        this.labelBizValue = labelBizValue;
    }

    public Long getLabelId() {
        return labelId;
    }

    public Long getLabelValueId() {
        return labelValueId;
    }

    public String getLabelValueName() {
        return labelValueName;
    }

    public String getLabelBizValue() {
        return labelBizValue;
    }

    public void setLabelBizValue(String labelBizValue) {
        this.labelBizValue = labelBizValue;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
