/*
 * Drives a dialog where the user builds a property expression by drilling through a chain of combo
 * boxes, each level listing the children of the property picked one level up, as returned by
 * ExpressionPropUtils. The page cache is the shared state: each combo's option list is stored as
 * JSON under the combo's own key, the picked property under currentProp, the function list under
 * allFunctions, and a stack of function numbers under cacheFunctionNums. afterCreateNewData fills
 * the first levels and must run before propertyChanged can look up options, since lookups read
 * those cached lists. propertyChanged rebuilds deeper levels and the function buttons, and the
 * confirm click checks the picked property against custom parameters before returning it to the
 * parent.
 */
package kd.hr.hrcs.formplugin.web.activity;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.rule.expression.property.ExpressionProperty;
import kd.bos.workflow.engine.rule.util.ExpressionPropUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.common.util.ActivityUtil;

/**
 * @Description: 流程方案表达式插件
 */

@ExcludeFromJacocoGeneratedReport
public class ActivitySchemeThemeExpressionPlugin extends HRDynamicFormBasePlugin {

    private static final Log log = LogFactory.getLog(ActivitySchemeThemeExpressionPlugin.class);
    /**
     * Cache key for the JSON of the property last picked, written by
     * setViewWindowValAndCacheCurrentProp and read by confirm when no function is on the stack.
     */
    public final static String CURRENTPROP = "currentProp";
    public final static String SUBJECT = "subject";
    public final static String SHOW_EXPRESSION = "expression";
    public final static String COMBOFIELD = "combofield";
    /**
     * Deeper combos are named COMBOFIELD plus a level number (combofield1, combofield2, ...), and
     * each name is also the page cache key of that level's option list.
     */
    public final static String COMBOFIELD_0 = "combofield0";
    /**
     * ICONAP plus a level number names the icon shown after a combo when a deeper level is open.
     */
    public final static String ICONAP = "iconap";
    public final static String CONFIRM = "confirm";
    public final static String CANCEL = "cancel";
    public final static String TIP = "tip";
    public final static String CONFIRMTYPE = "confirmType";
    public final static String CONFIRMTYPE_TIPS = "confirmType_tips";
    public final static String FUNCTION_BTN_ABSENUM = "absenum_function";
    /**
     * A function button key is the function number in lower case plus this suffix, so a function
     * numbered ABSENUM maps to the key absenum_function registered below.
     */
    public final static String FUNCTION_MATCH = "_function";
    /**
     * Cache key for a JSON stack of function numbers; its top entry is treated as the function in
     * use.
     */
    public final static String CACHE_FUNCTIONNUMS = "cacheFunctionNums";
    public final static String CACHE_ALL_FUNCTIONPROPS = "allFunctions";

    protected static final Map<String, String> functionsName = new HashMap<>(16);

    static {
        // Caption for the single function button key known here.
        functionsName.put(FUNCTION_BTN_ABSENUM, ResManager
            .loadKDString("枚举显示值", "WfValExpressionPlugin_11", "bos-wf-formplugin", new Object[0]));
    }

