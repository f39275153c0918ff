/*
 * Backs the dialog for editing an activity theme (subject) template, where the user builds the
 * CONTENT text by picking entity fields from a dropdown or inserting expressions from a modal
 * child form. afterCreateNewData caches the caller's FROM parameter, fills the INSERT_FIELD
 * dropdown from the entity's metadata and pre-fills CONTENT from the "value" parameter. Each field
 * pick (propertyChanged) or returned expression (closedCallBack) appends a "{...}" token to
 * CONTENT. When FROM is not cached, the token gets a "label：" prefix and a "/" separator. The page
 * cache holds FROM, the field-name-to-caption map and a JSON map of expression samples, which
 * confirm returns to the parent with the text.
 */
package kd.hr.hrcs.formplugin.web.activity;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.common.util.ActivityUtil;

/**
 * @desc 活动主题编辑
 */
@ExcludeFromJacocoGeneratedReport
public class ActivitySchemeThemePlugin extends HRDynamicFormBasePlugin {

    private static final Log log = LogFactory.getLog(ActivitySchemeThemePlugin.class);

    //插入表达式
    public static final String INSERT_EXPRESSION = "insertexpression";

    //插入字段
    public static final String INSERT_FIELD = "insertfield";

    //确认
    public static final String CONFIRM = "confirm";

    //取消
    public static final String CANCEL = "cancel";


    /**
     * Page-cache key and custom-parameter name for the caller's source; when it is cached,
     * inserted tokens are appended bare, with no label or "/" separator.
     */
    public static final String FROM = "FROM";

    /**
     * Page-cache key for the JSON map from field name to display caption, written by
     * setFieldComboItems and read by propertyChanged.
     */
    public static final String NUMBER_MAP_NAME = "numberMapName";

    private static final String CONTENT = "content";

    /**
     * Page-cache key for the JSON map from raw expression (without braces) to its sample text,
     * built up in closedCallBack and returned on confirm.
     */
    public static final String PAGE_CACHE_SAMPLE_MAP = "sampleMap";

    public static final String COSMIC = "cosmic";

    public static final String CUSTOM = "custom";

    public static final String SAMPLE = "sample";

    public static final String EXPRESSION = "expression";

    public static final String ENTITY_NUMBER_BIG = "entityNumber";

    private static final String DELEGATION_STATE = "delegationstate";

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // INSERT_FIELD is not listed because field picks arrive through propertyChanged rather
        // than click.
        addClickListeners(new String[]{CONFIRM, CANCEL, INSERT_EXPRESSION});
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        // Keys are lower-cased before matching, so the constants must stay lower-case to match.
        String key = control.getKey().toLowerCase();
        switch (key) {
            case INSERT_EXPRESSION:
                showExpressionForm();
                break;
            case CONFIRM:
                // FROM is dropped on both confirm and cancel before the view closes.
                this.getPageCache().remove(FROM);
                Map<String, Object> returnData = new HashMap<>();
                returnData.put("customSubject", this.getModel().getValue(CONTENT));
                // This is the JSON string of the sample map, or null if no inserted expression
                // carried a sample.
                returnData.put("sample", this.getPageCache().get(PAGE_CACHE_SAMPLE_MAP));
                this.getView().returnDataToParent(returnData);
                this.getView().close();
                break;
            case CANCEL:
                this.getPageCache().remove(FROM);
                this.getView().close();
                break;
            default:
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if (INSERT_EXPRESSION.equals(key)) {
            Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // Nothing is inserted unless both an expression and a non-empty prop string came back,
            // so closing the dialog without choosing leaves CONTENT unchanged.
            if (map == null || ActivityUtil.isNullObject(map.get(EXPRESSION)) || !ActivityUtil.isNotEmptyString(map.get("prop"))) {
                return;
            }
            Map<String, String> propMap = (Map<String, String>) SerializationUtils.fromJsonString(map.get("prop").toString(), Map.class);
            Object content = this.getModel().getValue(CONTENT);
            content = ActivityUtil.isNotEmptyString(content) ? content : "";
            String expression = "{" + map.get(EXPRESSION) + "}";
            // Example: CONTENT "Hello", expression "a.b", prop name "Amount" with no fullName and
            // no FROM cached gives "Amount：{a.b}", then "/Amount：{a.b}", so CONTENT becomes
            // "Hello/Amount：{a.b}".
            if (ActivityUtil.isEmpty(this.getPageCache().get(FROM)) && ActivityUtil.isNotEmpty(propMap.get("name"))) {
                // fullName takes precedence as the label; name is the fallback.
                String propName = ActivityUtil.isEmpty(propMap.get("fullName")) ? propMap.get("name") : propMap.get("fullName");
                expression = propName + "：" + expression;
                if (ActivityUtil.isNotEmptyString(propMap.get(SAMPLE))) {
                    Map<String, String> sampleMap;
                    // The cached map is read back and merged so samples from earlier insertions
                    // are kept; a later insertion of the same expression overwrites its sample.
                    if (ActivityUtil.isNotEmpty(this.getPageCache().get(PAGE_CACHE_SAMPLE_MAP))) {
                        sampleMap = (Map<String, String>) SerializationUtils.fromJsonString(this.getPageCache().get(PAGE_CACHE_SAMPLE_MAP), Map.class);
                    } else {
                        sampleMap = new HashMap<>(16);
                    }
                    sampleMap.put(map.get(EXPRESSION).toString(), propMap.get(SAMPLE));
                    this.getPageCache().put(PAGE_CACHE_SAMPLE_MAP, SerializationUtils.toJsonString(sampleMap));
                }
                // The "/" separator goes only between tokens, never in front of the first one.
                if (ActivityUtil.isNotEmptyString(content)) {
                    expression = "/" + expression;
                }
            }
            content = content + expression;
            // For this entity CONTENT is cut to its first 255 characters after appending, so a
            // long insertion can be partly lost.
            if ("wf_autocoordinatemsg".equals(this.getView().getEntityId()) && content.toString().length() > 255) {
                content = subSequence(content.toString());
            }
            this.getModel().setValue(CONTENT, content);
        }
    }

