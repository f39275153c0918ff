// Stand-in for the host's HR base layer: the labels given to one business object in a label
// scene, as passed to the label API: the object's id, the scene and the label values given.
package kd.hr.hbp.common.model.label;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BaseLabelResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object id;
    private String sceneNumber;
    private final List<LabelResultEntry> labels = new ArrayList<>();

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public String getSceneNumber() {
        return sceneNumber;
    }

    public void setSceneNumber(String sceneNumber) {
        this.sceneNumber = sceneNumber;
    }

    public List<LabelResultEntry> getLabels() {
        return labels;
    }

    /** A label value given by a user at a time. */
    public void addModelLabel(Long labelId, Long labelValueId, String labelValueName, Date createTime, Long creatorId) {
        LabelResultEntry entry = new LabelResultEntry(labelId, labelValueId, labelValueName, null);
        entry.setCreateTime(createTime);
        entry.setCreatorId(creatorId);
        labels.add(entry);
    }
}