    @Override
    public void registerListener(EventObject event) { // 绑定事件
        super.registerListener(event);
        // Keys are compared in lower case in click, so these constants are all lower case.
        addClickListeners(new String[] { CONFIRM });
        addClickListeners(new String[] { CANCEL }); // 取消按钮
        addClickListeners(new String[] {FUNCTION_BTN_ABSENUM});
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        // Lower-casing with Locale.ROOT keeps the match against the constants the same under any
        // default locale.
        String key = source.getKey().toLowerCase(Locale.ROOT);
        String propStr = "";
        if (CONFIRM.equals(key)) {
            // 如果选的是函数，以选择的为准回填引用。
            String functionNum = getPageCache().get(CACHE_FUNCTIONNUMS);
            // A missing or empty cache entry gives an empty stack, which sends confirm to the
            // cached current property instead.
            Stack<String> functions =
                (ActivityUtil.isNotEmpty(functionNum)
                    ? (Stack<String>)SerializationUtils.<Stack>fromJsonString(functionNum, Stack.class)
                    : new Stack<>());
            if (!functions.isEmpty()) {
                // Only the top function counts, matched case-insensitively by number; if none
                // matches, propStr stays empty and the no-data tip is shown.
                String endFunction = functions.peek();
                for (ExpressionProperty expressionProperty : this.initFunctionProps()) {
                    if (endFunction.equalsIgnoreCase(expressionProperty.getNumber())) {
                        propStr = SerializationUtils.toJsonString(expressionProperty);
                        break;
                    }
                }
            } else {
                propStr = getPageCache().get(CURRENTPROP);
            }
            if (ActivityUtil.isNotEmpty(propStr)) {
                ExpressionProperty prop = SerializationUtils.fromJsonString(propStr, ExpressionProperty.class);
                String expression = (String)this.getModel().getValue(SHOW_EXPRESSION);
                // An empty expression or one that is only a root name (model, proc, event) is not
                // a usable leaf, so it goes to the else branch that tells the user to choose
                // further.
                if (!ActivityUtil.isEmpty(expression) && !"model".equals(expression) && !"proc".equals(expression)
                    && !"event".equals(expression)) {
                    FormShowParameter parameter = this.getView().getFormShowParameter();
                    // Missing custom parameters become empty strings, which turns the matching
                    // check below off.
                    String filterType = (parameter.getCustomParam("filter") == null) ? "" : parameter.getCustomParam("filter").toString();
                    String filterEntity =
                        (parameter.getCustomParam("F7number") == null) ? "" : parameter.getCustomParam("F7number").toString();
                    Object confirmType = parameter.getCustomParam(CONFIRMTYPE);
                    // When confirmType is given, the property's entity number must equal it
                    // exactly; the tip's placeholder is filled from confirmType_tips, which must
                    // be an Object array for this cast to work.
                    if (ActivityUtil.isNotEmptyString(confirmType) && null != prop) {
                        if (!confirmType.equals(prop.getEntityNumber())) {
                            this.getView().showTipNotification(ResManager
                                .loadKDString("只能选择类型是%s的字段信息。", "ActivitySchemeThemeExpressionPlugin_0",
                                    "hrmp-hrcs-formplugin", (Object[])parameter
                                    .getCustomParam("confirmType_tips")));
                            return;
                        }
                    }
                    if (ActivityUtil.isNotEmpty(filterEntity) && null != prop) {
                        // The entity check only applies when filter is F7; the tip shows the
                        // form's name from bos_formmeta, or the raw number if no form is found.
                        if ("F7".equals(filterType) && !filterEntity.equals(prop.getEntityNumber())) {
                            DynamicObject dym = BusinessDataServiceHelper.loadSingle("bos_formmeta", "name",
                                new QFilter[]{new QFilter("number", "=", filterEntity)});
                            String tipMsg = filterEntity;
                            if (dym != null) {
                                tipMsg = dym.getString("name");
                            }
                            this.getView().showTipNotification(ResManager
                                .loadKDString("只能选择类型是%s的字段信息。", "ActivitySchemeThemeExpressionPlugin_0",
                                    "hrmp-hrcs-formplugin", new Object[]{tipMsg}));
                            return;
                        }
                    }
                    // Entity-valued properties get ".id" appended unless they are under the proc
                    // prefix, their path starts with mc_ or the expression starts with event; for
                    // example model.creator with an entity number becomes model.creator.id. A null
                    // prefix also skips this step.
                    if (prop != null && prop.getPrefix() != null && !prop.getPrefix().equalsIgnoreCase("proc")
                        && ActivityUtil.isNotEmpty(prop.getEntityNumber()) && !prop.getPath().startsWith("mc_")
                        && !expression.startsWith("event")) {
                        expression = expression + ".id";
                    }
                    // A property without its own expression is given the built expression,
                    // including any ".id", and the subject as name, then serialized again so the
                    // parent receives the filled copy.
                    if (prop != null && ActivityUtil.isEmpty(prop.getExpression())) {
                        prop.setExpression(expression);
                        prop.setName((String)this.getModel().getValue(SUBJECT));
                        prop.setFullName((String)this.getModel().getValue(SUBJECT));
                        // 回写表达式
                        propStr = SerializationUtils.toJsonString(prop);
                    }
                    // The parent receives two keys: expression, the built string, and prop, the
                    // JSON of the chosen property or function.
                    Map<String, String> data = new HashMap<>(16);
                    data.put("expression", expression);
                    data.put("prop", propStr);
                    this.getView().returnDataToParent(data);
                    this.getView().close();
                } else {
                    // A non-leaf with children tells the user to go deeper; an empty or null child
                    // list means the chosen node has no data.
                    List<ExpressionProperty> props =
                        ExpressionPropUtils.getNextProps(prop, this, null); // 下级属性
                    if (props != null && props.size() > 0) {
                        this.getView()
                            .showTipNotification(ResManager
                                .loadKDString("属性表达式需要选到叶子节点，请往下选择。", "WfValExpressionPlugin_1",
                                    "bos-wf-formplugin", new Object[0]), 3000);
                    } else {
                        this.getView()
                            .showTipNotification(ResManager
                                .loadKDString("当前表达式没有数据，请选择其他表达式。", "WfValExpressionPlugin_2",
                                    "bos-wf-formplugin", new Object[0]), 3000);
                    }
                    return;
                }
            } else {
                this.getView()
                    .showTipNotification(ResManager
                        .loadKDString("表达式没有数据哦！请选择数据.", "WfValExpressionPlugin_3",
                            "bos-wf-formplugin", new Object[0]), 3000);
            }
        } else if (CANCEL.equals(key)) {
            // Cancel closes without returning data.
            this.getView().close();
        }
    }

