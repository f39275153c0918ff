// Stand-in for the host's HR base layer: renders the description of a formula function as HTML.
// The host fills a template; here the one template used ("FormulaEditDesc") is written out plainly:
// the function's name and description, then one line per parameter.
package kd.hr.hbp.business.service.formula.helper;

import java.util.List;

import kd.hr.hbp.business.service.formula.entity.freemarker.FormulaDescFreemarkerVO;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.ParamItem;

public class FormulaFreemarkerHelper {

    private FormulaFreemarkerHelper() {
    }

    public static String getFreemarkerString(Object data, String templateName) {
        if (!"FormulaEditDesc".equals(templateName) || !(data instanceof FormulaDescFreemarkerVO)) {
            throw new IllegalArgumentException("No template " + templateName);
        }
        FunctionItem item = ((FormulaDescFreemarkerVO) data).getFunctionItem();
        StringBuilder html = new StringBuilder("<div><b>").append(item.getName()).append("</b>");
        if (item.getDesc() != null) {
            html.append("<p>").append(item.getDesc()).append("</p>");
        }
        List<ParamItem> params = item.getParams();
        if (params != null) {
            html.append("<ul>");
            for (ParamItem param : params) {
                html.append("<li>").append(param.getParamName()).append(": ")
                    .append(param.getParamDataType() == null ? "" : param.getParamDataType().getAlias())
                    .append(param.getParamDesc() == null ? "" : " " + param.getParamDesc()).append("</li>");
            }
            html.append("</ul>");
        }
        return html.append("</div>").toString();
    }
}
