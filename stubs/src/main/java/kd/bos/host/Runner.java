// Host stand-in: the runner plays the host's part. It reads a session file (JSON):
// {"user": {"id", "orgId"}, "appParams": {appId: {name: value}}, "servers": ["esign", "charge"] (outside servers'
// stand-ins to start, their settings pointed at them), "attachments": {path: file} (files of the session's
// folder kept in the host's attachment store under these paths),
//  "rows": {entity: [row, ...]}, "sql": [statement, ...], "steps": [step, ...]}
// Steps: {"open": form, "status": ADDNEW|EDIT|VIEW, "pk": id, "params": {...}, "parent": true (opened from the
// form on top, as its child; "longs": true reads whole numbers in params as longs, as the host's ids are)},
// {"list": entity, "params": {...}}, {"select": [ids]} (list rows), {"selectRows": entryGrid, "rows": [n]},
// {"set": field, "value": v, "row": n} (the row becomes the entry's current row first), {"click": control}, {"item": toolbarItem},
// {"operation": key}, {"answer": Yes|No|Cancel}, {"hyperlink": field, "row": n},
// {"f7": field, "row": n, "select": [ids]}, {"filter": grid, "condition": {"filterRow": [...]}},
// {"close": true},
// {"listHyperlink": field, "pk": id}, {"listDoubleClick": id} (a list row's hyperlink cell or the row clicked), {"task": class, "params": {...}}, {"call": "class.method", "args": [...]},
// {"click": entryField, "row": n} (a click on an entry field of a row makes it the entry's current row),
// {"treeClick": tree, "node": id}, {"treeDoubleClick": tree, "node": id}, {"treeCheck": tree, "nodes": [ids], "checked": true|false} (each node
// checked or unchecked in turn), {"treeExpand": tree, "node": id} (a node without children asks for
// them), {"search": searchBox, "text": t} (the user enters a text), {"tab": tabControl, "page": tabKey}
// (with "then": method and "thenArgs": [...], that method is then called on what the call returned;
// with "new": [...], an instance method is called on an instance made with these constructor arguments,
// a control given by its key on the form on top),
// {"pageCache": {key: value}} (puts values in the page cache of the form on top; a value that is not
// text is put as its JSON text, as plug-ins keep objects there),
// {"import": path} (the user imports a workbook from the entity's list on top with the entity's import plug-in),
// {"upload": control, "file": path} (the user uploads a file, a path relative to the session
// file's folder, to an upload button or attachment panel: the file is kept as a temp file and the control's upload listeners get
// {"url": its temp-file URL, "name", "size"}), {"progress": progressBar, "ticks": n} (the
// browser asks a running progress bar n times, once by default), {"countDown": control} (a running
// count-down reaches zero),
// {"searchServer": port, "user": u, "password": p} (starts the search server's replacement on this
// port of the machine, if none runs there, and prints the indices it holds with their mappings),
// {"cellClick": grid, "field": f, "row": n} (the user clicks a cell of an entry grid; the row becomes current;
// without "field" the key is the field and its entry's grid hears it),
// {"returnData": value} (the form on top returns the value to the form that showed it, an object as a
// map with whole numbers as longs, a JSONObject where the form's metadata has "returns": "json", and
// closes, as a picker form does),
// {"customEvent": control, "event": name, "args": a text or an object sent as its JSON text} (the browser
// sends a custom event of the control to the form on top).
// In call arguments a data row is given as {"entity": number, "pk": id} (read from the store), an
// entity type by its number, and a form view parameter takes the form on top (its argument is
// written as null); whole numbers where any value may go are read as longs, as the host's ids are; a
// Consumer parameter given as null prints what it is given (progress feedback).
// Steps act on the form on top (the last one opened and not closed). After each step it prints
// what the user was shown and the form on top; at the end, the stored rows that changed.
package kd.bos.host;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ToStringSerializer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.ext.form.control.CountDown;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.container.Tab;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPools;

public final class Runner {