    @Override
    public void afterCreateNewData(EventObject event) { // 加载界面数据
        try {
            FormShowParameter parameter = this.getView().getFormShowParameter();
            // filter and F7number are cast to String, so these parameters must be strings or
            // absent.
            this.getPageCache().put("filter", (String)parameter.getCustomParam("filter"));
            this.getPageCache().put("F7number", (String)parameter.getCustomParam("F7number"));
            // These four parameters decide the first-level list that getDefaultProps returns.
            Map<String, Object> params = new HashMap<>(16);
            params.put("entityNumber", parameter.getCustomParam("entityNumber"));
            params.put("bpmnModel", parameter.getCustomParam("bpmnModel"));
            params.put("ruleType", parameter.getCustomParam("ruleType"));
            params.put("eventnumber", parameter.getCustomParam("eventnumber"));

            getPageCache().put("fromSubjectModelAndApp", (String)parameter.getCustomParam("fromSubjectModelAndApp"));

            if (ActivityUtil.isNotEmptyString(parameter.getCustomParam("leftEntryPath"))) {
                getPageCache().put("leftEntryPath", (String)parameter.getCustomParam("leftEntryPath"));
            }

            ComboEdit comboField0 = (ComboEdit)this.getControl(COMBOFIELD_0);
            // The first-level list is cached under combofield0 so a later change in that combo can
            // find the chosen property by number.
            List<ExpressionProperty> defaultProps = ExpressionPropUtils.getDefaultProps(params, this);

            // 第一级属性放到缓存
            this.getPageCache().put(COMBOFIELD_0,
                SerializationUtils.toJsonString(defaultProps, true));
            // getItems skips bos_user entries in the combo, but they stay in the cached list.
            List<ComboItem> items = this.getItems(defaultProps);
            comboField0.setComboItems(items);
            if (ActivityUtil.isNotEmptyString(parameter.getCustomParam("tip"))) {
                this.getView().showTipNotification((String)parameter.getCustomParam("tip"), 3000);
            }
            // Fills the allFunctions cache before setFunctionBtnEnable reads it at the end of this
            // method.
            this.initFunctionProps();// 初始化函数缓存

            if (defaultProps.size() > 0) {
                // The first entry is preselected at level 0 and level 1; level 2 is shown with its
                // options but nothing picked.
                ExpressionProperty ep = defaultProps.get(0); // 取第一个展示
                if (ActivityUtil.isNotEmpty(ep.getNumber())) {
                    this.getModel().setValue(COMBOFIELD_0, ep.getNumber());
                }
                List<ExpressionProperty> secondLevelProps =
                    ExpressionPropUtils.getNextProps(ep, this, null); // 下级属性
                if (secondLevelProps.size() > 0) {
                    this.getView().setVisible(Boolean.TRUE, new String[] {ICONAP + 0});
                    showNextCombo(COMBOFIELD + 1, secondLevelProps);
                    ep = secondLevelProps.get(0); // 取第一个展示
                    this.getModel().setValue(COMBOFIELD + 1, ep.getNumber());
                    // This method itself caches only the level-1 entry as current; when level 0
                    // has no children, the subject and expression fields are not set here.
                    setViewWindowValAndCacheCurrentProp(ep);
                    List<ExpressionProperty> threeLevelProps =
                        ExpressionPropUtils.getNextProps(ep, this, null); // 下级属性
                    if (threeLevelProps.size() > 0) {
                        this.getView().setVisible(Boolean.TRUE, new String[] {ICONAP + 1});
                        showNextCombo(COMBOFIELD + 2, threeLevelProps);
                    }
                }
            } else {
                this.getView()
                    .showTipNotification(ResManager
                        .loadKDString("传参（）为空，请检查", "WfValExpressionPlugin_8",
                            "bos-wf-formplugin", new Object[0]), 3000);
            }
            // Function buttons are set only when a current property was cached.
            String curProp = getPageCache().get(CURRENTPROP);
            if (ActivityUtil.isNotEmpty(curProp)) {
                this.setFunctionBtnEnable(SerializationUtils.fromJsonString(curProp, ExpressionProperty.class));
            }
        } catch (Exception e) {
            // Any exception is caught so the dialog still opens; only a fixed message is shown and
            // logged.
            this.getView().showErrorNotification(ResManager
                .loadKDString("表达式初始化错误！原因：", "WfValExpressionPlugin_14", "bos-wf-formplugin",
                    new Object[0]));
            log.error("表达式初始化错误！");
        }
    }

