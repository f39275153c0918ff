// Stand-in for the host's designer: the filter property form of a control (filter grid
// "filtergridap", check box "forlist"); btnok returns the condition entered, with forlist, as a
// map, and closes.
package kd.bos.designer.property;

import java.util.EventObject;
import java.util.Map;

import com.alibaba.fastjson2.JSON;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FiltersNewPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        if (evt.getSource() instanceof kd.bos.form.control.Control && "btnok".equals(((kd.bos.form.control.Control) evt.getSource()).getKey())) {
            FilterGrid grid = getControl("filtergridap");
            FilterCondition condition = grid.getFilterGridState().getFilterCondition();
            condition.setForList(Boolean.TRUE.equals(getModel().getValue("forlist")));
            getView().returnDataToParent(JSON.parseObject(JSON.toJSONString(condition), Map.class));
            getView().close();
        }
    }
}
