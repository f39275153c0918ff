// Stand-in for the host platform: the layout of a flex panel built at run time, holding the
// layouts of its controls (metadata "items" for the browser).
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp {

    private final List<ControlAp> items = new ArrayList<>();
    private boolean wrap;
    private int fontSize;
    private int grow;

    public List<ControlAp> getItems() {
        return items;
    }

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("wrap", wrap);
        control.put("fs", fontSize);
        control.put("grow", grow);
        control.put("items", items.stream().map(ControlAp::createControl).collect(Collectors.toList()));
        return control;
    }

    @Override
    public Control buildRuntimeControl() {
        Container container = new Container();
        container.setKey(getKey());
        items.forEach(item -> container.getItems().add(item.buildRuntimeControl()));
        return container;
    }

    /**
     * These layout values are only stored: createControl and buildRuntimeControl never read them,
     * so none reaches the browser's metadata or the run-time container, while the host's flex
     * panel sends its size, alignment and style to the browser.
     */
    private String alignItems;
    private String justifyContent;
    private kd.bos.dataentity.entity.LocaleString width;
    private kd.bos.dataentity.entity.LocaleString height;
    private kd.bos.metadata.form.Style style;

    public void setAlignItems(String alignItems) {
        this.alignItems = alignItems;
    }

    public void setJustifyContent(String justifyContent) {
        this.justifyContent = justifyContent;
    }

    public void setWidth(kd.bos.dataentity.entity.LocaleString width) {
        this.width = width;
    }

    public void setHeight(kd.bos.dataentity.entity.LocaleString height) {
        this.height = height;
    }

    public void setStyle(kd.bos.metadata.form.Style style) {
        this.style = style;
    }

    private String overflow;

    /** Layout only: what happens to items that do not fit. */
    public void setOverflow(String overflow) {
        this.overflow = overflow;
    }
}
