// Stand-in for the host's HR base layer: a form plug-in that puts the function editor into a
// panel of its form, offering the given fields as the function's variables and starting with the
// given expression. The editor shown is printed: the panel, the fields' ids and names, the
// execute service and the expression.
package kd.hr.hbp.formplugin.web.function;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;

public class ReportFunctionSubPagePlugin extends AbstractFormPlugin {

    protected void initFuncPageView(String flexKey, List<Map<String, Object>> fieldList, String executeServiceClass, String expression) {
        Host.show("[" + getView().getEntityId() + "] " + flexKey + ": function editor of " + executeServiceClass.substring(executeServiceClass.lastIndexOf('.') + 1)
                + ", fields " + fieldList.stream().map(f -> f.get("id") + " " + f.get("name")).collect(Collectors.toList())
                + ", expression " + expression);
    }
}
