/*
 * Opens a rule-expression editor for a label value rule on top of the report function sub-page.
 * beforeBindData takes the label object id, the expression and the scene from the custom
 * parameters. It then loads that scene's field list and starts the function page in the
 * "functionconfigflax" container with the expression.
 */
package kd.hr.hrcs.formplugin.web.label;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.function.service.ReportFunctionExecuteService;
import kd.hr.hbp.formplugin.web.function.ReportFunctionSubPagePlugin;
import kd.hr.hrcs.bussiness.servicehelper.label.LabelServiceHelper;
import kd.hr.hrcs.common.constants.label.LabelValueRuleConstants;

/**
 * @Description 打标取值规则PLUGIN
 * */
public class LabelValueRulePlugin extends ReportFunctionSubPagePlugin implements LabelValueRuleConstants {

    private static final String LABEL_OBJECT = "labelobject";

    @Override
    public void beforeBindData(EventObject evtObj) {
        super.beforeBindData(evtObj);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long lblObjId = (Long) customParams.get(LABEL_OBJECT);
        String expr = (String) customParams.get("expression");
        // The expression is kept in the page cache, and initRuleExpForm reads it back from there.
        this.getPageCache().put("expr", expr);
        this.getModel().setValue(LABEL_OBJECT, lblObjId);
        // Reads back the base-data object that the id resolves to and uses its id for the field
        // lookup.
        DynamicObject labelObject = (DynamicObject) this.getModel().getValue(LABEL_OBJECT);
        initRuleExpForm(labelObject.getLong("id"),(Long) customParams.get("scene"));
        // Marks the model unchanged, so the values set during loading do not count as user edits.
        this.getModel().setDataChanged(false);

    }

    private void initRuleExpForm(Long lblObjId, Long sceneId) {
        List<Map<String, Object>> fieldList = LabelServiceHelper.getFieldList(lblObjId, sceneId);
        String expr = this.getPageCache().get("expr");
        this.initFuncPageView("functionconfigflax", fieldList, ReportFunctionExecuteService.class.getName(),
                expr);
    }
}