    private void setViewWindowValAndCacheCurrentProp(ExpressionProperty currentProp) {
        // The subject shows the full name, or the short name when the full name is empty; both
        // fields are written on row 0.
        this.getModel().setValue(SUBJECT,
            ActivityUtil.isEmpty(currentProp.getFullName()) ? currentProp.getName() : currentProp.getFullName(),
            0);
        this.getModel().setValue(SHOW_EXPRESSION, currentProp.getExpression(), 0);
        this.getPageCache().put(CURRENTPROP,
            SerializationUtils.toJsonString(currentProp, true));
    }

    /**
     *  设置函数工具栏状态
     * @param currentProp
     */
    private void setFunctionBtnEnable(ExpressionProperty currentProp) {
        // Without a cached function list the buttons are left unchanged.
        String fun = this.getPageCache().get("allFunctions");
        if (ActivityUtil.isNotEmpty(fun)) {
            // 函数层次
            String functions = this.getPageCache().get(CACHE_FUNCTIONNUMS);
            List<ExpressionProperty> functionProps =
                SerializationUtils.fromJsonStringToList(fun, ExpressionProperty.class);
            // 函数引用
            if (ActivityUtil.isNotEmpty(functions)) {
                // When a function stack exists, the function on top replaces currentProp, so the
                // buttons reflect the applied function rather than the field; if no number
                // matches, currentProp is kept.
                Stack<String> funNums = (Stack<String>)SerializationUtils.<Stack>fromJsonString(functions, Stack.class);
                for (ExpressionProperty expressionProperty : functionProps) {
                    if (expressionProperty.getNumber().equals(funNums.peek())) {
                        currentProp = expressionProperty;
                        break;
                    }
                }
            }
            String controlType = currentProp.getControlType();
            for (ExpressionProperty expressionProperty : functionProps) {
                // Builds each button key from the function number, as described at FUNCTION_MATCH.
                String funcBtnNumber = expressionProperty.getNumber().toLowerCase() + FUNCTION_MATCH;
                // The button of the function currently applied stays enabled.
                if (expressionProperty.getNumber().equals(currentProp.getNumber())) {
                    this.getView().setEnable(Boolean.TRUE, new String[]{funcBtnNumber});
                }else {
                    String expression = currentProp.getExpression();
                    // No function applies to a property without an expression or with a boolean
                    // value type.
                    if (ActivityUtil.isEmpty(expression) || "boolean".equalsIgnoreCase(currentProp.getValuetype())) {
                        this.getView().setEnable(Boolean.FALSE, new String[]{funcBtnNumber});
                        continue;
                    }
                    // A function is offered only when the property's control type equals the
                    // function's entity number. An expression under event disables that button and
                    // stops the loop, so later buttons keep their earlier state.
                    if (controlType != null && controlType.equals(expressionProperty.getEntityNumber())) {
                        if (expression.startsWith("event.") || expression.startsWith("Event.")) {
                            this.getView().setEnable(Boolean.FALSE, new String[]{funcBtnNumber});
                            break;
                        }
                        this.getView().setEnable(Boolean.TRUE, new String[]{funcBtnNumber});
                    } else {
                        this.getView().setEnable(Boolean.FALSE, new String[]{funcBtnNumber});
                    }
                }
            }
        }
    }