    /** How returned values are printed: as JSON, with filters as their text. */
    private static final SerializeConfig OUTPUT = new SerializeConfig();

    static {
        OUTPUT.put(QFilter.class, ToStringSerializer.instance);
        com.alibaba.fastjson2.JSON.register(DynamicObject.class, (com.alibaba.fastjson2.reader.ObjectReader<DynamicObject>)
                (reader, type, name, features) -> {
                    Map<String, Object> ref = reader.readObject();
                    return ref == null ? null : Store.load((String) ref.get("entity"), ref.get("pk"));
                });
    }

    /** The folder that relative file paths of a session (uploads) are read from: the session file's. */
    private static Path sessionFolder = Paths.get("");
    /** How long a progress tick or the end of a run waits for background work. */
    private static final long BACKGROUND_WAIT_MILLIS = 120_000L;

    private Runner() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: Runner <session.json>");
            System.exit(2);
        }
        Path session = Paths.get(args[0]).toAbsolutePath();
        sessionFolder = session.getParent();
        run(JSON.parseObject(new String(Files.readAllBytes(session), StandardCharsets.UTF_8), Feature.OrderedField), System.out);
        SearchServer.stopAll();
    }

    public static void run(JSONObject session, PrintStream out) {
        load(session);
        JSONArray steps = session.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            out.println("> " + step.toJSONString());
            try {
                step(step, out);
            } catch (RuntimeException e) {
                showError(e, out);
            }
            Host.drainShown().forEach(line -> out.println("  " + line));
            if (Host.hasOpenForm()) {
                try {
                    Host.top().describe().forEach(line -> out.println("  " + line));
                } catch (RuntimeException e) {
                    // a plug-in fails as the form on top shows its data: an error of the step too
                    showError(e, out);
                    Host.drainShown().forEach(line -> out.println("  " + line));
                }
            }
        }
        Host.awaitBackground(BACKGROUND_WAIT_MILLIS);
        Host.drainShown().forEach(line -> out.println("  " + line));
        out.println("stored rows changed:");
        Store.changes().forEach(line -> out.println("  " + line));
    }

    /** Starts the host afresh with the session's user, app parameters, rows and SQL. */
    public static void load(JSONObject session) {
        Host.reset();
        JSONObject user = session.getJSONObject("user");
        if (user != null) {
            RequestContext context = RequestContext.get();
            context.setCurrUserId(user.getLongValue("id"));
            context.setOrgId(user.getLongValue("orgId"));
        }
        JSONObject params = session.getJSONObject("appParams");
        if (params != null) {
            params.keySet().forEach(app -> Host.setAppParams(app, params.getJSONObject(app)));
        }
        JSONArray servers = session.getJSONArray("servers");
        if (servers != null && servers.contains("esign")) {
            ESignServer.start();
        }
        if (servers != null && servers.contains("charge")) {
            ChargeServer.start();
        }
        JSONObject attachments = session.getJSONObject("attachments");
        if (attachments != null) {
            attachments.forEach((path, file) -> {
                try {
                    FileStore.saveAttachment(path, Files.newInputStream(sessionFolder.resolve(String.valueOf(file))));
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot read " + file, e);
                }
            });
        }
        JSONObject rows = session.getJSONObject("rows");
        if (rows != null) {
            for (String entity : rows.keySet()) {
                for (Object row : rows.getJSONArray(entity)) {
                    Store.save(Rows.fromJson(Store.typeOf(entity), (JSONObject) row));
                }
            }
        }
        JSONArray sql = session.getJSONArray("sql");
        if (sql != null) {
            sql.forEach(statement -> Db.run(statement.toString()));
        }
        Store.mark();
    }

    private static void showError(RuntimeException e, PrintStream out) {
        Host.show("error shown: " + message(e));
        if (Boolean.getBoolean("hrcs.trace")) {
            e.printStackTrace(out);
        }
    }

    private static String message(Throwable e) {
        Throwable cause = e;
        while ((cause instanceof InvocationTargetException || cause.getMessage() == null || cause.getClass() == RuntimeException.class)
                && cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause.getMessage() == null ? cause.toString() : cause.getMessage();
    }

    private static void step(JSONObject step, PrintStream out) {
        int row = step.containsKey("row") ? step.getIntValue("row") : -1;
        if (step.containsKey("open")) {
            OperationStatus status = OperationStatus.valueOf(step.getString("status") == null ? "ADDNEW" : step.getString("status"));
            open(step.getString("open"), status, step.get("pk"),
                    step.getBooleanValue("longs") ? (JSONObject) longs(step.getJSONObject("params")) : step.getJSONObject("params"),
                    step.getBooleanValue("parent") ? Host.top() : null, step.getString("pageId"));
        } else if (step.containsKey("list")) {
            if (step.containsKey("formId")) {
                openList(step.getString("list"), step.getJSONObject("params"), step.getString("formId"));
            } else {
                openList(step.getString("list"), step.getJSONObject("params"));
            }
        } else if (step.containsKey("set")) {
            Host.top().focusRow(step.getString("set"), row);
            Host.top().getModel().setValue(step.getString("set"), step.get("value"), row);
        } else if (step.containsKey("click")) {
            Host.top().click(step.getString("click"), row);
        } else if (step.containsKey("item")) {
            Host.top().itemClick(step.getString("item"));
        } else if (step.containsKey("operation")) {
            Host.top().invokeOperation(step.getString("operation"));
        } else if (step.containsKey("answer")) {
            Host.top().answer(MessageBoxResult.valueOf(step.getString("answer")));
        } else if (step.containsKey("hyperlink")) {
            Host.top().hyperLinkClick(step.getString("hyperlink"), Math.max(row, 0));
        } else if (step.containsKey("f7")) {
            JSONArray ids = step.getJSONArray("select");
            Host.top().selectF7(step.getString("f7"), row, ids == null ? null : new ArrayList<>(ids));
        } else if (step.containsKey("filter")) {
            Host.top().setFilter(step.getString("filter"), step.getObject("condition", FilterCondition.class));
        } else if (step.containsKey("treeClick")) {
            tree(step.getString("treeClick")).fireNodeClick(step.getString("node"));
        } else if (step.containsKey("treeCheck")) {
            TreeView tree = tree(step.getString("treeCheck"));
            boolean checked = !step.containsKey("checked") || step.getBooleanValue("checked");
            step.getJSONArray("nodes").forEach(node -> tree.fireNodeCheck(String.valueOf(node), checked));
        } else if (step.containsKey("treeExpand")) {
            tree(step.getString("treeExpand")).fireNodeExpand(step.getString("node"));
        } else if (step.containsKey("search")) {
            Search search = control(Host.top(), step.getString("search"));
            search.fireSearch(step.getString("text"));
        } else if (step.containsKey("tab")) {
            Tab tab = control(Host.top(), step.getString("tab"));
            tab.fireTabSelected(step.getString("page"));
        } else if (step.containsKey("selectRows")) {
            EntryGrid grid = control(Host.top(), step.getString("selectRows"));
            int[] rows = step.getJSONArray("rows").stream().mapToInt(r -> ((Number) r).intValue()).toArray();
            grid.selectRows(rows, rows.length == 0 ? 0 : rows[0]);
            if (rows.length > 0) {
                grid.fireRowClick(rows[0]);
            }
        } else if (step.containsKey("select")) {
            ((ListView) Host.top()).select(new ArrayList<>(step.getJSONArray("select")));
        } else if (step.containsKey("close")) {
            Host.top().close();
        } else if (step.containsKey("pageCache")) {
            step.getJSONObject("pageCache").forEach((key, value) ->
                    Host.top().getPageCache().put(key, value instanceof String ? (String) value : JSON.toJSONString(value)));
        } else if (step.containsKey("import")) {
            importFile((ListView) Host.top(), step.getString("import"));
        } else if (step.containsKey("upload")) {
            upload(Host.top(), step.getString("upload"), step.getString("file"));
        } else if (step.containsKey("progress")) {
            int ticks = step.containsKey("ticks") ? step.getIntValue("ticks") : 1;
            for (int i = 0; i < ticks; i++) {
                tick(Host.top(), step.getString("progress"));
            }
        } else if (step.containsKey("task")) {
            runTask(step.getString("task"), step.getJSONObject("params"));
            Host.show("task " + step.getString("task") + " finished");
        } else if (step.containsKey("call")) {
            String target = step.getString("call");
            Object instance = step.containsKey("new") ? construct(target.substring(0, target.lastIndexOf('.')), step.getJSONArray("new")) : null;
            Object result = instance == null ? call(target, step.getJSONArray("args"))
                    : invoke(instance.getClass(), instance, target.substring(target.lastIndexOf('.') + 1), step.getJSONArray("args"));
            if (step.containsKey("then")) {
                result = invoke(result.getClass(), result, step.getString("then"), step.getJSONArray("thenArgs"));
            }
            Host.show("returns " + printResult(result));
        } else if (step.containsKey("listHyperlink")) {
            ((ListView) Host.top()).hyperLinkClick(step.getString("listHyperlink"), step.get("pk"));
        } else if (step.containsKey("listDoubleClick")) {
            ((ListView) Host.top()).doubleClick(step.get("listDoubleClick"));
        } else if (step.containsKey("treeDoubleClick")) {
            tree(step.getString("treeDoubleClick")).fireNodeDoubleClick(step.getString("node"));
        } else if (step.containsKey("countDown")) {
            CountDown countDown = control(Host.top(), step.getString("countDown"));
            if (!countDown.isRunning()) {
                throw new IllegalStateException("count-down " + step.getString("countDown") + " is not running");
            }
            countDown.fireCountDownEnd();
        } else if (step.containsKey("searchServer")) {
            int port = step.getIntValue("searchServer");
            SearchServer.start(port, step.getString("user"), step.getString("password")).indices()
                    .forEach((index, held) -> Host.show("search server :" + port + " index " + index + " " + held.toJSONString()));
        } else if (step.containsKey("cellClick") && !step.containsKey("field")) {
            Host.top().cellClick(step.getString("cellClick"), Math.max(row, 0));
        } else if (step.containsKey("cellClick")) {
            Host.top().focusRow(step.getString("field"), row);
            kd.bos.form.control.AbstractGrid grid = control(Host.top(), step.getString("cellClick"));
            grid.fireCellClick(step.getString("field"), row);
        } else if (step.containsKey("returnData")) {
            Object data = step.get("returnData");
            boolean json = "json".equals(FormMeta.get(Host.top().getEntityId()).getString("returns"));
            Object value = longs(data);
            Host.top().returnDataToParent(value instanceof Map && !json ? new java.util.HashMap<>((Map<?, ?>) value) : value);
            Host.top().close();
        } else if (step.containsKey("turnPage")) {
            EntryGrid grid = control(Host.top(), step.getString("turnPage"));
            grid.turnPage(step.getIntValue("to"));
            Host.show("[" + Host.top().getEntityId() + "] " + grid.getKey() + " page " + step.getIntValue("to"));
        } else if (step.containsKey("customEvent")) {
            Object args = step.get("args");
            Host.top().customEvent(step.getString("customEvent"), step.getString("event"),
                    args instanceof String ? (String) args : JSON.toJSONString(args));
        } else {
            throw new IllegalArgumentException("Unknown step " + step);
        }
    }

    private static TreeView tree(String key) {
        return control(Host.top(), key);
    }

    /** The control of the form by key; one the form does not have is refused. */
    private static <T extends Control> T control(FormView view, String key) {
        T control = view.getControl(key);
        if (control == null) {
            throw new IllegalArgumentException("No control " + key + " on " + view.getEntityId());
        }
        return control;
    }

    /** Opens a form as the host does and puts it on top. */
    public static FormView open(String formId, OperationStatus status, Object pk, Map<String, Object> params) {
        return open(formId, status, pk, params, null);
    }

    /** Opens a form as the host does, from a parent form when one is given, and puts it on top. */
    public static FormView open(String formId, OperationStatus status, Object pk, Map<String, Object> params, FormView parent) {
        return open(formId, status, pk, params, parent, null);
    }

    /** Opens a form as the host does with the page id given (null: a new one), and puts it on top. */
    public static FormView open(String formId, OperationStatus status, Object pk, Map<String, Object> params, FormView parent,
            String pageId) {
        // a base-data show parameter, which is also a bill's
        BillShowParameter parameter = new kd.bos.base.BaseShowParameter();
        parameter.setPageId(pageId);
        parameter.setFormId(formId);
        parameter.setStatus(status);
        parameter.setPkId(pk);
        if (params != null) {
            params.forEach(parameter::setCustomParam);
        }
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
        }
        FormView view = FormView.create(parameter, parent);
        Host.push(view);
        view.open();
        return view;
    }

    /** Opens the list of an entity and puts it on top. */
    public static ListView openList(String entity, Map<String, Object> params) {
        return openList(entity, params, "bos_list");
    }

    /**
     * The user uploads a file to a control (a relative path is read from the session file's
     * folder, or the working folder when no session file was given): the file is kept as a temp file
     * of the host's file store (kd.bos.host.FileStore) and the control's upload listeners get {"url": its temp-file URL, "name",
     * "size"}; an attachment panel keeps it as an attachment.
     */
    public static void upload(FormView view, String key, String file) {
        Control control = view.getControl(key);
        if (control == null) {
            throw new IllegalArgumentException("No control " + key + " on " + view.getEntityId());
        }
        Map<String, Object> attachment = uploadFile(file);
        Host.show("uploaded " + attachment.get("name") + " to " + key);
        if (control instanceof AttachmentPanel) {
            ((AttachmentPanel) control).addAttachment(attachment);
        }
        control.fireUpload(new Object[] {attachment});
    }

    /** Copies a file the user uploads into the host's upload folder: {"url", "name", "size", "uid"} of the copy. */
    private static Map<String, Object> uploadFile(String file) {
        Map<String, Object> attachment = new LinkedHashMap<>();
        try {
            Path source = sessionFolder.resolve(file);
            attachment.put("url", FileStore.saveTemp(source.getFileName().toString(), Files.newInputStream(source)));
            attachment.put("name", source.getFileName().toString());
            attachment.put("size", Files.size(source));
            attachment.put("uid", "upload" + Host.nextUpload());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot upload " + file, e);
        }
        return attachment;
    }

    /**
     * The user imports a workbook from an entity's list: the file is uploaded and the import
     * plug-in the entity's metadata registers ("importPlugin", a BatchImportPlugin) reads and imports
     * it in the background, reading and importing side by side, as the host runs an import. The
     * step waits for it and shows the rows read, the failures and the messages logged per row.
     */
    public static ImportContext importFile(ListView list, String file) {
        FormMeta meta = FormMeta.get(list.getBillFormId());
        Map<String, Object> upload = uploadFile(file);
        String url = String.valueOf(upload.get("url"));
        ImportContext ctx = new ImportContext(list, null, meta.getApp(), meta.getApp(), "list", meta.getNumber(), "save", url);
        try {
            BatchImportPlugin plugin = (BatchImportPlugin) TypesContainer.getOrRegister(meta.getString("importPlugin"))
                    .getDeclaredConstructor().newInstance();
            plugin.setContext(RequestContext.get(), ctx, List.of("resolveExcel", "importData"));
            ThreadPools.executeOnce("import", plugin);
            ThreadPools.executeOnce("import", plugin);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the import plug-in of " + meta.getNumber(), e);
        }
        Host.awaitBackground(BACKGROUND_WAIT_MILLIS);
        ImportLogger logger = ctx.getLogger(url);
        Host.show("imported " + upload.get("name") + " into " + meta.getNumber() + ": " + logger.getTotal() + " rows, "
                + logger.getFailed() + " failed");
        logger.getLogCache().forEach((row, logs) -> Host.show("  row " + row + ": " + logs));
        return ctx;
    }

    /**
     * The browser asks a progress bar for its progress; a bar that is not running is not asked.
     * The work the form handed to thread pools is waited for first, so a tick sees where it ended.
     */
    public static void tick(FormView view, String key) {
        Host.awaitBackground(BACKGROUND_WAIT_MILLIS);
        ProgressBar bar = view.getControl(key);
        if (bar == null || !bar.isRunning()) {
            Host.show("progress bar " + key + " is not running");
            return;
        }
        bar.fireProgress();
        Host.show("progress " + key + ": " + bar.getPercent() + "%");
    }

    /** Runs a scheduled task with the current request context. */
    public static void runTask(String className, Map<String, Object> params) {
        try {
            AbstractTask task = (AbstractTask) TypesContainer.getOrRegister(className).getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), params == null ? Map.of() : params);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Object, or a map or list of any values: the session's value is taken as it is. */
    private static boolean isUntyped(Type type) {
        if (!(type instanceof ParameterizedType)) {
            return type == Object.class;
        }
        Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
        Type last = arguments[arguments.length - 1];
        return last == Object.class || last instanceof WildcardType;
    }

    /** A table given as {row: {column: value}}, its keys and values read as the table's types. */
    private static com.google.common.collect.Table<Object, Object, Object> table(Object rows, Type type) {
        Type[] types = ((ParameterizedType) type).getActualTypeArguments();
        com.google.common.collect.Table<Object, Object, Object> table = com.google.common.collect.HashBasedTable.create();
        ((Map<?, ?>) rows).forEach((row, columns) -> ((Map<?, ?>) columns).forEach((column, value) -> table.put(
                com.alibaba.fastjson2.JSON.parseObject(JSON.toJSONString(row), types[0]),
                com.alibaba.fastjson2.JSON.parseObject(JSON.toJSONString(column), types[1]),
                com.alibaba.fastjson2.JSON.parseObject(JSON.toJSONString(value), types[2]))));
        return table;
    }

    /** A copy of the session's value, with whole numbers as longs, as the host's ids are. */
    private static Object longs(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof Map) {
            JSONObject copy = new JSONObject(true);
            ((Map<?, ?>) value).forEach((key, item) -> copy.put(String.valueOf(key), longs(item)));
            return copy;
        }
        if (value instanceof List) {
            JSONArray copy = new JSONArray();
            ((List<?>) value).forEach(item -> copy.add(longs(item)));
            return copy;
        }
        return value;
    }

    /** Rows as the store prints them, anything else as JSON. */
    /** Whether a value is a data row or holds one (in a collection or as a map value). */
    private static boolean holdsRows(Object value) {
        return value instanceof DynamicObject
                || value instanceof Collection && ((Collection<?>) value).stream().anyMatch(Runner::holdsRows)
                || value instanceof Map && ((Map<?, ?>) value).values().stream().anyMatch(Runner::holdsRows);
    }

    private static String printResult(Object result) {
        Object rows = result instanceof DynamicObject[] ? Arrays.asList((DynamicObject[]) result) : result;
        if (rows instanceof DynamicObject) {
            return Rows.print((DynamicObject) rows);
        }
        if (rows instanceof DataSet) {
            List<String> printed = new ArrayList<>();
            ((DataSet) rows).forEach(row -> printed.add(row.toString()));
            return printed.toString();
        }
        if (rows instanceof Map && holdsRows(rows)) {
            List<String> printed = new ArrayList<>();
            ((Map<?, ?>) rows).forEach((key, value) -> printed.add(key + "=" + printResult(value)));
            return "{" + String.join(", ", printed) + "}";
        }
        if (rows instanceof Collection && !((Collection<?>) rows).isEmpty()
                && ((Collection<?>) rows).stream().allMatch(DynamicObject.class::isInstance)) {
            List<String> printed = new ArrayList<>();
            ((Collection<?>) rows).forEach(row -> printed.add(Rows.print((DynamicObject) row)));
            return printed.toString();
        }
        return JSON.toJSONString(result, OUTPUT, SerializerFeature.DisableCircularReferenceDetect);
    }

    /**
     * Calls a service method ("package.Class.method") with JSON arguments, each read as the
     * parameter's type (an entity type given by its number; the first overload they can be read
     * as); an instance method is called on a new instance.
     */
    public static Object call(String target, List<Object> args) {
        int dot = target.lastIndexOf('.');
        return invoke(TypesContainer.getOrRegister(target.substring(0, dot)), null, target.substring(dot + 1), args);
    }

    /** A new instance of the class made with the constructor the arguments can be read as; a control parameter takes the control of the form on top by key. */
    private static Object construct(String className, List<Object> args) {
        for (Constructor<?> constructor : TypesContainer.getOrRegister(className).getConstructors()) {
            if (constructor.getParameterCount() != args.size()) {
                continue;
            }
            Object[] converted = new Object[args.size()];
            for (int i = 0; i < converted.length; i++) {
                Class<?> type = constructor.getParameterTypes()[i];
                converted[i] = Control.class.isAssignableFrom(type) && args.get(i) instanceof String ? control(Host.top(), (String) args.get(i))
                        : args.get(i) == null ? null : com.alibaba.fastjson2.JSON.parseObject(JSON.toJSONString(args.get(i)), type);
            }
            try {
                return constructor.newInstance(converted);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No constructor of " + className + " with " + args.size() + " arguments");
    }

    /** Calls the named method of the type on the given instance (null: static, or a new instance). */
    private static Object invoke(Class<?> type, Object target, String name, List<Object> args) {
        List<Object> values = args == null ? List.of() : args;
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == values.size()) {
                Object[] converted = new Object[values.size()];
                try {
                    for (int i = 0; i < converted.length; i++) {
                        Type parameterType = method.getGenericParameterTypes()[i];
                        converted[i] = IFormView.class.isAssignableFrom(method.getParameterTypes()[i]) ? (Host.hasOpenForm() ? Host.top() : null)
                                : Consumer.class == method.getParameterTypes()[i] && values.get(i) == null
                                ? (Consumer<Object>) given -> Host.show("progress " + given)
                                : IDataEntityType.class.isAssignableFrom(method.getParameterTypes()[i]) && values.get(i) instanceof String
                                ? EntityMetadataCache.getDataEntityType((String) values.get(i))
                                : isUntyped(parameterType) ? longs(values.get(i))
                                : com.google.common.collect.Table.class == method.getParameterTypes()[i] ? table(values.get(i), parameterType)
                                : com.alibaba.fastjson2.JSON.parseObject(JSON.toJSONString(values.get(i)), parameterType,
                                        com.alibaba.fastjson2.JSONReader.Feature.UseLongForInts);
                    }
                } catch (RuntimeException e) {
                    // The arguments do not read as this overload's parameters; try the next one.
                    continue;
                }
                try {
                    Object instance = Modifier.isStatic(method.getModifiers()) ? null
                            : target != null ? target : type.getDeclaredConstructor().newInstance();
                    return method.invoke(instance, converted);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("No method " + type.getName() + "." + name + " with " + values.size() + " arguments");
    }

    /** Opens a list of the entity in the given list form (e.g. "bos_listf7", a picker opened to look at rows). */
    public static ListView openList(String entity, Map<String, Object> params, String formId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setBillFormId(entity);
        if (params != null) {
            params.forEach(parameter::setCustomParam);
        }
        ListView view = new ListView(parameter, null);
        Host.push(view);
        view.open();
        return view;
    }
}
