/*
 * Runs the upload-then-import page for permission initialisation data: a user attaches an Excel
 * workbook, the plugin checks its sheets and columns, stores the file on the file server, and then
 * starts an import job on a shared thread pool. The page moves through the states init, upload,
 * instore, finished and terminator. Each move goes through statusControlDisplay, which switches
 * panel and button visibility and records the state in the page cache under currentStatus. While
 * the import runs, the progress bar's polling events call dealOnProgress, which reads a JSON
 * status entry from the page cache to show progress, elapsed time and the error-file links.
 * Stopping, moving to the background and reloading the file each go through the shared page and
 * app caches.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.ImportLogHelper;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.AbstractFormView;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.form.plugin.impt.ImportDataTask;
import kd.bos.form.util.ImportOperationLog;
import kd.bos.impt.SheetHandler;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.service.perm.init.PermRoleTemplateFieldMap;
import kd.hr.hrcs.bussiness.service.perm.init.PermTemplateFieldMap;
import kd.hr.hrcs.common.utils.ImportFileUtil;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

@ExcludeFromJacocoGeneratedReport
public class PermImportStartBasePlugin extends HRDataBaseEdit implements UploadListener, ProgresssListener {

    private static final Log LOGGER = LogFactory.getLog(PermImportStartBasePlugin.class);
    protected static final String PROGRESSBARAP = "progressbarap";
    protected static final String FILE_SERVER_URL = "serverUrl";
    protected static final String CACHEKEY_ISSTART = "isstart";
    protected static final String CHECK_TEMPLATE_CALLBACK = "checkTemplate_callBack";
    /**
     * Page cache key holding the page's current state; dealOnProgress reads it back so that a stop
     * can switch the display on the next poll.
     */
    protected static final String CURRENT_STATUS = "currentStatus";
    protected static final String INIT = "init";
    protected static final String UPLOAD = "upload";
    protected static final String INSTORE = "instore";
    protected static final String FINISHED = "finished";
    protected static final String TERMINATOR = "terminator";
    /**
     * Counts rows numbered above 4 that go through initFSheetData; it is an instance field, so it
     * keeps growing across calls on the same plugin instance.
     */
    protected int count = 0;
    /**
     * Set to true only by toBackground, just before the form is closed.
     */
    protected boolean canClosePage = false;

    /**
     * Static, so one fixed pool of six threads is shared by every page instance in this JVM; any
     * import started from any open page queues here.
     */
    protected static final ThreadPool threadPool =
            ThreadPools.newFixedThreadPool("PerminitImportThreadPool", 6);


    /**
     * Routes clicks on the listed keys to click, and routes uploads from the attachment panel and
     * both reupload controls to upload. Without this registration those controls raise no events
     * in this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"lblviewhis", "btnupstep", "btndownstep", "btnstart", "btnstop", "btnbackground", "btndownerror",
                "btndownall", "btnreupload", "lblfilename1", "lblfilename3", "lblfilename4", "lblreupload"});
        AttachmentPanel attachmentPanel = this.getView().getControl("fileupload");
        attachmentPanel.addUploadListener(this);
        Button btnreupload = this.getView().getControl("btnreupload");
        btnreupload.addUploadListener(this);
        Button lblreupload = this.getView().getControl("lblreupload");
        lblreupload.addUploadListener(this);
        // The progress bar's polling events come back through onProgress; without this listener
        // the import progress would never be refreshed.
        ProgressBar bar = (ProgressBar) this.getView().getControl(PROGRESSBARAP);
        bar.addProgressListener(this);
    }

    /**
     * Each new binding resets the page to the init state, which clears any server url and
     * attachment left from before.
     */
    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        this.statusControlDisplay(INIT);
    }

    /**
     * Hides the download and reupload buttons and shrinks the finished panel to a fixed height of
     * 270px, so the finished area does not leave space for the hidden buttons.
     */
    protected void hideDownLoadBtn() {
        this.getView().setVisible(false,
                new String[]{"btndownall", "btndownerror", "btnreupload", "flexpanelap147"});
        Map<String, Object> action = new HashMap<>();
        action.put("h", new LocaleString("270px"));
        this.getView().updateControlMetadata("flefinished", action);
        this.getView().updateView("flefinished");
    }

    /**
     * 进度展示
     */
    @Override
    public void onProgress(ProgressEvent evt) {
        // Any Throwable from the progress handling is logged and turned into a notification, so
        // one bad poll does not break the event round trip.
        try {
            this.dealOnProgress(evt);
        } catch (Throwable e) {
            LOGGER.error("dealOnProgress_exception.", e);
            this.getView().showErrorNotification(
                    ResManager.loadKDString("进度展示处理异常！请联系管理员。",
                            "HRPermImportStartPlugin_10",
                            "hrmp-hrcs-formplugin", new Object[0]));
        }
    }

    /**
     * Handles a newly attached file. Only the first url is used. The file is fetched to a local
     * path, its sheets and fields are checked, and it is uploaded to the file server; the page
     * moves to the upload state only if every step succeeds. Any failure shows a message and
     * leaves the page at init, or where it was.
     */
    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        if (urls.length > 0) {
            String url = null;
            String localpath = "";
            String filesize = "";
            String filename = "";
            // An attachment-panel upload arrives as a map carrying url, size and name; a plain url
            // string comes from the other upload controls.
            if (urls[0] instanceof Map) {
                Map map = (Map) urls[0];
                url = (String) map.get("url");
                filesize = String.valueOf(map.get("size"));
                filename = (String) map.get("name");
                try {
                    localpath = ImportFileUtil.downloadTempFile(url);
                    LOGGER.info("PermInitImportPlugin upload localPath:{}", localpath);
                } catch (IOException ioException) {
                    LOGGER.error("HRImportStartPlugin.upload() downloadTempFile IOException:", ioException);
                    this.getView().showErrorNotification(ioException.getMessage());
                    return;
                }
            } else {
                // The file name is the text after the last slash, so ".../tmp/roles.xlsx" gives
                // "roles.xlsx"; a url with no slash leaves the name empty.
                url = String.valueOf(urls[0]);
                if (url.lastIndexOf("/") != -1) {
                    filename = url.substring(url.lastIndexOf("/") + 1);
                }
                // Here an IOException is only logged, so localpath stays "" and the size is taken
                // from whatever path checkUrl returns for it.
                try {
                    localpath = ImportFileUtil.downloadFile(url);
                } catch (IOException ex) {
                    LOGGER.error(ex);
                }
                File _file = new File(ImportFileUtil.checkUrl("tempfile", localpath));
                filesize = String.valueOf(_file.length());
            }
            // The file name is kept in the page cache for the download log text built in
            // addDownLoadLog.
            this.getPageCache().put("impfileName", filename);
            IDataModel model = this.getModel();
            model.setValue("filename", filename);
            model.setValue("filesize", filesize);
            model.setValue("filelocalpath", url);
            this.displayFilename(filename);

            // The importFlag custom parameter chooses the template: "userRole" uses the user-role
            // sheet names, and any other value uses the role template sheet names.
            final String importFlag = (String) this.getView().getFormShowParameter().getCustomParam(
                    "importFlag");

            LinkedHashSet<String> sheetSet = null;
            if (HRStringUtils.equals("userRole", importFlag)) {
                sheetSet  = Sets.newLinkedHashSet(PermTemplateFieldMap.getTemplateNames().values());
            } else {
                sheetSet = Sets.newLinkedHashSet(PermRoleTemplateFieldMap.getRoleTemplateNames().values());
            }

            // Both maps start empty and are filled by checkTemplate: sheet to field keys, and
            // sheet to dimension rows. The sizes given are only capacity hints.
            Map<String, Set<String>> sheetFieldMap = Maps.newHashMapWithExpectedSize(4);
            Map<String, List<Map<Integer, String>>> sheetDimMap =
                    Maps.newHashMapWithExpectedSize(5);
            try {
                // checkTemplate may throw anything; the error is logged and the upload stops with
                // no message shown and no state change.
                this.checkTemplate(localpath, sheetSet, sheetFieldMap, sheetDimMap);
            } catch (Throwable exception) {
                LOGGER.error("HRImportStartPlugin.upload() checkTemplate IOException:", exception);
                return;
            }
            String head = ResManager.loadKDString("数据模板校验异常。",
                    "HRPermImportStartPlugin_1", "hrmp-hrcs-formplugin", new Object[0]);
            // Sheets still in the set after checkTemplate count as missing, and their names are
            // shown through getSheetName. Closing the dialog fires CHECK_TEMPLATE_CALLBACK, which
            // removes the attachment.
            if (sheetSet.size() > 0) {
                LOGGER.info("HRPermImportStartPlugin upload tab less:{}", sheetSet);
                showMessage(this.getView(),
                        head,
                        ResManager.loadKDString("文档缺少%s页签，请下载最新模板",
                                "HRPermImportStartPlugin_2", "hrmp-hrcs-formplugin",
                                new Object[]{getSheetName(sheetSet)}),
                        new ConfirmCallBackListener(CHECK_TEMPLATE_CALLBACK, this));
                this.statusControlDisplay(INIT);
                return;
            }
            StringBuilder content = new StringBuilder();
            boolean checkResult = this.validate(content, sheetFieldMap, sheetDimMap);
            // The function-sheet formula check runs only for role templates. It can turn a passing
            // validate result into a failure, and it appends its own message to the same content.
            if (!HRStringUtils.equals("userRole", importFlag) && !this.checkExcelFunction(localpath, content)) {
                checkResult = false;
            }
            if (!checkResult) {
                showMessage(this.getView(),
                        head,
                        content.toString(),
                        new ConfirmCallBackListener(CHECK_TEMPLATE_CALLBACK, this));
                this.statusControlDisplay(INIT);
                return;
            }
            try {
                // 上传至文件服务器
                Map<String, String> result = ImportFileUtil.uploadFile(filename, localpath);
                // These three model values, and serverUrl above all, are what btnstart and
                // startImportTask later read; the state stays unchanged if the file-server upload
                // throws.
                model.setValue("serverUrl", result.get("serverUrl"));
                model.setValue("fileuploadid", result.get("uploadid"));
                model.setValue("clientUrl", result.get("clientUrl"));
            } catch (Throwable ex) {
                LOGGER.error("", ex);
                this.getView().showErrorNotification(ex.getMessage());
                return;
            }
            // Reached only after every check and the upload have passed.
            this.statusControlDisplay(UPLOAD);
        }
    }

    /**
     * Returns true only when the role-function sheet's third row (index 2) has a formula
     * containing TRANSPOSE in column index 10 or later. Otherwise it appends an error text to
     * content and returns false. A missing sheet or row, or a cell with no formula, throws; the
     * catch turns that into false, because Apache POI's getCellFormula throws on a cell that holds
     * no formula.
     */
    private boolean checkExcelFunction(final String uploadpath,
                                       final StringBuilder content) {
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(new File(uploadpath));
            Workbook workbook = new XSSFWorkbook(fileInputStream);
            Sheet sheet = workbook.getSheet(PermRoleTemplateFieldMap.getRoleTemplateName("importRoleFunc"));
            Row row = sheet.getRow(2);
            for (Cell cell:row) {
                // Columns 0 to 9 are skipped, so only cells from the eleventh column on are
                // checked.
                if (cell.getColumnIndex() < 10) {
                    continue;
                }
                String cellValue = cell.getCellFormula();
                if (HRStringUtils.isNotEmpty(cellValue) && cellValue.contains("TRANSPOSE")) {
                    return true;
                }
            }
        } catch (Exception ex) {
            LOGGER.error(ex);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException ex) {
                    LOGGER.error(ex);
                }
            }
        }
        // Reached after the loop finds no TRANSPOSE formula, and also after any exception.
        content.append(ResManager.loadKDString("【角色功能权限】页签错误，请下载最新模板",
                "HRPermRoleImportStartPlugin_10",
                "hrmp-hrcs-formplugin", new Object[0]));
        return false;
    }

    /**
     * Is meant to fill fieldMap and sheetDimMap from the file at fileName and to remove every
     * sheet it finds from sheetSet, since upload reports whatever is left as missing. Here the
     * body is empty, so nothing is read and the set stays unchanged.
     */
    protected void checkTemplate(final String fileName,
                                 final Set<String> sheetSet,
                                 final Map<String, Set<String>> fieldMap,
                                 final Map<String, List<Map<Integer, String>>> sheetDimMap)
            throws Exception {

    }

    /**
     * Builds the missing-sheet text placed into the message format in upload; here it returns
     * null.
     */
    protected String getSheetName(Set<String> sheetSet) {
        return null;
    }

    /**
     * Shows a default-type message box by sending a client action. When a callback is given, it is
     * serialized into the page cache under "ConfirmCallBackListener." plus its id, the same id
     * sent with the action, so the box can be matched back when it closes. formView must be an
     * AbstractFormView, otherwise the cast throws.
     */
    public static void showMessage(IFormView formView, String title, String content,
                                   ConfirmCallBackListener callBack) {
        Map<String, Object> jo = new HashMap<>();
        if (callBack != null) {
            jo.put("id", callBack.getCallBackId());
            IPageCache cache = formView.getService(IPageCache.class);
            cache.put("ConfirmCallBackListener." + callBack.getCallBackId(), SerializationUtils
                    .toJsonString(callBack));
        }
        jo.put("msg", title);
        jo.put("detail", content);
        // 将弹框类型设置为 提示
        jo.put("messageType", MessageTypes.Default);
        ((AbstractFormView) formView).getClientProxy().addAction("showMessage", jo);
    }

    /**
     * Dispatches every registered click by control key; keys that match no case are ignored.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "lblreupload":
            case "btnreupload":
                this.reUpload();
                break;
            case "btnstart":
                // checkPermission returns true here, so the start goes ahead unless it is
                // overridden.
                if (!this.checkPermission()) {
                    return;
                }
                // A blank serverUrl means no file passed the checks and the upload, because init,
                // finished and terminator all clear it.
                String filelocalpath = (String) this.getModel().getValue("serverUrl");
                if (HRStringUtils.isEmpty(filelocalpath)) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("请上传数据文件后操作。",
                                    "HRPermImportStartPlugin_12",
                                    "hrmp-hrcs-formplugin", new Object[0]));
                    return;
                }
                // Old error-file links are cleared so that the download buttons cannot offer
                // results from a previous run.
                this.getModel().setValue("errorclienturl", "");
                this.getModel().setValue("allerrorurl", "");
                Date starttime = new Date();
                // Epoch milliseconds; displayResultData subtracts this from the end time to show
                // the elapsed minutes and seconds.
                this.getModel().setValue("starttime", starttime.getTime());
                // 发起引入后台任务
                String impType = (String) this.getView().getFormShowParameter()
                        .getCustomParam("importFlag");
                // startImportTask reads the same importFlag parameter that upload used to choose
                // the template.
                this.startImportTask(impType);
                this.statusControlDisplay(INSTORE);
                ProgressBar bar = (ProgressBar) this.getView().getControl(PROGRESSBARAP);
                bar.setPercent(0);
                // Resetting to 0 and then starting the bar begins the polling that drives
                // onProgress.
                bar.start();
                Label lblprogress = (Label) this.getControl("lblprogress");
                lblprogress.setText("");
                break;
            case "btnstop":
                // The page cache value makes the next poll switch to the terminator display. The
                // app cache entry, keyed with the current user id, is held at app level rather
                // than only on this page.
                this.getPageCache().put(CURRENT_STATUS, TERMINATOR);
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("导入数据已被终止。",
                                "HRPermImportStartPlugin_13",
                                "hrmp-hrcs-formplugin", new Object[0]));
                // 终止引入
                IHRAppCache cache = HRAppCache.get("hrcs");
                cache.put(CURRENT_STATUS + RequestContext.get().getCurrUserId(), TERMINATOR);
                break;
            case "btnbackground":
                // The key stores itself as its value; it combines the form id and the task id (see
                // getCurrentAppCacheKey).
                IHRAppCache backgroundcache = HRAppCache.get("");
                backgroundcache.put(this.getCurrentAppCacheKey(), this.getCurrentAppCacheKey());
                // The isstart flag is written before closeForm, so it is in the page cache when
                // the view closes.
                setStart(true);
                closeForm();
                break;
            case "lblfilename1":
            case "lblfilename2":
            case "lblfilename3":
            case "lblfilename4":
                // lblfilename2 is handled here too, but it is not among the click keys registered
                // in registerListener.
                this.getView().download((String) this.getModel().getValue("clientUrl"));
                break;
            case "btndownall":
                this.downErrorFile("btndownall");
                break;
            case "btndownerror":
                this.downErrorFile("btndownerror");
                break;
            case "lblviewhis":
                ListShowParameter showParameterHis = new ListShowParameter();
                showParameterHis.setBillFormId("");
                ListFilterParameter list = new ListFilterParameter();
                // The history list is filtered to records created by the current user.
                list.setFilter(new QFilter("creator", "=", RequestContext.get()
                        .getCurrUserId()));
                showParameterHis.setListFilterParameter(list);
                showParameterHis.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameterHis);
                break;
            default:
                break;
        }
    }

    /**
     * Copies this page's "success" cache value to the parent page, if there is one, so the parent
     * can read it after this page closes.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        if (this.getView().getParentView() != null) {
            this.getView().getParentView().getPageCache().put("success",
                    this.getPageCache().get("success"));
        }
    }

    /**
     * A Yes on the "btnback" confirmation notifies the parent and moves the job to the background.
     * Closing the template-check message removes the rejected attachment.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageboxclosedevent) {
        super.confirmCallBack(messageboxclosedevent);
        if (StringUtils.equals("btnback", messageboxclosedevent.getCallBackId())) {
            if (messageboxclosedevent.getResult() == MessageBoxResult.Yes) {
                IFormView parentView = this.getView().getParentView();
                if (parentView != null) {
                    parentView.showSuccessNotification(ResManager.loadKDString("已成功转入后台。",
                            "HRPermImportStartPlugin_14",
                            "hrmp-hrcs-formplugin", new Object[0]));
                    this.getView().sendFormAction(parentView);
                }
                this.toBackground();
            }
        } else if (messageboxclosedevent.getCallBackId().equalsIgnoreCase(CHECK_TEMPLATE_CALLBACK)) {
            // Both the missing-sheet message and the failed-validation message use this callback
            // id, so closing either one clears the file.
            this.removeAttachmentPanel(this.getView());
        }
    }

    /**
     * Removes only the first attachment entry; an empty panel is left as it is.
     */
    private void removeAttachmentPanel(final IFormView view) {
        AttachmentPanel attachmentPanel = view.getControl("fileupload");
        List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
        if (attachmentData.size() > 0) {
            attachmentPanel.remove(attachmentData.get(0));
        }
    }

    /**
     * Each main state sets which panels and buttons are shown and writes the state to the page
     * cache. The cases noSuccessBill, nofailBill and hasTimeRemaining only switch result or time
     * panels and do not change the recorded state.
     */
    protected void statusControlDisplay(String type) {
        switch (type) {
            case INIT:
                Label lblprogress = (Label) this.getControl("lblprogress");
                lblprogress.setText("0%");
                Label lblinstorevalue = (Label) this.getControl("lblinstorevalue");
                lblinstorevalue.setText("");
                this.getView().setVisible(Boolean.TRUE,
                        new String[]{"flefleupload", "lblremainingtip", "lblremainingtip1",
                                "flexmini", "flexmini2", "flexmini3", "flexmini4", "flefail1",
                                "flefail2", "flefailed", "flefail3", "flesuccess1", "flesuccess2",
                                "flesuccess3"});
                this.getView().setVisible(Boolean.FALSE,
                        new String[]{"flestate", "fleremaintime", "lblinstorevalue",
                                "fleremaintime1"});
                this.getView().setEnable(Boolean.TRUE, new String[]{"radserial",
                        "radconcurrent"});
                // Clearing serverUrl and the attachment forces a new upload before btnstart will
                // accept a start.
                this.getModel().setValue(FILE_SERVER_URL, "");
                this.removeAttachmentPanel(this.getView());
                this.getPageCache().put(CURRENT_STATUS, INIT);
                break;
            case UPLOAD:
                this.getView().setVisible(Boolean.TRUE,
                        new String[]{"flestate", "flefinishedupload", "btnstart"});
                this.getView().setVisible(
                        Boolean.FALSE,
                        new String[]{"flefleupload", "fleselectmodel", "flevalidate", "fleinstore",
                                "flestop", "flefinished", "btnupstep", "btnstop", "btnbackground",
                                "btndownerror", "btndownall", "btnreupload"});
                this.getPageCache().put(CURRENT_STATUS, UPLOAD);
                break;
            case INSTORE:
                this.getView().setVisible(Boolean.TRUE,
                        new String[]{"flestate", "fleinstore", "btnstop", "lblinstorevalue"});
                this.getView().setVisible(
                        Boolean.FALSE,
                        new String[]{"flefleupload", "flefinishedupload", "fleselectmodel",
                                "flevalidate", "flestop", "flefinished", "btndownstep", "btnupstep",
                                "btnstart", "btndownerror", "btndownall", "btnreupload",
                                "btnbackground"});
                this.getPageCache().put(CURRENT_STATUS, INSTORE);
                break;
            case FINISHED:
                this.getView().setVisible(Boolean.TRUE,
                        new String[]{"flestate", "flefinished", "btndownerror", "btndownall",
                                "btnreupload"});
                this.getView().setVisible(
                        Boolean.FALSE,
                        new String[]{"flefleupload", "flefinishedupload", "fleselectmodel",
                                "flevalidate", "flestop", "fleinstore", "btndownstep", "btnupstep",
                                "btnstart", "btnstop", "btnbackground"});
                this.getPageCache().put(CURRENT_STATUS, FINISHED);
                // Finished and terminator also clear serverUrl, so starting the same file again
                // needs another upload.
                this.getModel().setValue(FILE_SERVER_URL, "");
                break;
            case TERMINATOR:
                this.getView().setVisible(Boolean.TRUE,
                        new String[]{"flestate", "flestop", "btnreupload", "btndownall"});
                this.getView().setVisible(
                        Boolean.FALSE,
                        new String[]{"flefleupload", "flefinishedupload", "fleselectmodel",
                                "flevalidate", "flefinished", "fleinstore", "btndownstep",
                                "btnupstep", "btnstart", "btnstop", "btnbackground",
                                "btndownerror", "btndownall"});
                this.getPageCache().put(CURRENT_STATUS, TERMINATOR);
                this.getModel().setValue(FILE_SERVER_URL, "");
                break;
            // The three cases from here on leave currentStatus unchanged.
            case "noSuccessBill":
                this.getView().setVisible(Boolean.TRUE, new String[]{"flefail1", "flefail2"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"flesuccess1", "flesuccess2"});
                break;
            case "nofailBill":
                this.getView().setVisible(Boolean.TRUE, new String[]{"flesuccess1", "flesuccess2"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"flefail1", "flefail2"});
                break;
            case "hasTimeRemaining":
                this.getView().setVisible(Boolean.TRUE, new String[]{"fleremaintime"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"lblremainingtip"});
                break;
            default:
                break;
        }
    }

    /**
     * Unlike removeAttachmentPanel, this removes every attachment and clears all file fields on
     * the model, then returns to init.
     */
    private void reUpload() {
        AttachmentPanel attachmentPanel = this.getView().getControl("fileupload");
        List<Map<String, Object>> attachmentDataList = attachmentPanel.getAttachmentData();
        if (CollectionUtils.isNotEmpty(attachmentDataList)) {
            for (Map<String, Object> map : attachmentDataList) {
                attachmentPanel.remove(map);
            }
        }
        IDataModel model = this.getModel();
        model.setValue("filename", "");
        model.setValue("filesize", 0);
        model.setValue("filelocalpath", "");
        model.setValue(FILE_SERVER_URL, "");
        model.setValue("fileuploadid", "");
        model.setValue("clientUrl", "");
        this.statusControlDisplay(INIT);
    }

    /**
     * Closes the page and, when the task id is not blank and the client proxy has no task with
     * that id yet, registers the task with the client proxy and starts a one-off subscriber thread
     * that watches it. The existence check stops a second registration of the same task.
     */
    private void toBackground() {
        this.canClosePage = true;
        this.closeForm();
        String taskId = this.getTaskId();
        if (!StringUtils.isBlank(taskId)) {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            if (!TaskClientProxy.isExistTask(taskId)) {
                JobFormInfo jobFormInfo = this.getJobFormInfo();
                TaskClientProxy.addTask(this.getView(), jobFormInfo, taskInfo);
                BackgroundTaskSubscriber subscriber =
                        new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo, taskId);
                ThreadPools.executeOnce("task-background-monitor", subscriber);
            }
        }
    }

    private JobFormInfo getJobFormInfo() {
        return null;
    }

    /**
     * The progress page link for the task is cleared before closing, so the task no longer points
     * at this page.
     */
    private void closeForm() {
        TaskClientProxy.setProgressPageId(getTaskId(), "");
        this.getView().close();
    }

    /**
     * Stored as the text "true" or "false" under the isstart key.
     */
    private void setStart(boolean start) {

        this.getPageCache().put(CACHEKEY_ISSTART, String.valueOf(start));
    }

    /**
     * Shows task progress from a TaskInfo. An ended task shows the cached total as total/total,
     * for example 40 gives "(40/40)". A running task's percent is capped at 99, and finished/total
     * is shown only once at least one row is done.
     */
    private void displayInfo(TaskInfo taskInfo, Map<String, Object> data) {
        Label lblinstorevalue = (Label) this.getControl("lblinstorevalue");
        if (taskInfo.isTaskEnd()) {
            String totalBillCount = this.getView().getPageCache().get("totalBillCount");
            if (StringUtils.isNotBlank(totalBillCount)) {
                lblinstorevalue.setText("(" + totalBillCount.concat("/").concat(totalBillCount)
                        + ")");
            }
            return;
        }
        if (data == null) {
            return;
        }
        Label lblprogress = (Label) this.getControl("lblprogress");
        int progress = taskInfo.getProgress();
        // Capping at 99 keeps 100% from showing before the end branch above has run.
        if (progress >= 100) {
            progress = 99;
        }
        lblprogress.setText(progress + "%");
        String finishedBillCount = (String) data.get("finishedBillCount");
        String totalBillCount = (String) data.get("totalBillCount");
        if (StringUtils.isNotBlank(finishedBillCount) && Integer.parseInt(finishedBillCount) > 0) {
            lblinstorevalue.setText("(" + finishedBillCount.concat("/").concat(totalBillCount) + ")");
        }
        Label lblremainingm = (Label) this.getControl("lblremainingm");
        Label lblremainings = (Label) this.getControl("lblremainings");
        Integer timeRemaining = (Integer) data.get("timeRemaining");
        if (timeRemaining != null && timeRemaining > 0) {
            this.statusControlDisplay("hasTimeRemaining");
            // The seconds remaining are split into minutes and seconds: 125 gives "2" and "5".
            String minite = String.valueOf(timeRemaining / 60);
            String second = String.valueOf(timeRemaining % 60);
            lblremainingm.setText(minite);
            lblremainings.setText(second);
        }
        // The total is cached so the ended-task branch of a later call can show it.
        this.getView().getPageCache().put("totalBillCount", totalBillCount);
        if (StringUtils.isNotBlank(finishedBillCount)) {
            this.statusControlDisplay(INSTORE);
        }
    }

    /**
     * Keyed on "permInit" and the page id, the same key startImportTask uses to create the import
     * log, so the task and the log share one id.
     */
    private String getTaskId() {
        return ImportDataTask.getCacheKey("permInit", this.getView().getPageId());
    }

    /**
     * For example, formId "x" with task id "t" gives "EXPT_SUSPEND_x_t"; a blank task id drops the
     * underscore part.
     */
    private String getCurrentAppCacheKey() {
        String taskId = StringUtils.isNotBlank(getTaskId()) ? "_" + getTaskId() : "";
        return "EXPT_SUSPEND_" + this.getEntityNumber() + taskId;
    }

    /**
     * Reads the formId custom parameter, not the BillFormId used by startImportTask.
     */
    private String getEntityNumber() {
        return (String) this.getView().getFormShowParameter().getCustomParam("formId");
    }

    /**
     * Row 1 holds the field keys: its cell values become the field set for the sheet, and a
     * repeated sheet key replaces the previous set.
     */
    protected void initFSheetData(SheetHandler.ParsedRow row,
                                  String sheetKey,
                                  Map<String, Set<String>> sheetFieldMap) {
        if (row.getRowNum() == 1) {
            sheetFieldMap.put(sheetKey, Sets.newHashSet(row.getData().values()));
            LOGGER.info("HRPermImportStartPlugin initFSheetData  sheetFieldMap:{}", sheetFieldMap);
        }
        // Rows numbered above 4 are counted as data rows, so the rows from 2 to 4 are neither
        // recorded nor counted.
        if (row.getRowNum() > 4) {
            count++;
        }
    }

    /**
     * Same as initFSheetData but records only the field row and counts nothing.
     */
    protected void initSheetData(SheetHandler.ParsedRow row,
                                 String sheetKey,
                                 Map<String, Set<String>> sheetFieldMap) {
        if (row.getRowNum() == 1) {
            sheetFieldMap.put(sheetKey, Sets.newHashSet(row.getData().values()));
            LOGGER.info("HRPermImportStartPlugin initSheetData  sheetFieldMap:{}", sheetFieldMap);
        }
    }

    /**
     * Returns true here, so upload accepts any field layout; a false result must come with the
     * error text appended to strBuilder, because upload shows that text.
     */
    protected boolean validate(final StringBuilder strBuilder,
                               Map<String, Set<String>> fieldMap,
                               Map<String, List<Map<Integer, String>>> sheetDimMap) {

        return true;
    }

    /**
     * Collects the import settings from the form's custom parameters and the uploaded server url,
     * creates an import log, builds a PermInitImportPlugin with both the resolveExcel and
     * importData steps, and queues it on the shared pool. Errors from creating the plugin are
     * caught; a missing or non-numeric recordId throws NumberFormatException before the try is
     * reached.
     */
    private void startImportTask(final String impType) {
        FormShowParameter pa = this.getView().getFormShowParameter();
        String appid = (String) pa.getCustomParam("ServiceAppId");
        String entitynumber = (String) pa.getCustomParam("BillFormId");
        String entityname = (String) pa.getCustomParam("ListName");
        String url = (String) this.getView().getModel().getValue("serverUrl");
        String opsave = (String) pa.getCustomParam("OpSave");
        String importtype = (String) pa.getCustomParam("Type");
        Long recordId = Long.parseLong((String) pa.getCustomParam("recordId"));
        final String checkRightAppId = (String) pa.getCustomParam("CheckRightAppId");
        // The log is keyed on the same cache key as getTaskId, so its entry can be found from the
        // page id.
        final Object logId = ImportLogHelper.create(
                ImportDataTask.getCacheKey("permInit", this.getView().getPageId()), "permInit");
        try {
            PermInitImportPlugin importPlugin;
            // The class is loaded by name and built with its no-argument constructor, so a class
            // missing at run time surfaces as ClassNotFoundException rather than a compile error.
            Class<?> c = Class.forName("kd.hr.hrcs.formplugin.web.perm.init.PermInitImportPlugin");
            importPlugin = (PermInitImportPlugin) c.newInstance();
            ImportContext ctx = new ImportContext(this.getView(), logId, appid, checkRightAppId,
                    "perminit", entitynumber, opsave, url)
                    .addOption("importtype", importtype)
                    .addOption("customParams", this.getView().getFormShowParameter().getCustomParam("customParams"));
            ctx.setFromTask(false);
            // The step list here decides which phases the runs of this one plugin instance carry
            // out.
            importPlugin.setContext(RequestContext.get(), ctx,
                    Arrays.asList("resolveExcel", "importData"));
            importPlugin.setRecordId(recordId);
            importPlugin.setView(this.getView());
            importPlugin.setImportType(impType);
            importPlugin.setRequestContext(RequestContext.get());
            // The plugin is submitted once per step of setContext: one run reads the files
            // (resolveExcel) while the other imports the rows read (importData).
            threadPool.submit(importPlugin);
            threadPool.submit(importPlugin);
        } catch (KDBizException | ClassNotFoundException exp) {
            LOGGER.error("PermInitImportPlugin======================startImportTask==KDBizException",
                    exp);
            // Only the business and class-loading failures show a notification; the reflection
            // access and instantiation failures below are logged only.
            this.getView().showErrorNotification(
                    ResManager.loadKDString("引入过程中失败，请查日志分析",
                            "HRPermImportStartPlugin_15",
                            "hrmp-hrcs-formplugin", new Object[0]));
        } catch (IllegalAccessException exception) {
            // Logged only, so the page shows no error and stays in the instore state.
            LOGGER.error("PermInitImportPlugin======================afterCreateNewData==IllegalAccessException",
                    exception);
        } catch (InstantiationException exception) {
            LOGGER.error("PermInitImportPlugin======================afterCreateNewData==InstantiationException",
                    exception);
        }
    }

    /**
     * Writes an app log entry naming the uploaded file against the parent view's entity; it needs
     * a parent view, otherwise getParentView returns null and the call throws.
     */
    private void addDownLoadLog() {
        String opName = ResManager.loadKDString("下载文件", "HRPermImportStartPlugin_19",
                "hrmp-hrcs-formplugin", new Object[0]);
        String opDesc = ResManager.loadKDString("下载文件_%s", "HRPermImportStartPlugin_20",
                "hrmp-hrcs-formplugin", new Object[]{getPageCache().get("impfileName")});
        ImportOperationLog.getInstance().createAppLog(this.getView().getParentView().getEntityId(),
                opName, opDesc);
    }

    // 下载导入结果的excel
    private void downErrorFile(String type) {
        // btndownerror downloads the error-only file and btndownall the full result file. Both
        // urls come from dealOnProgress, and each download is logged first.
        if (type.equals("btndownerror")) {
            String errorclienturl = (String) this.getModel().getValue("errorclienturl");
            this.addDownLoadLog();
            this.getView().download(errorclienturl);
        } else if (type.equals("btndownall")) {
            String allerrorurl = (String) this.getModel().getValue("allerrorurl");
            this.addDownLoadLog();
            this.getView().download(allerrorurl);
        }
    }

    /**
     * Shows the elapsed time in two label pairs, and only when the result carries userEndTime. For
     * example, a start of 1000000 ms and an end of 1125000 ms give 125 s, shown as 2 minutes and 5
     * seconds.
     */
    private void displayResultData(Map<String, Object> result) {
        Label lblespensem1 = (Label) this.getControl("lblespensem1");
        Label lblespensem2 = (Label) this.getControl("lblespensem2");
        Label lblespenses1 = (Label) this.getControl("lblespenses1");
        Label lblespenses2 = (Label) this.getControl("lblespenses2");
        String userEndTime = (String) result.get("userEndTime");
        if (StringUtils.isNotBlank(userEndTime)) {
            Date endtime = new Date(Long.parseLong(userEndTime));
            Long starttime = (Long) this.getModel().getValue("starttime");
            // starttime is the value written by btnstart; if it is still unset, unboxing it here
            // throws.
            long expense = endtime.getTime() - starttime;
            if (StringUtils.isNotBlank(String.valueOf(expense))) {
                expense = expense / 1000;
                String minite = String.valueOf(expense / 60);
                String second = String.valueOf(expense % 60);
                lblespensem1.setText(minite);
                lblespensem2.setText(minite);
                lblespenses1.setText(second);
                lblespenses2.setText(second);
            }
        }
    }

    /**
     * The same name goes to all four file-name labels, so each step's panel shows the current
     * file.
     */
    private void displayFilename(String filename) {
        Label lblfilename1 = (Label) this.getControl("lblfilename1");
        Label lblfilename3 = (Label) this.getControl("lblfilename3");
        Label lblfilename4 = (Label) this.getControl("lblfilename4");
        Label lblfilename5 = (Label) this.getControl("lblfilename5");
        lblfilename1.setText(filename);
        lblfilename3.setText(filename);
        lblfilename4.setText(filename);
        lblfilename5.setText(filename);
    }

    /**
     * Returns true here, so btnstart always goes ahead unless this is overridden.
     */
    protected boolean checkPermission() {

        return true;
    }

    /**
     * Runs on each progress-bar poll. A system error sets 100% and stops. A stop request switches
     * to the terminator display. Otherwise the cached JSON gives the progress, the error-file urls
     * and the end time; at 100 or more it is shown as 99, the cache entry and the attachment are
     * cleared, and handleBeforeEnd runs.
     */
    private void dealOnProgress(ProgressEvent evt) {
        int importprogress = 0;
        String cachedlogstr = this.getPageCache().get("Cached_Import_Logger");
        String status = this.getPageCache().get("currentStatus");
        // A missing cache entry parses to null, and then only the system-error and stop checks
        // apply.
        JSONObject info = JSON.parseObject(cachedlogstr);
        String syserror = null;
        if (info != null) {
            syserror = info.getString("sysError");
        }
        // A system error in the JSON takes priority over a stop request and over all other
        // progress data.
        if (HRStringUtils.isNotEmpty(syserror) && HRStringUtils.equals(syserror, "1")) {
            // 系统异常
            evt.setProgress(100);
            Label lblprogress = (Label) this.getControl("lblprogress");
            lblprogress.setText("100%");
            this.getView().showErrorNotification(
                    ResManager.loadKDString("后台处理异常！请联系管理员.",
                            "HRPermImportStartPlugin_16", "hrmp-hrcs-formplugin", new Object[0]));
            return;
        }

        if (HRStringUtils.isNotEmpty(status) && HRStringUtils.equals(status, "terminator")) {
            this.statusControlDisplay("terminator");
            return;
        }

        LOGGER.info("Cached_Import_Logger:{}", cachedlogstr);

        if (info != null) {
            boolean complete = false;
            Object cml = info.get("complete");
            if (Objects.nonNull(cml)) {
                complete = info.getBoolean("complete");
            }
            // 将99%的进度控制权交给后台
            if (complete) {
                // A complete flag sets 99 at first, but the progress value read just below then
                // replaces it.
                evt.setProgress(99);
            }
            String errfileurl = info.getString("errFileUrl");
            String allerrfileurl = info.getString("allErrFileUrl");
            if (HRStringUtils.isNotEmpty(errfileurl)) {
                this.getModel().setValue("errorclienturl", errfileurl);
            }
            if (HRStringUtils.isNotEmpty(allerrfileurl)) {
                this.getModel().setValue("allerrorurl", allerrfileurl);
            }
            importprogress = info.getIntValue("progress");
            // Removing the cache entry means later polls find no JSON and change nothing, so the
            // end-of-import work runs once.
            if (importprogress >= 100) {
                importprogress = 99;
                this.getPageCache().remove("Cached_Import_Logger");
                this.removeAttachmentPanel(this.getView());
                // 统计完成
                this.handleBeforeEnd(info);

            }
            // The bar and its label always show the same capped value, at most 99 from this path.
            evt.setProgress(importprogress);
            Label lblprogress = (Label) this.getControl("lblprogress");
            lblprogress.setText(importprogress + "%");
            this.displayResultData(info);
        }
    }

    /**
     * Called once when the cached progress reaches 100, before the bar is set; the body is empty
     * here.
     */
    protected void handleBeforeEnd(JSONObject info) {

    }

}
