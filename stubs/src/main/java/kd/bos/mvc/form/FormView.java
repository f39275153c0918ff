// Host stand-in: an open form. It creates the plug-ins bound to the form, asks them for the
// entity type of its model (getEntityType), builds its controls from the form's metadata and
// calls the plug-ins in the host's order; it carries out the user's actions (set, click, toolbar
// item, confirm answer, hyperlink, selection list, upload, progress tick, close) and the
// operations, and records what the user is shown (messages, message boxes, downloads, control
// metadata).
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.AbstractFormView;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.PageCache;
import kd.bos.form.FieldTip;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.TextProp;
import kd.bos.ext.form.control.CountDown;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.EntityOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.FormMeta;
import kd.bos.host.Host;
import kd.bos.host.Rows;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

public class FormView extends kd.bos.mvc.base.BaseView {

    protected final FormMeta meta;
    protected final FormShowParameter showParameter;
    protected final FormView parent;
    protected final FormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new TreeMap<>();
    private final Map<String, Boolean> enabled = new TreeMap<>();
    private final Map<String, Boolean> mustInput = new TreeMap<>();
    private final String pageId;
    private ConfirmCallBackListener pendingConfirm;
    private String pendingCustomValue;
    private Object returnData;
    private boolean closed;

    public FormView(FormShowParameter showParameter, FormView parent) {
        this.meta = FormMeta.get(formIdOf(showParameter));
        this.showParameter = showParameter;
        this.pageId = showParameter.getPageId() != null ? showParameter.getPageId() : UUID.randomUUID().toString();
        showParameter.setPageId(this.pageId); // the opened form's parameter carries the page id the host chose
        if (showParameter.getAppId() == null) {
            showParameter.setAppId(meta.getApp());
        }
        this.parent = parent;
        if (parent != null && showParameter.getParentFormId() == null) {
            showParameter.setParentFormId(parent.getEntityId());
        }
        for (String className : pluginClasses()) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + className, e);
            }
        }
        // as on the host, the controls built at run time are known before the entity type is asked for
        customControlMetas = new LoadCustomControlMetasArgs(showParameter);
        each(p -> p.loadCustomControlMetas(customControlMetas));
        GetEntityTypeEventArgs entityTypeArgs = new GetEntityTypeEventArgs(meta.getEntityType());
        each(p -> p.getEntityType(entityTypeArgs));
        MainEntityType type = entityTypeArgs.getNewEntityType() != null ? entityTypeArgs.getNewEntityType() : meta.getEntityType();
        boolean bill = "bill".equals(meta.getType()) || "basedata".equals(meta.getType());
        this.model = bill && !(showParameter instanceof ListShowParameter) ? new BillModel(this, type) : new FormDataModel(this, type);
        buildControls();
    }

    /** The view of a show parameter: a list, a bill or base-data form, or another form. */
    public static FormView create(FormShowParameter parameter, FormView parent) {
        if (parameter instanceof ListShowParameter) {
            return new ListView((ListShowParameter) parameter, parent);
        }
        String type = FormMeta.get(formIdOf(parameter)).getType();
        return "bill".equals(type) || "basedata".equals(type) ? new BillView(parameter, parent) : new FormView(parameter, parent);
    }

    /** The form a show parameter opens: a list's entity, else its form id. */
    private static String formIdOf(FormShowParameter parameter) {
        String billFormId = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : null;
        return billFormId != null ? billFormId : parameter.getFormId();
    }

    protected List<String> pluginClasses() {
        return meta.getList("plugins");
    }

    private void buildControls() {
        for (IDataEntityProperty property : model.getDataEntityType().getProperties()) {
            if (property instanceof EntryProp) {
                addControl(property.getName(), new EntryGrid());
                ((EntryProp) property).getItemType().getProperties().forEach(this::addFieldControl);
            } else {
                addFieldControl(property);
            }
        }
        meta.getControls().forEach((key, spec) -> {
            String type = spec.getString("type");
            addControl(key, "button".equals(type) ? button(spec.getString("operation")) : "toolbar".equals(type) ? new Toolbar()
                    : "filtergrid".equals(type) ? new FilterGrid() : "label".equals(type) ? new Label()
                    : "progressbar".equals(type) ? new ProgressBar() : "attachmentpanel".equals(type) ? new AttachmentPanel()
                    : "container".equals(type) ? new Container() : "treeview".equals(type) ? new TreeView()
                    : "search".equals(type) ? new Search() : "tab".equals(type) ? new Tab()
                    : "daterange".equals(type) ? dateRange(spec.getString("start"), spec.getString("end"))
                    : "orgedit".equals(type) ? new kd.bos.form.field.OrgEdit() : "basedatapropedit".equals(type) ? new kd.bos.form.field.BasedataPropEdit()
                    : "mulcombo".equals(type) ? new MulComboEdit() : "html".equals(type) ? new Html()
                    : "hint".equals(type) ? new kd.bos.ext.hr.metadata.form.control.Hint()
                    : "richtexteditor".equals(type) ? new kd.bos.form.control.RichTextEditor()
                    : "pointlinechart".equals(type) ? new kd.bos.form.chart.PointLineChart()
                    : "countdown".equals(type) ? new CountDown()
                    // an entry shown as cards replaces the entry's plain grid
                    : "cardentry".equals(type) ? new kd.bos.form.cardentry.CardEntry() : new Control());
        });
    }

    /** A button running the operation the metadata names. */
    private static Button button(String operationKey) {
        Button button = new Button();
        button.setOperationKey(operationKey);
        return button;
    }

    /** A date range control over its start and end date fields. */
    private static DateRangeEdit dateRange(String start, String end) {
        DateRangeEdit edit = new DateRangeEdit();
        edit.setStartDateFieldKey(start);
        edit.setEndDateFieldKey(end);
        return edit;
    }

    private void addFieldControl(IDataEntityProperty property) {
        if (!"id".equals(property.getName()) && !"seq".equals(property.getName())) {
            addControl(property.getName(), property instanceof BasedataProp || property instanceof MulBasedataProp ? new BasedataEdit()
                    : property instanceof kd.bos.entity.property.TextProp && !(property instanceof kd.bos.entity.property.TextAreaProp) ? new kd.bos.form.field.TextEdit()
                    : property instanceof kd.bos.entity.property.ComboProp && !(property instanceof kd.bos.entity.property.MulComboProp) ? new kd.bos.form.field.ComboEdit() : new FieldEdit());
        }
    }

    private void addControl(String key, Control control) {
        control.setKey(key);
        control.setView(this);
        controls.put(key, control);
    }

    protected void each(Consumer<AbstractFormPlugin> call) {
        new ArrayList<>(plugins).forEach(call);
    }

    protected void show(String text) {
        Host.show("[" + meta.getNumber() + "] " + text);
    }

    /** Opens the form: the plug-ins are called as the host calls them when a form opens. */
    public void open() {
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(this, showParameter);
        each(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            show("not opened" + (pre.getCancelMessage() == null ? "" : ": " + pre.getCancelMessage()));
            closed = true;
            Host.remove(this);
            return;
        }
        EventObject e = new EventObject(this);
        each(AbstractFormPlugin::initialize);
        each(p -> p.registerListener(e));
        LoadCustomControlMetasArgs metas = customControlMetas;
        metas.getItems().forEach(item -> show("control " + item.get("id") + " built at run time" + (item.get("columns") == null ? "" : ", columns " + columns(item.get("columns")))));
        loadData();
        each(p -> p.beforeBindData(e));
        bindGrids();
        each(p -> p.afterBindData(e));
    }

    /** A grid's columns as "key caption" (a hidden one marked so), groups with their columns in brackets. */
    private static String columns(Object columns) {
        List<String> texts = new ArrayList<>();
        for (Object column : (Collection<?>) columns) {
            Map<?, ?> spec = (Map<?, ?>) column;
            texts.add(spec.get("key") + " " + spec.get("caption") + (Boolean.FALSE.equals(spec.get("visible")) ? " (hidden)" : "")
                    + (spec.get("items") == null ? "" : " " + columns(spec.get("items"))));
        }
        return texts.toString();
    }

    protected void loadData() {
        EventObject e = new EventObject(this);
        Object pk = showParameter instanceof BillShowParameter ? ((BillShowParameter) showParameter).getPkId() : null;
        if ("param".equals(meta.getType())) {
            model.createNewData();
            Map<String, Object> params = Host.getAppParams(meta.getApp());
            model.beginInit();
            if (params != null) {
                meta.getFieldKeys().stream().filter(params::containsKey).forEach(k -> model.setValue(k, params.get(k)));
            }
            model.endInit();
            each(p -> p.afterLoadData(e));
        } else if (pk != null && showParameter.getStatus() != OperationStatus.ADDNEW) {
            DynamicObject row = Store.load(meta.getNumber(), pk);
            if (row == null) {
                throw new KDBizException("No row " + pk + " in " + meta.getNumber());
            }
            model.setDataEntity(row);
            each(p -> p.afterLoadData(e));
        } else {
            BizDataEventArgs bizData = new BizDataEventArgs(this);
            each(p -> p.createNewData(bizData));
            model.createNewData();
            if (bizData.getDataEntity() != null) {
                model.setDataEntity((DynamicObject) bizData.getDataEntity());
            }
            JSONObject newRows = meta.getJSONObject("newRows");
            if (newRows != null) {
                newRows.forEach((entry, count) -> model.batchCreateNewEntryRow(entry, ((Number) count).intValue()));
            }
            // values set while the new data is made raise no change events, as on the host
            model.beginInit();
            try {
                each(p -> p.afterCreateNewData(e));
            } finally {
                model.endInit();
            }
        }
    }

    public void firePropertyChanged(PropertyChangedArgs args) {
        each(p -> p.propertyChanged(args));
    }

    // ---- the user's actions -------------------------------------------------------------

    /** A click on a control of an entry row (row >= 0): the row becomes the entry's current row first. */
    public void click(String key, int row) {
        focusRow(key, row);
        click(key);
    }

    /** The user is on an entry field of a row (row >= 0): the row becomes the entry's current row. */
    public void focusRow(String key, int row) {
        IDataEntityProperty property = row < 0 ? null : model.getDataEntityType().findProperty(key);
        if (property != null && property.getParent() instanceof EntryType) {
            model.setEntryCurrentRowIndex(property.getParent().getName(), row);
        }
    }

    /** A click on a button or other control; a button bound to an operation then runs it. */
    public void click(String key) {
        Control control = getControl(key);
        if (control == null) {
            throw new KDBizException("No control " + key + " on " + meta.getNumber());
        }
        boolean clicked = control.fireClick();
        JSONObject spec = meta.getControls().get(key);
        if (clicked && spec != null && spec.getString("operation") != null) {
            invokeOperation(spec.getString("operation"));
        }
    }

    /** A click on a toolbar item; an item bound to an operation then runs it. */
    public void itemClick(String itemKey) {
        String toolbarKey = null;
        String operationKey = "";
        for (Map.Entry<String, JSONObject> control : meta.getControls().entrySet()) {
            JSONObject items = control.getValue().getJSONObject("items");
            if (items != null && items.containsKey(itemKey)) {
                toolbarKey = control.getKey();
                operationKey = items.getString(itemKey);
            }
        }
        if (toolbarKey == null) {
            throw new KDBizException("No toolbar item " + itemKey + " on " + meta.getNumber());
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(getControl(toolbarKey), itemKey, operationKey);
        fireBeforeItemClick(before);
        if (before.isCancel()) {
            show("item " + itemKey + " cancelled");
            return;
        }
        fireItemClick(new ItemClickEvent(getControl(toolbarKey), itemKey, operationKey));
        if (operationKey != null && !operationKey.isEmpty()) {
            invokeOperation(operationKey);
        }
    }

    protected void fireItemClick(ItemClickEvent evt) {
        ((Toolbar) evt.getSource()).fireItemClick(evt);
    }

    /** Answers the open confirm box. */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        if (listener == null) {
            throw new IllegalStateException("No confirm box is open on " + meta.getNumber());
        }
        pendingConfirm = null;
        show("answered " + result);
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, listener.getCallBackId(), result, pendingCustomValue);
        pendingCustomValue = null;
        if (listener.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(evt);
        } else {
            each(p -> p.confirmCallBack(evt));
        }
    }

    public void hyperLinkClick(String fieldName, int row) {
        IDataEntityProperty property = model.getDataEntityType().findProperty(fieldName);
        if (property == null || !(property.getParent() instanceof EntryType)) {
            throw new KDBizException("No entry field " + fieldName + " on " + meta.getNumber());
        }
        ((EntryGrid) getControl(property.getParent().getName())).fireHyperLinkClick(fieldName, row);
    }

    /**
     * Opens the selection list of a base-data field, shows the rows it offers and, when ids are
     * given, picks them; a row that the list does not offer is refused.
     */
    public void selectF7(String key, int row, List<Object> ids) {
        BasedataEdit edit = getControl(key);
        IDataEntityProperty property = model.getDataEntityType().findProperty(key);
        String base = property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId() : ((MulBasedataProp) property).getBaseEntityId();
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        list.setBillFormId(base);
        list.setLookUp(true);
        list.setMultiSelect(property instanceof MulBasedataProp);
        if (edit.getQFilter() != null) {
            list.getListFilterParameter().getQFilters().add(edit.getQFilter());
        }
        BeforeF7SelectEvent before = new BeforeF7SelectEvent(edit, row, list);
        edit.fireBeforeF7Select(before);
        if (before.isCancel()) {
            show("selection list of " + key + " not opened");
            return;
        }
        buildControllerFilter(base, list);
        List<DynamicObject> offered = Store.query(base, list.getListFilterParameter().getQFilters().toArray(new kd.bos.orm.query.QFilter[0]));
        List<Object> offeredIds = offered.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        show("selection list " + base + " " + list.getListFilterParameter().getQFilters() + " offers "
                + offered.stream().map(Values::format).collect(Collectors.toList()));
        if (ids == null || ids.isEmpty()) {
            return;
        }
        List<Object> picked = new ArrayList<>();
        for (Object id : ids) {
            Object pk = Values.pk(Store.typeOf(base), id);
            if (!offeredIds.contains(pk)) {
                throw new KDBizException("The selection list of " + key + " does not offer " + id);
            }
            picked.add(pk);
        }
        if (list.getCloseCallBack() != null) {
            // A plug-in that takes the selection in its own close call-back gets the rows picked
            // (several where its control allows it) and sets the field itself.
            kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection(picked);
            rows.forEach(selected -> selected.setName(Values.format(Store.loadRef(base, selected.getPrimaryKeyValue()))));
            closedCallBack(list.getCloseCallBack(), rows);
            return;
        }
        model.setValue(key, property instanceof MulBasedataProp ? picked : picked.get(0), row);
        List<String> texts = new ArrayList<>();
        for (Object pk : picked) {
            String text = edit.fireAfterBindingData(Store.loadRef(base, pk));
            if (text != null) {
                texts.add(text);
            }
        }
        if (!texts.isEmpty()) {
            show(key + " shows " + texts);
        }
        edit.fireAfterF7Select(new AfterF7SelectEvent(edit));
    }

    /** The user builds a condition in a filter grid. */
    public void setFilter(String key, FilterCondition condition) {
        ((FilterGrid) getControl(key)).SetValue(condition);
    }

    // ---- operations --------------------------------------------------------------------

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = "donothing".equals(meta.getOperationType(operateKey))
                ? new Donothing(operateKey, meta.getOperationType(operateKey), this, option)
                : "save".equals(meta.getOperationType(operateKey)) ? new Save(operateKey, meta.getOperationType(operateKey), this, option)
                : new EntityOperate(operateKey, meta.getOperationType(operateKey), this, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        each(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            show("operation " + operateKey + " cancelled");
            result.setSuccess(false);
            return result;
        }
        execute(operate, result);
        show("operation " + operateKey + (result.isSuccess() ? " done" : " failed")
                + (result.getMessage() == null ? "" : ": " + result.getMessage()));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        List<Runnable> outer = afterOperation;
        afterOperation = outer != null ? outer : new ArrayList<>();
        try {
            each(p -> p.afterDoOperation(after));
        } finally {
            if (outer == null) {
                List<Runnable> later = afterOperation;
                afterOperation = null;
                later.forEach(Runnable::run);
            }
        }
        return result;
    }

    /** What the browser sends back once the operation's answer has reached it (null: no operation answering). */
    private List<Runnable> afterOperation;

    /**
     * A request the form sends the browser while it answers an operation (a tree node click) comes
     * back once the answer is done, as the host's browser sends it; else at once.
     */
    public void whenAnswered(Runnable request) {
        if (afterOperation != null) {
            afterOperation.add(request);
        } else {
            request.run();
        }
    }

    /** Carries out an operation by its type; types that are not listed here do nothing. */
    protected void execute(FormOperate operate, OperationResult result) {
        DynamicObject data = model.getDataEntity();
        switch (operate.getType()) {
            case "save":
                String missing = missingInput();
                if (missing != null) {
                    result.setSuccess(false);
                    result.setMessage("请填写“" + missing + "”。");
                } else if ("param".equals(meta.getType())) {
                    Map<String, Object> params = Host.getAppParams(meta.getApp());
                    params = params == null ? new LinkedHashMap<>() : params;
                    for (String key : meta.getFieldKeys()) {
                        params.put(key, Values.plain(data.get(key)));
                    }
                    Host.setAppParams(meta.getApp(), params);
                } else if (!"form".equals(meta.getType())) {
                    Store.save(data);
                    result.getSuccessPkIds().add(data.getPkValue());
                }
                break;
            case "enable":
            case "disable":
                data.set("enable", "enable".equals(operate.getType()) ? "1" : "0");
                Store.save(data);
                result.getSuccessPkIds().add(data.getPkValue());
                break;
            case "delete":
                Store.delete(meta.getNumber(), List.of(data.getPkValue()));
                result.getSuccessPkIds().add(data.getPkValue());
                break;
            case "close":
                close();
                break;
            case "deleteentry":
                deleteSelectedRows();
                break;
            case "refresh":
                refreshData();
                break;
            default:
                if (operate.getType().startsWith("newentry:")) {
                    String entry = operate.getType().substring("newentry:".length());
                    int added = model.createNewEntryRow(entry);
                    model.setEntryCurrentRowIndex(entry, added);
                    kd.bos.entity.datamodel.events.AfterAddRowEventArgs addArgs = new kd.bos.entity.datamodel.events.AfterAddRowEventArgs(
                            (kd.bos.entity.property.EntryProp) model.getDataEntityType().getProperty(entry),
                            new kd.bos.entity.datamodel.RowDataEntity[] {new kd.bos.entity.datamodel.RowDataEntity(added, model.getEntryRowEntity(entry, added))});
                    each(p -> p.afterAddRow(addArgs));
                } else if (operate.getType().startsWith("statusconvert:")) {
                    convertStatus(data, operate.getType());
                    Store.save(data);
                    result.getSuccessPkIds().add(data.getPkValue());
                } else if (operate.getType().startsWith("deleteentry:")) {
                    // removes the selected rows of that entry only
                    String entry = operate.getType().substring("deleteentry:".length());
                    deleteSelectedRows(entry, getControl(entry));
                }
                break;
        }
    }

    /** Removes the rows selected in the entry grids. */
    private void deleteSelectedRows() {
        controls.forEach((key, control) -> {
            if (control instanceof EntryGrid) {
                deleteSelectedRows(key, (EntryGrid) control);
            }
        });
    }

    /** Removes the rows selected in the grid of the entry, unless a plug-in cancels beforeDeleteRow. */
    private void deleteSelectedRows(String entry, EntryGrid grid) {
        int[] selected = grid.getSelectRows();
        if (selected.length == 0) {
            return;
        }
        DynamicObjectCollection rows = model.getEntryEntity(entry);
        Arrays.sort(selected);
        kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs before = new kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs(
                (EntryProp) model.getDataEntityType().getProperty(entry), selected);
        each(p -> p.beforeDeleteRow(before));
        if (before.isCancel()) {
            return;
        }
        for (int i = selected.length - 1; i >= 0; i--) {
            rows.remove(selected[i]);
        }
        grid.selectRows(-1);
    }

    private String missingInput() {
        for (IDataEntityProperty property : model.getDataEntityType().getProperties()) {
            if (property instanceof EntryProp) {
                continue;
            }
            String key = property.getName();
            boolean required = mustInput.getOrDefault(key, ((DynamicProperty) property).isMustInput());
            if (required && visible.getOrDefault(key, true) && Values.isEmptyId(Values.plain(model.getDataEntity().get(key)))) {
                return property.getDisplayName().toString();
            }
        }
        return null;
    }

    // ---- IFormView ---------------------------------------------------------------------

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = customControls.contains(key) ? null : controls.get(key);
        if (control == null && key != null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            each(p -> p.onGetControl(args));
            if (args.getControl() != null) {
                keepSelection(controls.get(key), args.getControl());
                control = args.getControl();
                addControl(key, control);
            }
        }
        return (T) control;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public String getEntityId() {
        return meta.getNumber();
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IPageCache getPageCache() {
        return new PageCache(pageId);
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return Host.find(pageId);
    }

    @Override
    public void setReturnData(Object data) {
        returnData = data;
    }

    @Override
    public void showMessage(String message, MessageTypes type, ConfirmCallBackListener listener) {
        pendingConfirm = listener;
        show("message [" + listener.getCallBackId() + "]: " + message);
    }

    @Override
    public void showMessage(String message) {
        show("message: " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        // The message type is ignored in this stub and only the text and detail are recorded,
        // while the platform shows the message box in the style that its MessageTypes value names.
        show("message: " + message + (detail == null || detail.isEmpty() ? "" : " / " + detail));
    }

    @Override
    public void showTipNotification(String message) {
        show("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        show("error: " + message);
    }

    @Override
    public void showTipNotification(String message, Integer millis) {
        // The duration argument is ignored in this stub and the tip is only recorded as text,
        // while the platform shows the tip in the browser for the given number of milliseconds.
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        show("success: " + message);
    }

    @Override
    public void showLoading(LocaleString text) {
        show("loading: " + text);
    }

    @Override
    public void hideLoading() {
        show("loading hidden");
    }

    @Override
    public void showSuccessNotification(String message, Integer millis) {
        // The duration argument is ignored here as well, while the platform keeps the success
        // notification on screen for the given number of milliseconds.
        showSuccessNotification(message);
    }

    @Override
    public void showFieldTip(FieldTip fieldTip) {
        show("field tip " + fieldTip.getFieldKey() + ": " + fieldTip.getTip());
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        pendingConfirm = listener;
        // The confirm type is ignored in this stub and the box is only recorded until answer is
        // called, while the platform opens a confirm box of that type in the browser.
        show("confirm " + options + " [" + listener.getCallBackId() + "]: " + message + (detail == null || detail.isEmpty() ? "" : " / " + detail)
                + (buttonNames == null ? "" : " buttons " + Values.format(buttonNames)));
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener) {
        if (listener == null) {
            show("message box " + options + ": " + message + (detail == null || detail.isEmpty() ? "" : " / " + detail));
        } else {
            showConfirm(message, detail, options, confirmType, listener, null);
        }
    }

    @Override
    public void openUrl(String url) {
        // Nothing is opened in this stub and the url is only recorded, while the platform opens
        // the url in the user's browser.
        show("opens url: " + url);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
        showConfirm(message, detail, options, confirmType, listener, buttonNames);
        pendingCustomValue = customValue;
    }

    @Override
    public void setStatus(OperationStatus status) {
        showParameter.setStatus(status);
    }

    /** The show parameter is kept as it is changed; nothing is left to keep. */
    @Override
    public void cacheFormShowParameter() {
    }

    /** A confirm box without a callback; a Toast one only shows the message. */
    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        show("confirm " + options + ": " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener listener) {
        pendingConfirm = listener;
        show("confirm " + options + " [" + listener.getCallBackId() + "]: " + message);
    }

    public boolean hasConfirm() {
        return pendingConfirm != null;
    }

    /**
     * Shows another form; one that has metadata here opens on top of this one. Its custom
     * parameters reach it as JSON, as on the host: maps as JSON objects, collections as JSON arrays.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(pageId);
        String formId = formIdOf(parameter);
        show("shows form " + formId + " (" + parameter.getOpenStyle().getShowType() + ", " + parameter.getStatus() + ") "
                + Values.format(parameter.getCustomParams()));
        parameter.getCustomParams().replaceAll((key, value) -> asJson(value));
        if (FormMeta.find(formId) != null) {
            FormView view = create(parameter, this);
            Host.push(view);
            view.open();
        }
    }

    /** A value as JSON gives it back: a map as a JSON object, a collection or array as a JSON array. */
    private static Object asJson(Object value) {
        if (value instanceof Map) {
            JSONObject json = new JSONObject(new LinkedHashMap<>());
            ((Map<?, ?>) value).forEach((key, item) -> json.put(String.valueOf(key), asJson(item)));
            return json;
        }
        if (value instanceof Collection || value instanceof Object[]) {
            JSONArray json = new JSONArray();
            (value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value)).forEach(item -> json.add(asJson(item)));
            return json;
        }
        return value;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
    }

    public void setMustInput(String key, boolean required) {
        mustInput.put(key, required);
    }

    @Override
    public void updateView() {
        // This stub only records the call, while the platform sends the form's current data and
        // state to the browser again.
        show("view refreshed");
    }

    @Override
    public void updateView(String key) {
        show("refreshed " + key);
        if (controls.get(key) instanceof EntryGrid) {
            ((EntryGrid) controls.get(key)).bindData();
        }
    }

    @Override
    public void updateView(String key, int row) {
        // Only the key and row are recorded here, while the platform sends that row of the control
        // to the browser again.
        show("refreshed " + key + " row " + row);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        show("returns " + Values.format(data));
    }

    /**
     * Closes the form unless a plug-in cancels it in beforeClosed; the parent's plug-in named in
     * the close call-back hears of it.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        each(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            show("close cancelled");
            return;
        }
        closeWithoutAsking();
    }

    /** Closes the form without asking its plug-ins (beforeClosed); the close call-back is still told. */
    public void closeWithoutAsking() {
        if (closed) {
            return;
        }
        closed = true;
        Host.remove(this);
        show("closed");
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            parent.closedCallBack(callBack, returnData);
        }
    }

    /** A form shown from this one has closed: the plug-in named in its close call-back hears of it. */
    public void closedCallBack(CloseCallBack callBack, Object returnData) {
        ClosedCallBackEvent evt = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin == callBack.getPlugin() || callBack.getPlugin() == null && plugin.getClass().getName().equals(callBack.getClassName())) {
                plugin.closedCallBack(evt);
            }
        }
    }

    /** The data the form gives back to its parent. */
    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) getPageCache();
        }
        return type == IClientViewProxy.class ? (T) getClientProxy() : null;
    }

    /** The browser's side: "download" downloads a url; "showMessage" opens a message box, one with an "id" answered as a confirm box. */
    @Override
    public IClientViewProxy getClientProxy() {
        return (action, param) -> {
            if ("download".equals(action)) {
                download(String.valueOf(param));
            } else if ("showMessage".equals(action) && param instanceof Map) {
                Map<?, ?> box = (Map<?, ?>) param;
                Object id = box.get("id");
                if (id != null) {
                    pendingConfirm = new ConfirmCallBackListener(String.valueOf(id));
                }
                show("message box" + (id == null ? "" : " [" + id + "]") + ": " + box.get("msg")
                        + (box.get("detail") == null ? "" : " / " + box.get("detail")));
            } else {
                show("client action " + action + ": " + Values.format(param));
            }
        };
    }

    @Override
    public void download(String url) {
        // This stub only records the url, while the platform makes the browser download the file
        // at that address.
        show("download: " + url);
    }

    @Override
    public void createControlIndex(List<Control> items) {
        for (Control control : items) {
            addControl(control.getKey(), control);
            if (control instanceof Container) {
                createControlIndex(((Container) control).getItems());
            }
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        // The new metadata is only recorded in this stub and is not applied to the control, while
        // the platform sends it to the browser, which changes how the control is shown.
        show("control " + key + " changed: " + Values.format(metadata));
    }

    /** What is queued on another form is shown as it is recorded; nothing is left to send. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    // ---- what the user sees ------------------------------------------------------------

    /** The form as the user sees it: header fields, entry rows, hidden, disabled and required fields. */
    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        DynamicObject data = model.getDataEntity();
        List<String> fields = new ArrayList<>();
        List<String> entries = new ArrayList<>();
        for (IDataEntityProperty property : model.getDataEntityType().getProperties()) {
            Object value = data.get(property);
            if (property instanceof EntryProp) {
                int i = 0;
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    entries.add("  " + property.getName() + "[" + i++ + "] " + Rows.print(row));
                }
            } else if (property instanceof MulBasedataProp) {
                List<String> items = new ArrayList<>();
                ((DynamicObjectCollection) value).forEach(item -> items.add(Values.format(item.get("fbasedataid"))));
                fields.add(property.getName() + "=" + items);
            } else if (property != model.getDataEntityType().getPrimaryKey() || !Values.isEmptyId(value)) {
                fields.add(property.getName() + "=" + Values.format(value));
            }
        }
        lines.add("form " + meta.getNumber() + " (" + showParameter.getStatus() + "): " + String.join(", ", fields));
        lines.addAll(entries);
        List<String> shown = new ArrayList<>();
        controls.forEach((key, control) -> {
            if (control instanceof Label && ((Label) control).getText() != null && !((Label) control).getText().isEmpty()) {
                shown.add(key + "=" + ((Label) control).getText());
            } else if (control instanceof kd.bos.form.field.BasedataPropEdit && ((kd.bos.form.field.BasedataPropEdit) control).getCaption() != null) {
                shown.add(key + " caption " + ((kd.bos.form.field.BasedataPropEdit) control).getCaption());
            } else if (control instanceof Html && ((Html) control).getConent() != null) {
                shown.add(key + "=" + ((Html) control).getConent());
            } else if (control instanceof ProgressBar && (((ProgressBar) control).isRunning() || ((ProgressBar) control).getPercent() > 0)) {
                shown.add(key + "=" + ((ProgressBar) control).getPercent() + "%" + (((ProgressBar) control).isRunning() ? " (running)" : ""));
            } else if (control instanceof kd.bos.form.field.ComboEdit && !((kd.bos.form.field.ComboEdit) control).getComboItems().isEmpty()) {
                shown.add(key + " offers " + ((kd.bos.form.field.ComboEdit) control).getComboItems());
            } else if (control instanceof AttachmentPanel && !((AttachmentPanel) control).getAttachmentData().isEmpty()) {
                shown.add(key + "=" + ((AttachmentPanel) control).getAttachmentData().stream().map(a -> String.valueOf(a.get("name"))).collect(Collectors.toList()));
            }
        });
        if (!shown.isEmpty()) {
            lines.add("  controls: " + String.join(", ", shown));
        }
        controls.forEach((key, control) -> {
            if (control instanceof TreeView) {
                lines.add("  tree " + key + ": " + ((TreeView) control).describe());
            } else if (control instanceof Tab && ((Tab) control).getCurrentTab() != null) {
                lines.add("  tab " + key + ": " + ((Tab) control).getCurrentTab());
            }
        });
        addState(lines, "hidden", visible, false);
        addState(lines, "disabled", enabled, false);
        addState(lines, "required", mustInput, true);
        return lines;
    }

    private static void addState(List<String> lines, String name, Map<String, Boolean> states, boolean value) {
        List<String> keys = states.entrySet().stream().filter(e -> e.getValue() == value).map(Map.Entry::getKey).collect(Collectors.toList());
        if (!keys.isEmpty()) {
            lines.add("  " + name + ": " + String.join(", ", keys));
        }
    }

    protected void fireBeforeItemClick(BeforeItemClickEvent before) {
        ((Toolbar) before.getSource()).fireBeforeItemClick(before);
    }

    /**
     * Operation type "statusconvert:field=value,...": sets the fields of the row ("now" gives the
     * current time) before the row is saved.
     */
    public static void convertStatus(DynamicObject row, String type) {
        for (String assignment : type.substring("statusconvert:".length()).split(",")) {
            String[] parts = assignment.split("=", 2);
            row.set(parts[0].trim(), "now".equals(parts[1].trim()) ? new java.util.Date() : parts[1].trim());
        }
    }

    /** Operation type "refresh": a stored row is read again and the form bound afresh. */
    private void refreshData() {
        Object pk = model.getDataEntity().getPkValue();
        DynamicObject row = Values.isEmptyId(pk) ? null : Store.load(meta.getNumber(), pk);
        if (row != null) {
            model.setDataEntity(row);
        }
        EventObject e = new EventObject(this);
        each(p -> p.beforeBindData(e));
        each(p -> p.afterBindData(e));
        show("form refreshed");
    }

    /** A click on a cell of an entry grid: the row becomes the entry's current row first. */
    public void cellClick(String fieldKey, int row) {
        IDataEntityProperty property = model.getDataEntityType().findProperty(fieldKey);
        if (property == null || !(property.getParent() instanceof EntryType)) {
            throw new KDBizException("No entry field " + fieldKey + " on " + meta.getNumber());
        }
        focusRow(fieldKey, row);
        EntryGrid grid = getControl(property.getParent().getName());
        grid.fireCellClick(fieldKey, row);
    }

    private LoadCustomControlMetasArgs customControlMetas;
    private final java.util.Set<String> customControls = new java.util.HashSet<>();

    @Override
    public void addCustomControls(String[] keys) {
        customControls.addAll(Arrays.asList(keys));
    }

    /** The form binds its data: the entry grids put their rows into the model. */
    private void bindGrids() {
        new ArrayList<>(controls.values()).stream().filter(c -> c instanceof EntryGrid).forEach(c -> ((EntryGrid) c).bindData());
    }

    /** A grid built afresh for a request keeps the rows the user selected in the one before. */
    private static void keepSelection(Control before, Control after) {
        if (before instanceof EntryGrid && after instanceof EntryGrid) {
            ((EntryGrid) after).selectRows(((EntryGrid) before).getSelectRows());
        }
    }

    /** The base data entity's controller (metadata "controller") narrows its selection list. */
    private void buildControllerFilter(String base, ListShowParameter list) {
        FormMeta baseMeta = FormMeta.find(base);
        String controller = baseMeta == null ? null : baseMeta.getString("controller");
        if (controller != null) {
            try {
                ((kd.bos.base.AbstractBasedataController) Class.forName(controller).getDeclaredConstructor().newInstance())
                        .buildBaseDataCoreFilter(new kd.bos.form.field.events.BaseDataCustomControllerEvent(this, list));
            } catch (ReflectiveOperationException e) {
                throw new KDBizException("No controller " + controller);
            }
        }
    }

    /** The title is the show parameter's caption. */
    public void setFormTitle(kd.bos.dataentity.entity.LocaleString title) {
        getFormShowParameter().setCaption(title == null ? null : title.toString());
    }

    /** The browser sends a custom event for the control: each plug-in hears it. */
    public void customEvent(String key, String eventName, String eventArgs) {
        kd.bos.form.events.CustomEventArgs args = new kd.bos.form.events.CustomEventArgs(this, key, eventName, eventArgs);
        each(p -> p.customEvent(args));
    }
}
