/*
 * Builds a LabelSceneInfo from a scene number. getLabelSceneDyn loads the enabled scene with its
 * label objects and label entries. getLabelSceneInfo then copies the first label object and the
 * scene's name and number. For each entry flagged bizlabel, it loads the label through
 * LabelServiceHelper and copies the label and its values into LabelInfo and LabelValueInfo
 * objects. The result is null for an empty scene number or when no enabled scene has that number.
 */
package kd.hr.hrcs.bussiness.service.label;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.label.LabelInfo;
import kd.hr.hbp.common.model.label.LabelSceneInfo;
import kd.hr.hbp.common.model.label.LabelValueInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.label.LabelServiceHelper;

public class LabelSceneServiceHelper {

    public static DynamicObject getLabelSceneDyn(String sceneNumber) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_labelscene");
        // The filters are ANDed, so a disabled scene with this number gives null. queryOne returns
        // a single row.
        return serviceHelper.queryOne("id,number,name,lblobjectids.id,lblobjectids.number,lblobjectids.name,entryentity,entryentity.label,entryentity.label.id," +
                        "entryentity.bizlabel",
                new QFilter[]{new QFilter("number", "=", sceneNumber),new QFilter("enable","=","1")});
    }

    /**
     * @param sceneNumber
     * @return 标签场景、标签对象、标签、标签取值
     */
    public static LabelSceneInfo getLabelSceneInfo(String sceneNumber){
        // Stays null unless the scene number is non-empty and an enabled scene is found.
        LabelSceneInfo labelSceneInfo = null;
        if (HRStringUtils.isNotEmpty(sceneNumber)) {
            DynamicObject labelScene = getLabelSceneDyn(sceneNumber);
            if (labelScene != null) {
                labelSceneInfo = new LabelSceneInfo();
                DynamicObjectCollection dynLabelObjs = labelScene.getDynamicObjectCollection("lblobjectids");
                // Only the first label object of the multi-select collection is copied, even if
                // the scene lists several. Each row holds the object under fbasedataid.
                if (dynLabelObjs != null && dynLabelObjs.size() > 0) {
                    labelSceneInfo.setLabelObjId(dynLabelObjs.get(0).getDynamicObject("fbasedataid").getLong("id"));
                    labelSceneInfo.setLabelObjNumber(dynLabelObjs.get(0).getDynamicObject("fbasedataid").getString("number"));
                    labelSceneInfo.setLabelObjName(dynLabelObjs.get(0).getDynamicObject("fbasedataid").getLocaleString("name"));
                }
                labelSceneInfo.setSceneName(labelScene.getLocaleString("name"));
                labelSceneInfo.setSceneNumber(labelScene.getString("number"));
                // Once a scene exists, the label list is always set. It is empty, not null, when
                // the scene has no entries or no label is returned for them.
                List<LabelInfo> lableList = new ArrayList<>(10);
                if(labelScene.getDynamicObjectCollection("entryentity")!=null&& labelScene.getDynamicObjectCollection("entryentity").size()>0){
                    LabelServiceHelper labelServiceHelper = new LabelServiceHelper();
                    // Only entries with bizlabel true contribute label ids. For example, three
                    // entries with two flagged give two ids.
                    List<Long> idList = labelScene.getDynamicObjectCollection("entryentity").stream().filter(item-> item.getBoolean("bizlabel")).map(refLabel->{
                        return refLabel.getDynamicObject("label").getLong("id");
                    }).collect(Collectors.toList());
                    // Each returned label becomes one LabelInfo, in the order getLabels returns
                    // them.
                    DynamicObject[] labels = labelServiceHelper.getLabels(idList);
                    for (DynamicObject labelObject : labels) {
                        LabelInfo labelInfo = new LabelInfo();
                        labelInfo.setLabelId(labelObject.getLong("id"));
                        labelInfo.setLabelName(labelObject.getLocaleString("name"));
                        labelInfo.setLabelNumber(labelObject.getString("number"));
                        List<LabelValueInfo> labelValueInfoList = new ArrayList<>(10);
                        // Each row of the label's entryentitylabelvalue becomes a LabelValueInfo
                        // holding its id and localized value.
                        labelObject.getDynamicObjectCollection("entryentitylabelvalue").forEach(labelValue->{
                            LabelValueInfo labelValueInfo = new LabelValueInfo();
                            labelValueInfo.setLabelValueId(labelValue.getLong("id"));
                            labelValueInfo.setLabelValueName(labelValue.getLocaleString("labelvalue"));
                            labelValueInfoList.add(labelValueInfo);
                        });
                        labelInfo.setLabelValueInfoList(labelValueInfoList);
                        lableList.add(labelInfo);
                    }
                }
                labelSceneInfo.setLabelList(lableList);
            }
        }
        return labelSceneInfo;
    }
}