    /**
     *  先从缓存获取，没有的话再初始化
     * @return List<ExpressionProperty>
     */
    private List<ExpressionProperty> initFunctionProps() {
        List<ExpressionProperty> functionProps = new ArrayList<>();
        // The cache is tried first; a missing entry or an empty list both lead to a fresh load
        // that is cached again.
        String cacheFuncProps = this.getPageCache().get(CACHE_ALL_FUNCTIONPROPS);
        if (ActivityUtil.isNotEmpty(cacheFuncProps)) {
            functionProps = SerializationUtils.fromJsonStringToList(cacheFuncProps, ExpressionProperty.class);
        }
        if (functionProps.size() < 1) {
            functionProps = ExpressionPropUtils.getFunctionProps();
            this.getPageCache().put(CACHE_ALL_FUNCTIONPROPS,
                SerializationUtils.toJsonString(functionProps, true));
        }
        return functionProps;
    }

    private List<ComboItem> getItems(List<ExpressionProperty> props) {
        List<ComboItem> items = new ArrayList<>(props.size());
        for (ExpressionProperty prop : props) {
            // Properties on the bos_user entity are left out of every combo built here.
            if ("bos_user".equalsIgnoreCase(prop.getEntityNumber())) {
                continue;
            }
            ComboItem item = new ComboItem();
            item.setValue(prop.getNumber());
            item.setCaption(new LocaleString(prop.getName()));
            items.add(item);
        }
        return items;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propertyName = args.getProperty().getName();
        // Reacts only to combo fields; the level comes from the name suffix, for example
        // combofield3 split on combofield gives "" and "3", so level 3.
        if (propertyName.contains(COMBOFIELD)) {
            ExpressionProperty currentProp = null;
            // The combo value must be non-null here, since toString is called on it directly.
            String value = this.getModel().getValue(propertyName).toString();
            // When a combo is cleared, its icon is hidden, every deeper level is cleared, and the
            // level above becomes current again. Clearing combofield2: level goes to 3 to clear
            // levels 3 to 8, then to 1, and combofield1's choice is restored from its cached list.
            if (ActivityUtil.isEmpty(value)) {
                int level = Integer.parseInt(propertyName.split(COMBOFIELD)[1]);
                this.getView().setVisible(Boolean.FALSE, new String[] {ICONAP + level});
                level++;
                removePropsInCacheAndHideCtl(level);
                level -= 2;
                if (level > -1) {
                    value = this.getModel().getValue(COMBOFIELD + level).toString();
                    currentProp = getCurrentPropFromCacheByNumber(value, COMBOFIELD + level);
                    if (currentProp != null) {
                        setViewWindowValAndCacheCurrentProp(currentProp);
                    }
                } else {
                    this.getPageCache().remove(CURRENTPROP);
                    this.getModel().setValue(SUBJECT, "", 0);
                    this.getModel().setValue(SHOW_EXPRESSION, "", 0);
                }
            } else {
                // Unlike the other calls to getNextProps, this one passes the node id from the
                // custom parameters.
                String nodeId = (String)this.getView().getFormShowParameter().getCustomParam("nodeId");

                // The picked property is looked up in this level's cached list; if it is not
                // found, currentProp stays null and getNextProps receives null.
                currentProp = getCurrentPropFromCacheByNumber(value, propertyName);
                if (currentProp != null) {
                    setViewWindowValAndCacheCurrentProp(currentProp);
                }

                List<ExpressionProperty> props = new ArrayList<>();
                try {
                    props = ExpressionPropUtils.getNextProps(currentProp, this, nodeId); // 下级属性
                } catch (Exception exception) {
                    String wfValExpressionPlugin_15 = ResManager.loadKDString(
                        "根据事件参数获取expression表达式属性异常。", "WfValExpressionPlugin_15", "bos-wf-formplugin", new Object[0]);
                    this.getView().showErrorNotification(wfValExpressionPlugin_15+exception.getLocalizedMessage());
                }
                int level = Integer.parseInt(propertyName.split(COMBOFIELD)[1]);
                this.getView().setVisible(Boolean.FALSE, new String[] {ICONAP + level});
                level++;
                removePropsInCacheAndHideCtl(level);
                // The next combo opens only for levels below 8: picking in combofield2 gives level
                // 3, shows iconap2 and combofield3, while picking in combofield6 can open at most
                // combofield7.
                if (props != null && !props.isEmpty() && level < 8) {
                    int index = level - 1;
                    this.getView().setVisible(Boolean.TRUE, new String[] {ICONAP + index});
                    showNextCombo(COMBOFIELD + level, props);
                }
            }
            // Any combo change drops the function stack, so confirm and the buttons fall back to
            // the picked property.
            this.getPageCache().remove(CACHE_FUNCTIONNUMS);
            if (currentProp != null) {
                setFunctionBtnEnable(currentProp);
            }
        }
    }

