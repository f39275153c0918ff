// Stand-in for the host's HR layer: the label values given to one data row by a labelling task.
package kd.hr.hbp.common.model.label;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LabelResultInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object id;
    private Long labelObjectId;
    private Long policyId;
    private Date createTime;
    private Date lastUpdateTime;
    private List<LabelResultEntry> labelResult = new ArrayList<>();
    private Map<String, Object> displayFields = new LinkedHashMap<>();

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public Long getLabelObjectId() {
        return labelObjectId;
    }

    public void setLabelObjectId(Long labelObjectId) {
        this.labelObjectId = labelObjectId;
    }

    public Long getPolicyId() {
        return policyId;
    }

    public void setPolicyId(Long policyId) {
        this.policyId = policyId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public List<LabelResultEntry> getLabelResult() {
        return labelResult;
    }

    public void setLabelResult(List<LabelResultEntry> labelResult) {
        this.labelResult = labelResult;
    }

    public Map<String, Object> getDisplayFields() {
        return displayFields;
    }

    public void putDisplayField(String key, Object value) {
        displayFields.put(key, value);
    }
}