    /**
     * Builds the parameters for the expression dialog from this form's own custom parameters
     * (model JSON and entity number).
     */
    private void showExpressionForm() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String comeFrom = (String) showParameter.getCustomParam(FROM);
        Map<String, Object> content = new HashMap<>(5);
        content.put("bpmnModel", showParameter.getCustomParam("modelJson"));
        content.put(ENTITY_NUMBER_BIG, showParameter.getCustomParam(ENTITY_NUMBER_BIG));
        // The skip rule type is the default and stays unless the caller marked itself as "MSG".
        content.put("ruleType", ConditionalRuleType.skip);
        content.put("fromSubjectModelAndApp", "fromSubjectModelAndApp");
        // For a "MSG" caller, type cosmic or custom switches to event-configuration mode with the
        // event number, and any other type uses sequence-flow rules.
        if (ActivityUtil.isNotEmpty(comeFrom) && "MSG".equals(comeFrom)) {
            String type = (String) showParameter.getCustomParam("type");
            if (COSMIC.equals(type) || CUSTOM.equals(type)) {
                content.put("ruleType", "EventConfig");
                content.put("eventnumber", showParameter.getCustomParam("eventnumber"));
            } else {
                content.put("ruleType", ConditionalRuleType.sequenceFlow);
            }
        }
        showForm(INSERT_EXPRESSION, "hrcs_actschemethemeexp", content);
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String entityNumber = (String) formShowParameter.getCustomParam(ENTITY_NUMBER_BIG);
        if (ActivityUtil.isNotEmptyString(formShowParameter.getCustomParam(FROM))) {
            this.getPageCache().put(FROM, (String) formShowParameter.getCustomParam(FROM));
        }
        // Without a "type" parameter the entity number is required: if it is empty an error is
        // logged and the method returns early, which also skips the "value" pre-fill below.
        if (ActivityUtil.isEmptyString(formShowParameter.getCustomParam("type"))) {
            if (ActivityUtil.isEmptyString(entityNumber)) {
                log.error(String.format("主题参数出错--参数为空！ %s %s", "ActivitySchemeThemePlugin", ENTITY_NUMBER_BIG));
                return;
            }
            this.setFieldComboItems(entityNumber);
        } else if (ActivityUtil.isNotEmptyString(entityNumber)) {
            this.setFieldComboItems(entityNumber);
        }
        if(ActivityUtil.isNotEmptyString(formShowParameter.getCustomParam("value"))){
            this.getModel().setValue(CONTENT, formShowParameter.getCustomParam("value"));
        }
    }

    /**
     * 填充字段下拉项
     *
     * @param entityNumber 实体
     */
    private void setFieldComboItems(String entityNumber) {
        // Collects the selectable fields of the entity as combo items and, in parallel, a
        // name-to-caption map for labelling inserted tokens.
        Map<String, String> numberMapName = new HashMap<>();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Iterator<IDataEntityProperty> iter = entityType.getAllFields().values().iterator();
        ArrayList<ComboItem> items = new ArrayList<>();
        while (iter.hasNext()) {
            ComboItem item = new ComboItem();
            IDataEntityProperty fieldProp = iter.next();
            // Fields with an empty alias are skipped.
            if (ActivityUtil.isEmpty(fieldProp.getAlias())) {
                continue;
            }
            // The delegation-state field of wf_hitaskinst is left out of the list.
            if (entityNumber.equals("wf_hitaskinst") && DELEGATION_STATE.equals(fieldProp.getName())) {
                continue;
            }
            //字段相关
            if (!(fieldProp instanceof IFieldHandle)) {
                continue;
            }
            // Fields whose parent has a name other than the entity itself (for example entry-row
            // fields) are excluded, so only header fields can be picked.
            if (ActivityUtil.isNotEmpty(fieldProp.getParent().getName())
                    && !entityNumber.equals(fieldProp.getParent().getName())) {
                continue;
            }
            //不支持多基础资料
            if (fieldProp instanceof MulBasedataProp) {
                continue;
            }
            //不支持基础资料
            if (!(fieldProp instanceof BasedataProp) && !(fieldProp instanceof AttachmentProp)) {
                // Basedata and attachment fields are dropped here as well, so only plain fields
                // become items, each with its name as value and its display name as caption.
                item.setValue(fieldProp.getName());
                item.setCaption(((IFieldHandle) fieldProp).getDisplayName());
                numberMapName.put(item.getValue(), item.getCaption().toString());
                items.add(item);
            }
        }
        //设置下拉项
        ComboEdit fieldCombo = this.getControl(INSERT_FIELD);
        // The map is cached before the combo is filled so propertyChanged can resolve captions for
        // any listed item.
        this.getPageCache().put(NUMBER_MAP_NAME, SerializationUtils.toJsonString(numberMapName));
        fieldCombo.setComboItems(items);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        // Handles a pick in the field dropdown the same way closedCallBack handles an expression:
        // it appends "{fieldName}", labelled and "/"-separated when FROM is not cached.
        String propertyName = event.getProperty().getName().toLowerCase();
        if (INSERT_FIELD.endsWith(propertyName)) {
            Object fieldObj = this.getModel().getValue(INSERT_FIELD);
            if(ActivityUtil.isNotEmptyString(fieldObj)) {
                Object content = this.getModel().getValue(CONTENT);
                content = ActivityUtil.isNotEmptyString(content) ? content : "";
                String fieldValue = "{" + fieldObj + "}";
                if (ActivityUtil.isEmpty(this.getPageCache().get(FROM))) {
                    String numberMapNameStr = this.getPageCache().get(NUMBER_MAP_NAME);
                    if (ActivityUtil.isNotEmpty(numberMapNameStr)) {
                        Map<String, String> numberMapName = (Map<String, String>) SerializationUtils.fromJsonString(numberMapNameStr, Map.class);
                        // The label is the caption from setFieldComboItems; when the cached map is
                        // missing, the token is appended without a label.
                        String name = numberMapName.get(fieldObj);
                        fieldValue = name + "：" + fieldValue;
                    }
                    if (ActivityUtil.isNotEmptyString(content)) {
                        fieldValue = "/" + fieldValue;
                    }
                }
                content = content + fieldValue;
                // Same 255-character cut as for expressions, applied only to this entity.
                if ("wf_autocoordinatemsg".equals(this.getView().getEntityId())) {
                    if (content.toString().length() > 255) {
                        content = subSequence(content.toString()).toString();
                    }
                }
                this.getModel().setValue(CONTENT, content);
            }
        }
    }

    /**
     * 打开弹窗
     *
     * @param key      事件标识
     * @param formId   弹窗标识
     * @param params   参数
     */
    public void showForm(String key, String formId, Map<String, Object> params) {
        // Opens formId as a modal dialog whose close callback carries key as the action id, so
        // closedCallBack can tell which dialog closed.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCloseCallBack(new CloseCallBack(this, key));
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParams(params);
        parameter.setHasRight(true);
        // The license-ignore flag is put into the custom parameters after they are set, so it goes
        // along with the caller's params.
        parameter.getCustomParams().put("isIgnoreLicense", Boolean.TRUE);
        this.getView().showForm(parameter);
    }

    /**
     * Returns the first 255 characters; callers call it only after checking that the length is
     * over 255, since a shorter string would make subSequence throw.
     */
    private CharSequence subSequence(String content) {
        return content.subSequence(0, 255);
    }
}