    /**
     * Fills the combo from the list, caches the list under the combo's name for later lookups, and
     * makes the combo visible.
     */
    private void showNextCombo(String comboName, List<ExpressionProperty> props) {
        ComboEdit nextComboEdit = (ComboEdit)this.getControl(comboName);
        List<ComboItem> items = this.getItems(props);
        nextComboEdit.setComboItems(items);
        this.getPageCache().put(comboName,
            SerializationUtils.toJsonString(props, false));
        this.getView().setVisible(Boolean.TRUE, new String[] {comboName});
    }

    private void removePropsInCacheAndHideCtl(int level) {
        IPageCache pageCache = this.getPageCache();
        // Clears levels from the given one up to 8, but only those with a cached list, so levels
        // never opened are not touched.
        for (int index = level; index < 9; index++) {
            if (ActivityUtil.isNotEmpty(pageCache.get(COMBOFIELD + index))) {
                this.getModel().setValue(COMBOFIELD + index, "");
                this.getView().setVisible(Boolean.FALSE, new String[] {COMBOFIELD + index});
                this.getView().setVisible(Boolean.FALSE, new String[] {ICONAP + index});
                pageCache.remove(COMBOFIELD + index);
            }
        }
    }

    /**
     * Returns the first property in the control's cached list whose number matches
     * case-insensitively, or null when nothing is cached or nothing matches.
     */
    private ExpressionProperty getCurrentPropFromCacheByNumber(String number, String controlName) {
        String currentPropListJson = this.getPageCache()
            .get(controlName);
        if (ActivityUtil.isNotEmpty(currentPropListJson)) {
            List<ExpressionProperty> props = SerializationUtils.fromJsonStringToList(currentPropListJson,
                ExpressionProperty.class);
            for (ExpressionProperty expressionProperty : props) {
                if (number.equalsIgnoreCase(expressionProperty.getNumber())) {
                    return expressionProperty;
                }
            }
        }
        return null;
    }

}
