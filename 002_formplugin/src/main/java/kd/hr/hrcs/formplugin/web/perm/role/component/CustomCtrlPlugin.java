/*
 * Builds a run-time form's data-permission controls from the custom param "controlMap".
 * getEntityType adds a non-persisted boolean property for each "cbx" key, and onGetControl creates
 * a control for any key the platform asks for but has no control for. Value editors register this
 * plugin for the before-F7 event, where the second and fourth "#" parts of the key go to
 * IRoleDimF7CustomFilterPlugin extensions, and their filters are added to the selection list.
 * Subclasses call writeHtmlControl to show a dimension's chosen names. Both getEntityType and
 * onGetControl read controlMap from the show parameter, so it must be set before the form opens.
 */
package kd.hr.hrcs.formplugin.web.perm.role.component;

import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.extpoint.permission.role.IRoleDimF7CustomFilterPlugin;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * Base of the containers of a role's data-permission controls built at run time. Their keys are
 * "prefix#buCaFunc#groupId#dimId" and are listed in the custom param "controlMap": the "cbx..."
 * checkboxes become model properties, html keys html controls, "dynbasedata#" keys value editors, and a value editor's selection list takes the filters of the extension
 * IRoleDimF7CustomFilterPlugin.
 */
public class CustomCtrlPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener {

    /**
     * onGetControl tests this prefix before "cbx" and "html", so a key that matches more than one
     * of them becomes a BasedataEdit.
     */
    private static final String BASEDATA_PREFIX = "dynbasedata#";

    @Override
    public void getEntityType(GetEntityTypeEventArgs evt) {
        Map<String, Map<String, Object>> controlMap = getControlMap();
        // With a null or empty map, the new entity type is never set and the form keeps its
        // original type.
        if (controlMap == null || controlMap.isEmpty()) {
            return;
        }
        MainEntityType newType;
        try {
            // The type is cloned so that the registered properties go on this form's copy and not
            // on the original type.
            newType = (MainEntityType) evt.getOriginalEntityType().clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("CustomCtrlPlugin", exp.getMessage()));
        }
        for (String key : controlMap.keySet()) {
            // A key that already has a property is skipped, so a second registration is avoided;
            // setDbIgnore keeps the checkbox value out of the database.
            if (key.startsWith("cbx") && newType.findProperty(key) == null) {
                BooleanProp property = new BooleanProp();
                property.setName(key);
                property.setDbIgnore(true);
                newType.registerSimpleProperty(property);
            }
        }
        evt.setNewEntityType(newType);
    }

    @Override
    public void onGetControl(OnGetControlArgs evt) {
        String key = evt.getKey();
        // An empty key, or a key the platform already built a control for, is left untouched.
        if (HRStringUtils.isEmpty(key) || evt.getControl() != null) {
            return;
        }
        Control control = null;
        if (key.startsWith(BASEDATA_PREFIX)) {
            BasedataEdit edit = new BasedataEdit();
            edit.addBeforeF7SelectListener(this);
            control = edit;
        } else if (key.startsWith("cbx")) {
            control = new FieldEdit();
        } else if (key.contains("html")) {
            control = new Html();
        } else if (getControlMap() != null && getControlMap().containsKey(key)) {
            control = new Control();
            control.addClickListener(this);
        }
        if (control != null) {
            control.setKey(key);
            control.setView(getView());
            evt.setControl(control);
        }
    }

    /**
     * Shows the chosen values of a dimension: their names in the html control, the editing vector
     * while the container is editable, the viewing vector otherwise.
     */
    protected void writeHtmlControl(String htmlKey, String vectorKey, String viewKey,
            Map<String, Map<String, Object>> values, Boolean enable) {
        // A null map gives an empty name list. Items without a "name" are dropped, and the rest
        // are joined with the localized separator, e.g. A and B become "A、B".
        Collection<Map<String, Object>> items = values == null ? List.of() : values.values();
        String names = items.stream().map(item -> item.get("name")).filter(Objects::nonNull).map(Object::toString)
                .collect(Collectors.joining(ResManager.loadKDString("、", "CustomCtrlPlugin_0", "hrmp-hrcs-formplugin")));
        Html html = getView().getControl(htmlKey);
        if (html != null) {
            // The names are escaped in both the title attribute and the content. A container that
            // is not editable also gets the "readonly" class.
            html.setConent(String.format("<div class=\"hrcs_datapermcontainer%s\" title=\"%s\">%s</div>",
                    Boolean.TRUE.equals(enable) ? "" : " readonly", escapeHtml(names), escapeHtml(names)));
        }
        // Exactly one of the two vectors is visible, and a null enable counts as not editable.
        getView().setVisible(Boolean.TRUE.equals(enable), vectorKey);
        getView().setVisible(!Boolean.TRUE.equals(enable), viewKey);
    }

    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        // For "prefix#buCaFunc#groupId#dimId", parts[1] is buCaFunc and parts[3] is dimId; a key
        // with fewer than four parts gets no extra filters.
        String[] parts = key.split("#");
        if (parts.length < 4) {
            return;
        }
        String hrBuCaFunc = parts[1];
        String dimId = parts[3];
        HRPluginProxy<IRoleDimF7CustomFilterPlugin> proxy = new HRPluginProxy<>(null, IRoleDimF7CustomFilterPlugin.class,
                "kd.hr.hrcs.formplugin.web.perm.role.component.CustomCtrlPlugin#beforeF7Select", null);
        // Null lists returned by extensions are skipped, and the rest are flattened and appended
        // to the list's existing filters.
        List<QFilter> filters = proxy.callReplace(plugin -> plugin.addDimF7CustomFilters(hrBuCaFunc, dimId)).stream()
                .filter(Objects::nonNull).flatMap(List::stream).collect(Collectors.toList());
        ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters().addAll(filters);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> getControlMap() {
        // Returns null when the param is absent, so callers check for null before using it.
        return (Map<String, Map<String, Object>>) getView().getFormShowParameter().getCustomParams().get("controlMap");
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
    }
}
