// Stand-in for the host platform: a label scene: its label object and labels.
package kd.hr.hbp.common.model.label;

import java.io.Serializable;
import java.util.List;
import kd.bos.dataentity.entity.ILocaleString;

public class LabelSceneInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sceneNumber;
    private ILocaleString sceneName;
    private long labelObjId;
    private String labelObjNumber;
    private ILocaleString labelObjName;
    private List<LabelInfo> labelList;

    public String getSceneNumber() {
        return sceneNumber;
    }

    public void setSceneNumber(String sceneNumber) {
        this.sceneNumber = sceneNumber;
    }

    public ILocaleString getSceneName() {
        return sceneName;
    }

    public void setSceneName(ILocaleString sceneName) {
        this.sceneName = sceneName;
    }

    public long getLabelObjId() {
        return labelObjId;
    }

    public void setLabelObjId(long labelObjId) {
        this.labelObjId = labelObjId;
    }

    public String getLabelObjNumber() {
        return labelObjNumber;
    }

    public void setLabelObjNumber(String labelObjNumber) {
        this.labelObjNumber = labelObjNumber;
    }

    public ILocaleString getLabelObjName() {
        return labelObjName;
    }

    public void setLabelObjName(ILocaleString labelObjName) {
        this.labelObjName = labelObjName;
    }

    public List<LabelInfo> getLabelList() {
        return labelList;
    }

    public void setLabelList(List<LabelInfo> labelList) {
        this.labelList = labelList;
    }

}
