package kd.hr.hrcs.bussiness.servicehelper.perm.dimension;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;

/**
 * The controls of a role's data-permission dimensions, built at run time in the dimension-group
 * containers, and the struct projects of the dimensions controlled per struct project. A control's
 * key is its prefix and "buCaFunc#groupId#dimId".
 */
public class DynamicControlHelper {

    /** The struct projects with the given numbers (id, number, name), ordered by number. */
    public static List<DynamicObject> sortStructProjectsByNumber(Set<String> numbers) {
        // Numbers that match no struct project are left out.
        return Arrays.asList(new HRBaseServiceHelper("haos_structproject").query("id,number,name",
                new QFilter[] {new QFilter("number", "in", numbers)}, "number"));
    }

    /**
     * The panel of a container (custom params currentHRbuCaFunc, dimensionGroup): one row per
     * assigned dimension (dimension info by id, assigned dimensions by number) with its "not
     * limited" checkbox, its warning panel and the editor of its show type: a checkbox per enum
     * value, a base-data editor (list), an html view with its vectors (tree) or one per struct
     * project (teamblock). A dimension disabled (roleDimRelateDisableMap: entity → dimension ids)
     * for every entity of the container's function (entityBuCaFuncMap: entity → functions) is left
     * out.
     */
    @SuppressWarnings("unchecked")
    public static FlexPanelAp createCustomControlPanel(Map<String, Map<String, Object>> dimInfoMap, List<String> assignedDimList,
            LoadCustomControlMetasArgs evt, Set<String> entities, Map<String, Map<String, String>> entityBuCaFuncMap,
            Map<String, Set<String>> roleDimRelateDisableMap) {
        FormShowParameter parameter = (FormShowParameter) evt.getSource();
        String buCaFunc = (String) parameter.getCustomParam("currentHRbuCaFunc");
        String groupId = (String) parameter.getCustomParam("dimensionGroup");
        // Entities of the container's function; a null entityBuCaFuncMap keeps every entity.
        Set<String> funcEntities = entities.stream().filter(entity -> entityBuCaFuncMap == null
                || entityBuCaFuncMap.getOrDefault(entity, new HashMap<>()).containsKey(buCaFunc)).collect(Collectors.toSet());
        FlexPanelAp main = new FlexPanelAp();
        main.setKey("flexpanelap");
        main.setWrap(true);
        for (Map<String, Object> dimInfo : dimInfoMap.values()) {
            String dimId = (String) dimInfo.get("dimId");
            // A null assigned list shows no dimension. Assignment is matched by number, while
            // control keys use the id.
            if (assignedDimList == null || !assignedDimList.contains((String) dimInfo.get("dimensionNumber"))
                    || isDisabled(dimId, funcEntities, roleDimRelateDisableMap)) {
                continue;
            }
            // For example, function 11, group g1 and dimension 7 give 11#g1#7. The prefix put
            // before it tells the controls apart.
            String controlKey = buCaFunc + "#" + groupId + "#" + dimId;
            FlexPanelAp row = new FlexPanelAp();
            row.setKey("dimpanel#" + controlKey);
            row.setName(new LocaleString((String) dimInfo.get("dimensionName")));
            row.getItems().add(checkBox("cbxnotlimit#" + controlKey, ResManager.loadKDString("不限", "DynamicControlHelper_0", "hrmp-hrcs-business")));
            row.getItems().add(control("cbwarntemppanel" + controlKey, null));
            String showType = (String) dimInfo.get("showType");
            if ("checkbox".equals(showType)) {
                List<String> enums = (List<String>) dimInfo.get("enumList");
                List<Object> enumIds = (List<Object>) dimInfo.get("enumIdList");
                // The i-th name goes with the i-th id, so enumIdList must be at least as long as
                // enumList.
                for (int i = 0; i < enums.size(); i++) {
                    row.getItems().add(checkBox("cbx" + enumIds.get(i) + "#" + controlKey, enums.get(i)));
                }
            } else if ("list".equals(showType)) {
                FieldAp editor = new FieldAp();
                editor.setKey("dynbasedata#" + controlKey);
                editor.setId(editor.getKey());
                row.getItems().add(editor);
            } else if ("tree".equals(showType)) {
                // Dimensions whose data source is hrbu use the function-dimension view; all others
                // use the base-data view.
                String viewPrefix = "hrbu".equals(dimInfo.get("dataSource")) ? "funcdimcustomview#" : "basedatadimcustomview#";
                row.getItems().add(control("customhtml#" + controlKey, null));
                row.getItems().add(control("customvector#" + controlKey, null));
                row.getItems().add(control(viewPrefix + controlKey, null));
            } else if ("teamblock".equals(showType)) {
                // Every struct project, in number order, gets its own three controls, keyed by
                // controlKey plus "#" and the project id.
                for (DynamicObject structProject : new HRBaseServiceHelper("haos_structproject").query("id,name", new QFilter[0], "number")) {
                    String key = controlKey + "#" + structProject.getPkValue();
                    row.getItems().add(control("customhtmlteamblock#" + key, structProject.getString("name")));
                    row.getItems().add(control("customteamblock#" + key, null));
                    row.getItems().add(control("customview#" + key, null));
                }
            }
            main.getItems().add(row);
        }
        return main;
    }

    private static boolean isDisabled(String dimId, Set<String> entities, Map<String, Set<String>> disableMap) {
        // A dimension is hidden only when every entity disables it. No entities, or no disable
        // map, keeps it shown.
        return disableMap != null && !entities.isEmpty()
                && entities.stream().allMatch(entity -> disableMap.getOrDefault(entity, Set.of()).contains(dimId));
    }

    private static FieldAp checkBox(String key, String name) {
        CheckBoxField field = new CheckBoxField();
        field.setKey(key);
        field.setId(key);
        field.setName(new LocaleString(name));
        FieldAp fieldAp = new FieldAp();
        fieldAp.setKey(key);
        fieldAp.setId(key);
        fieldAp.setName(new LocaleString(name));
        // The appearance and its checkbox field share one key, id and name.
        fieldAp.setField(field);
        fieldAp.setFireUpdEvt(true);
        return fieldAp;
    }

    private static ControlAp control(String key, String name) {
        ControlAp control = new ControlAp();
        control.setKey(key);
        control.setId(key);
        // A null name leaves the control without a title.
        control.setName(name == null ? null : new LocaleString(name));
        return control;
    }

    /**
     * Removes a closing container's controls (custom param controlMap) from the role page's
     * control map (custom param mainPageId).
     */
    @SuppressWarnings("unchecked")
    public static void deleteControl(IFormView view) {
        Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        Map<String, Map<String, Object>> controls = (Map<String, Map<String, Object>>) params.get("controlMap");
        // Nothing to remove, so the page cache is not touched.
        if (controls == null || controls.isEmpty()) {
            return;
        }
        PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(new PageCache((String) params.get("mainPageId"), false));
        Map<String, Map<String, Object>> controlMap = pageCacheUtil.getControlMap();
        // Only this container's keys are removed; other containers' controls stay.
        controlMap.keySet().removeAll(controls.keySet());
        pageCacheUtil.setControlMap(controlMap);
    }
}
