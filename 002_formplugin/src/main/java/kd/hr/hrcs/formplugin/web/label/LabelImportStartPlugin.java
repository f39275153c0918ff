/*
 * Runs the label import form: it takes an uploaded spreadsheet, checks it against the template,
 * stores it on the file server and starts a background import, then follows that import through
 * progress-bar ticks until it shows the results. upload() must succeed first, because it fills the
 * model's serverUrl, and the start button refuses to run while that value is empty. The stage name
 * kept in the page cache under currentStatus links click handling and progress polling. Progress
 * and results are read from a JSON log held in the page cache under Cached_Import_Logger, which
 * this form reads and finally removes.
 */
package kd.hr.hrcs.formplugin.web.label;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystemException;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.data.ImportLogHelper;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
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
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.form.plugin.impt.ImportDataTask;
import kd.bos.form.util.ImportOperationLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.label.excel.LabelImportService;
import kd.hr.hrcs.common.constants.label.LblStrategyConstants;
import kd.hr.hrcs.common.utils.ImportFileUtil;

/**
 * 标签引入主界面
 */
public class LabelImportStartPlugin extends AbstractFormPlugin implements UploadListener, ProgresssListener, LblStrategyConstants {
    private static final Log LOGGER = LogFactory.getLog(LabelImportStartPlugin.class);
    /**
     * Key of the progress bar control; registerListener, click, dealOnProgress and stopProcesser
     * all look the bar up by it.
     */
    private static final String PROGRESSBARAP = "progressbarap";
    private static final String FILE_SERVER_URL = "serverUrl";
    /**
     * Message-box callback id; confirmCallBack compares it case-insensitively and removes the
     * first attachment on a match.
     */
    private static final String CHECK_TEMPLATE_CALLBACK = "checkTemplate_callBack";
    /**
     * Page-cache key for the current stage name; statusControlDisplay and the stop button write
     * it, and dealOnProgress reads it to detect termination.
     */
    private static final String CURRENT_STATUS = "currentStatus";
    /**
     * Stage names used as statusControlDisplay types; some cases there use string literals with
     * the same text instead of these constants.
     */
    private static final String INIT = "init";
    private static final String UPLOAD = "upload";
    private static final String VALIDATE = "validate";
    private static final String VALIDATE_FAILED = "validateFailed";
    private static final String INSTORE = "instore";
    private static final String FINISHED = "finished";
    private static final String TERMINATOR = "terminator";
    /**
     * Result-layout types passed to statusControlDisplay; they only change visibility and never
     * change the cached stage.
     */
    private static final String NO_FAIL_BILL = "noFailBill";
    private static final String NO_SUCCESS_BILL = "noSuccessBill";
    private static final String NO_SUCCESS_AND_FAIL_BILL = "noSuccessAndFailBill";
    /**
     * Six-thread pool that is static, so every instance of this plugin in the JVM shares it;
     * startImportTask submits the import work here.
     */
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool("LabelImportThreadPool", 6);
    /**
     * Used only by checkTemplate to validate the downloaded file before it is stored on the file
     * server.
     */
    private LabelImportService importService = new LabelImportService();

    @Override // kd.bos.form.plugin.AbstractFormPlugin
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All seven lblfilename labels lead to the same download of the uploaded file's clientUrl.
        addClickListeners(new String[]{"btndowntpl", "lblviewhis", "btnstart", "btnstop", "btndownerror", "btndownall", "btnreupload", "lblfilename1", "lblfilename2", "lblfilename3", "lblfilename4", "lblfilename5", "lblfilename6", "lblfilename7"});
        AttachmentPanel attachmentPanel = (AttachmentPanel) getView().getControl("fileupload");
        // The attachment panel and the re-upload button both report uploads to upload(), so a file
        // takes the same path whichever control received it.
        attachmentPanel.addUploadListener(this);
        Button btnreupload = (Button) getView().getControl("btnreupload");
        btnreupload.addUploadListener(this);
        ProgressBar bar = (ProgressBar) getView().getControl(PROGRESSBARAP);
        // Each tick of the bar calls onProgress, and that polling drives every later stage change.
        bar.addProgressListener(this);
    }

    @Override // kd.bos.form.plugin.AbstractFormPlugin
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Every form opens in the init stage, which clears serverUrl, so importing stays blocked
        // until a file has been uploaded.
        statusControlDisplay("init");
    }

    @Override // kd.bos.form.control.events.ProgresssListener
    public void onProgress(ProgressEvent evt) {
        try {
            dealOnProgress(evt);
            // After a tick has been processed, a progress of 0 is raised to 1. For example, when
            // no import log is cached nothing sets a value, and the tick still reports 1.
            if (evt.getProgress() == 0) {
                evt.setProgress(1);
            }
        } catch (Throwable e) {
            LOGGER.error("dealOnProgress_exception.", e);
            getView().showErrorNotification(ResManager.loadKDString("进度展示处理异常！请联系管理员。", "HRPermImportStartPlugin_10", "hrmp-hrcs-formplugin", new Object[0]));
        }
    }

    @Override // kd.bos.form.control.events.UploadListener
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only the first uploaded entry is used, and an empty upload does nothing.
        if (urls.length > 0) {
            String localPath = "";
            String filename = "";
            String filesize = "";
            try {
                // Map entries supply url, name and size directly, and the file is downloaded into
                // a temp file.
                if (urls[0] instanceof Map) {
                    Map map = (Map) urls[0];
                    String url = (String) map.get("url");
                    localPath = ImportFileUtil.downloadTempFile(url);
                    filename = (String) map.get("name");
                    filesize = String.valueOf(map.get("size"));
                } else {
                    // A plain URL first resets the form to init. The name is taken after the last
                    // '/' (it stays "" when there is none), the attachment-service copy is deleted
                    // once it has been downloaded, and the size is taken from the local file
                    // length.
                    statusControlDisplay("init");
                    String url2 = String.valueOf(urls[0]);
                    if (url2.lastIndexOf("/") != -1) {
                        filename = url2.substring(url2.lastIndexOf("/") + 1);
                    }
                    localPath = ImportFileUtil.downloadFile(url2);
                    FileService service = FileServiceFactory.getAttachmentFileService();
                    service.delete(url2);
                    File file = new File(localPath);
                    filesize = String.valueOf(file.length());
                }
            } catch (IOException ioException) {
                LOGGER.error(ioException);
                getView().showErrorNotification(ioException.getMessage());
                return;
            }
            IDataModel model = getModel();
            model.setValue("filename", filename);
            model.setValue("filesize", filesize);
            // filelocalpath must be set before any deleteLocalFile call, because that method reads
            // the path from this field.
            model.setValue("filelocalpath", localPath);
            displayFilename(filename);
            try {
                // A false result from the template check resets to init, which clears serverUrl
                // and removes the first attachment.
                if (!checkTemplate(localPath)) {
                    statusControlDisplay("init");
                    return;
                }
            } catch (Exception exception) {
                LOGGER.error(exception);
                deleteLocalFile();
                statusControlDisplay("init");
                return;
            }
            try {
                // The returned map supplies serverUrl, which the start button needs, and
                // clientUrl, which the file-name labels download.
                Map<String, String> result = ImportFileUtil.uploadFile(filename, localPath);
                model.setValue(FILE_SERVER_URL, result.get(FILE_SERVER_URL));
                model.setValue("fileuploadid", result.get("uploadId"));
                model.setValue("clientUrl", result.get("clientUrl"));
            } catch (Throwable e) {
                LOGGER.error("", e);
                getView().showErrorNotification(e.getMessage());
                return;
            } finally {
                deleteLocalFile();
            }
            // The upload stage, which shows the start button, is reached only after the file has
            // been stored on the server.
            statusControlDisplay("upload");
        }
    }

    @Override // kd.bos.form.plugin.AbstractFormPlugin
    public void click(EventObject evt) {
        switch (((Control) evt.getSource()).getKey()) {
            case "btndownall":
                downErrorFile("btndownall");
                return;
            case "btndownerror":
                downErrorFile("btndownerror");
                return;
            case "btnreupload":
                reUpload();
                return;
            case "btnstart":
                FormShowParameter parentP = getView().getFormShowParameter();
                String formId = (String) parentP.getCustomParam("formId");
                // The check uses the current user, the parent app id, the formId custom parameter
                // and a fixed permission item id.
                boolean checkPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), parentP.getAppId(), formId, "4730fc9f000003ae");
                if (!checkPermission) {
                    // The denial message is formatted with Locale.ROOT, and the ListName custom
                    // parameter is substituted for %1$s.
                    getView().showErrorNotification(String.format(Locale.ROOT, ResManager.loadKDString("无“%1$s”的“引入”权限，请联系管理员。", "HRImportStartPlugin_10", "hrmp-hrcs-formplugin", new Object[0]), (String) parentP.getCustomParam("ListName")));
                    return;
                }
                // serverUrl is set only by a successful upload() and is cleared by init and
                // reUpload.
                String path = (String) getModel().getValue(FILE_SERVER_URL);
                if (HRStringUtils.isEmpty(path)) {
                    getView().showErrorNotification(ResManager.loadKDString("请上传数据文件后操作。", "HRPermImportStartPlugin_12", "hrmp-hrcs-formplugin", new Object[0]));
                    return;
                }
                Date startTime = new Date();
                // The start time is stored in milliseconds as a Long; displayResultData subtracts
                // it from the reported end time.
                getModel().setValue("starttime", Long.valueOf(startTime.getTime()));
                // The task is started before the stage changes, so a NumberFormatException from
                // startImportTask leaves click before the instore stage is applied. The exceptions
                // startImportTask catches do not stop the stage change or the bar starting.
                startImportTask();
                statusControlDisplay("instore");
                ProgressBar bar = (ProgressBar) getView().getControl(PROGRESSBARAP);
                // The bar is reset to 0 and started so that onProgress ticks begin for this run.
                bar.setPercent(0);
                bar.start();
                Label lblprogress = (Label) getControl("lblprogress");
                lblprogress.setText("");
                return;
            case "btnstop":
                // Only the cached stage changes here; on the next tick dealOnProgress sees
                // terminator, switches the view and stops the bar.
                getPageCache().put(CURRENT_STATUS, TERMINATOR);
                getView().showSuccessNotification(ResManager.loadKDString("导入数据已被终止。", "HRPermImportStartPlugin_13", "hrmp-hrcs-formplugin", new Object[0]));
                return;
            case "lblfilename1":
            case "lblfilename2":
            case "lblfilename3":
            case "lblfilename4":
            case "lblfilename5":
            case "lblfilename6":
            case "lblfilename7":
                // clientUrl comes from the file-server upload; reUpload resets it to "".
                getView().download((String) getModel().getValue("clientUrl"));
                return;
            default:
                return;
        }
    }

    public void beforeClosed(BeforeClosedEvent event) {
        // Runs only when there is a parent view. It copies the "success" page-cache value and
        // returns the importFinish value that handleBeforeEnd stores; each is null if nothing was
        // cached.
        if (getView().getParentView() != null) {
            getView().getParentView().getPageCache().put("success", getPageCache().get("success"));
            getView().returnDataToParent(getPageCache().get("importFinish"));
        }
    }

    @Override // kd.bos.form.plugin.AbstractFormPlugin, kd.bos.form.FormListener
    public void confirmCallBack(MessageBoxClosedEvent messageboxclosedevent) {
        super.confirmCallBack(messageboxclosedevent);
        if (messageboxclosedevent.getCallBackId().equalsIgnoreCase(CHECK_TEMPLATE_CALLBACK)) {
            removeAttachmentPanel(getView());
        }
    }

    private void removeAttachmentPanel(IFormView view) {
        AttachmentPanel attachmentPanel = (AttachmentPanel) view.getControl("fileupload");
        List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
        // Only the first attachment is removed, while reUpload removes all of them.
        if (CollectionUtils.isNotEmpty(attachmentData)) {
            attachmentPanel.remove(attachmentData.get(0));
        }
    }

    private void statusControlDisplay(String type) {
        LOGGER.info("statusControlDisplay=" + type);
        switch (type) {
            // Resets the progress text, shows the upload area, hides the stage panels, re-enables
            // the serial/concurrent choice, clears serverUrl and removes the first attachment.
            case INIT:
                Label lblprogress = (Label) getControl("lblprogress");
                lblprogress.setText("1%");
                Label lblinstorevalue = (Label) getControl("lblinstorevalue");
                lblinstorevalue.setText("");
                getView().setVisible(Boolean.TRUE, new String[]{"flefleupload", "lblremainingtip", "lblremainingtip1", "flexmini", "flexmini2", "flexmini3", "flexmini4", "flefail1", "flefail2", "flefailed", "flefail3", "flesuccess1", "flesuccess2", "flesuccess3"});
                getView().setVisible(Boolean.FALSE, new String[]{"flestate", "fleremaintime", "lblinstorevalue", "fleremaintime1"});
                getView().setEnable(Boolean.TRUE, new String[]{"radserial", "radconcurrent"});
                getModel().setValue(FILE_SERVER_URL, "");
                removeAttachmentPanel(getView());
                getPageCache().put(CURRENT_STATUS, INIT);
                return;
            case "upload":
                // Shows the start and re-upload buttons once a file is on the server.
                getView().setVisible(Boolean.TRUE, new String[]{"flestate", "flefinishedupload", "btnreupload", "btnstart"});
                getView().setVisible(Boolean.FALSE, new String[]{"flefleupload", "fleselectmodel", "flevalidata", "flevalidata2", "fleinstore", "flestop", "flefinished", "btnupstep", "btnstop", "btndownerror", "btndownall", "flevalidatefail"});
                getPageCache().put(CURRENT_STATUS, UPLOAD);
                return;
            case "finished":
                // The bar is stopped first so no further ticks reach dealOnProgress after the
                // results are shown.
                stopProcesser("instore");
                getView().setVisible(Boolean.TRUE, new String[]{"flestate", "flefinished", "btnreupload", "flefinished2"});
                getView().setVisible(Boolean.FALSE, new String[]{"flefleupload", "flefinishedupload", "fleselectmodel", "flevalidata", "flevalidata2", "flestop", "fleinstore", "btnupstep", "btnstart", "flevalidatefail", "btnstop", "flefailed"});
                getPageCache().put(CURRENT_STATUS, "finished");
                return;
            case "instore":
                // Start and re-upload are hidden while data is being stored, so a second run
                // cannot be started from this form.
                getView().setVisible(Boolean.TRUE, new String[]{"flestate", "fleinstore", "btnstop", "lblinstorevalue"});
                getView().setVisible(Boolean.FALSE, new String[]{"flefleupload", "flefinishedupload", "fleselectmodel", "flevalidata", "flevalidata2", "flestop", "flefinished", "btnupstep", "btnstart", "flevalidatefail", "btndownerror", "btndownall", "btnreupload"});
                getPageCache().put(CURRENT_STATUS, "instore");
                return;
            case VALIDATE_FAILED:
                // Shows only the error-download buttons and leaves the cached stage unchanged.
                getView().setVisible(Boolean.TRUE, new String[]{"btndownerror", "btndownall"});
                return;
            case NO_SUCCESS_BILL:
                getView().setVisible(Boolean.TRUE, new String[]{"flefail1", "flefail2", "flefailed"});
                getView().setVisible(Boolean.FALSE, new String[]{"flesuccess1", "flesuccess2", "btndownall", "flefinished2"});
                return;
            case NO_FAIL_BILL:
                getView().setVisible(Boolean.FALSE, new String[]{"btndownerror", "btndownall"});
                return;
            case NO_SUCCESS_AND_FAIL_BILL:
                getView().setVisible(Boolean.FALSE, new String[]{"flefail1", "flefail2", "flesuccess1", "flesuccess2"});
                return;
            case "terminator":
                // Only the instore call actually stops the bar; stopProcesser only logs other
                // types.
                stopProcesser(VALIDATE);
                stopProcesser("instore");
                getView().setVisible(Boolean.TRUE, new String[]{"flestate", "flestop", "btnreupload"});
                getView().setVisible(Boolean.FALSE, new String[]{"flefleupload", "flefinishedupload", "fleselectmodel", "flevalidata", "flevalidata2", "flefinished", "fleinstore", "btnupstep", "btnstart", "flevalidatefail", "btnstop", "btndownerror", "btndownall"});
                getPageCache().put(CURRENT_STATUS, TERMINATOR);
                return;
            // Types not matched by any case fall to the default branch and change nothing.
            case "validateNoSuccessBill":
                getView().setVisible(Boolean.TRUE, new String[]{"flefail3"});
                getView().setVisible(Boolean.FALSE, new String[]{"flesuccess3", "btndownall"});
                return;
            case "hasTimeRemaining":
                getView().setVisible(Boolean.TRUE, new String[]{"fleremaintime"});
                getView().setVisible(Boolean.FALSE, new String[]{"lblremainingtip"});
                return;
            default:
                return;
        }
    }

    private String getEntityNumber() {
        // Looks up formId in the page cache first and falls back to the show parameter's custom
        // param when it is empty or absent.
        String formId = getPageCache().get("formId");
        if (HRStringUtils.isEmpty(formId)) {
            formId = (String) getView().getFormShowParameter().getCustomParam("formId");
        }
        return formId;
    }

    private boolean checkTemplate(String localPath) throws Exception {
        try {
            return this.importService.checkTemplate(localPath);
        } catch (KDBizException kdBizException) {
            getView().showTipNotification(kdBizException.getMessage());
            return false;
        }
    }

    private void startImportTask() {
        FormShowParameter params = getView().getFormShowParameter();
        String appId = (String) params.getCustomParam("ServiceAppId");
        String checkRightAppId = (String) params.getCustomParam("CheckRightAppId");
        String billFormId = (String) params.getCustomParam("BillFormId");
        String url = (String) getView().getModel().getValue(FILE_SERVER_URL);
        String opSaveKey = (String) params.getCustomParam("OpSave");
        String labelData = (String) params.getCustomParam("labelData");
        // Creates the import log entry under the ImportDataTask cache key built from "labelImport"
        // and this page id.
        Object logId = ImportLogHelper.create(ImportDataTask.getCacheKey("labelImport", getView().getPageId()), "labelImport");
        try {
            // The class is loaded reflectively, which is why the reflective checked exceptions are
            // caught below.
            LabelImportPlugin importPlugin = (LabelImportPlugin) Class.forName("kd.hr.hrcs.formplugin.web.label.LabelImportPlugin").newInstance();
            // The context carries the view, log id, service and permission app ids, the
            // "labelImport" type, bill form id, save op key and serverUrl, and passes the
            // customParams parameter through as an option.
            ImportContext ctx = new ImportContext(getView(), logId, appId, checkRightAppId, "labelImport", billFormId, opSaveKey, url).addOption("customParams", getView().getFormShowParameter().getCustomParam("customParams"));
            ctx.setFromTask(false);
            importPlugin.setContext(RequestContext.get(), ctx, Arrays.asList("resolveExcel", "importData"));
            importPlugin.setView(getView());
            // The labelobject and label custom parameters must be numeric strings; otherwise
            // Long.parseLong throws a NumberFormatException, which is not caught here.
            importPlugin.setLblObjId(Long.parseLong((String) params.getCustomParam("labelobject")));
            importPlugin.setLblId(Long.parseLong((String) params.getCustomParam("label")));
            // The labelData parameter is JSON and is turned into a Map for the plugin.
            importPlugin.setLabelData(SerializationUtils.fromJsonString(labelData, Map.class));
            threadPool.submit(importPlugin);
            // The task is submitted once per step of setContext: one run reads the files
            // (resolveExcel) while the other imports the rows read (importData).
            threadPool.submit(importPlugin);
        } catch (ClassNotFoundException | KDBizException exp) {
            LOGGER.error("LabelImportStartPlugin======================startImportTask==KDBizException", exp);
            getView().showErrorNotification(ResManager.loadKDString("引入过程中失败，请查日志分析", "HRPermImportStartPlugin_15", "hrmp-hrcs-formplugin", new Object[0]));
        } catch (IllegalAccessException exception) {
            LOGGER.error("LabelImportStartPlugin======================afterCreateNewData==IllegalAccessException", exception);
        } catch (InstantiationException exception2) {
            LOGGER.error("LabelImportStartPlugin======================afterCreateNewData==InstantiationException", exception2);
        }
    }

    private void downErrorFile(String type) {
        // btndownerror downloads errorclienturl and btndownall downloads allerrorurl;
        // dealOnProgress sets both from the log. Any other type does nothing.
        if (type.equals("btndownerror")) {
            String errorClientUrl = (String) getModel().getValue("errorclienturl");
            addDownLoadLog();
            getView().download(errorClientUrl);
        } else if (type.equals("btndownall")) {
            String allErrorUrl = (String) getModel().getValue("allerrorurl");
            addDownLoadLog();
            getView().download(allErrorUrl);
        }
    }

    private void addDownLoadLog() {
        String opName = ResManager.loadKDString("下载文件", "HRPermImportStartPlugin_19", "hrmp-hrcs-formplugin", new Object[0]);
        // The file name for the log text is the uploaded file's name kept in the model's "filename".
        String opDesc = ResManager.loadKDString("下载文件_%s", "HRPermImportStartPlugin_20", "hrmp-hrcs-formplugin", getModel().getValue("filename"));
        // The log is recorded under the entity id of the parent view.
        ImportOperationLog.getInstance().createAppLog(getView().getParentView().getEntityId(), opName, opDesc);
    }

    private void displayResultData(Map<String, Object> result) {
        Label lblespensem2 = (Label) getControl("lblespensem2");
        Label lblespenses2 = (Label) getControl("lblespenses2");
        String userEndTime = (String) result.get("userEndTime");
        // Durations, counts and the finished stage are applied only when the log reports a
        // non-empty userEndTime.
        if (HRStringUtils.isNotEmpty(userEndTime)) {
            Date endTime = new Date(Long.parseLong(userEndTime));
            Long starttime = (Long) getModel().getValue("starttime");
            // For example, with a start of 1,000,000 ms and an end of 1,125,000 ms the difference
            // is 125,000 ms, or 125 s, so the labels show "2" minutes and "5" seconds. A
            // difference that is not positive leaves the labels unchanged.
            long expense = endTime.getTime() - starttime.longValue();
            if (expense > 0) {
                long expense2 = expense / 1000;
                String minite = String.valueOf(expense2 / 60);
                String second = String.valueOf(expense2 % 60);
                lblespensem2.setText(minite);
                lblespenses2.setText(second);
            }
            // succeed, total and failed are cast straight to Integer, so the log must hold them as
            // integer values.
            int successCount = ((Integer) result.get("succeed")).intValue();
            int totalBillCount = ((Integer) result.get("total")).intValue();
            int failedCount = ((Integer) result.get("failed")).intValue();
            Label lblsuccesscount2 = (Label) getControl("lblsuccesscount2");
            Label lblfailcount2 = (Label) getControl("lblfailcount2");
            Label lbtotalcount2 = (Label) getControl("lbtotalcount2");
            lblsuccesscount2.setText(successCount + "");
            lblfailcount2.setText(String.valueOf(failedCount));
            lbtotalcount2.setText(totalBillCount + "");
            statusControlDisplay("finished");
        }
        // The sysTerminator flag is checked whether or not an end time was reported, and it
        // defaults to false.
        if (((Boolean) result.getOrDefault("sysTerminator", false)).booleanValue()) {
            getView().showErrorNotification(ResManager.loadKDString("系统发生异常已被迫中止，无法生产结果报告，请联系管理员。", "HRImportStartPlugin_8", "hrmp-hrcs-formplugin", new Object[0]));
        }
    }

    private void displayFilename(String filename) {
        Label lblfilename1 = (Label) getControl("lblfilename1");
        Label lblfilename3 = (Label) getControl("lblfilename3");
        Label lblfilename5 = (Label) getControl("lblfilename5");
        // Only labels 1, 3 and 5 receive the name here; the other lblfilename labels can be
        // clicked but are not set by this method.
        lblfilename1.setText(filename);
        lblfilename3.setText(filename);
        lblfilename5.setText(filename);
    }

    private void dealOnProgress(ProgressEvent evt) {
        // The null checks below cover the case where no import log is cached yet.
        String cachedLogStr = getPageCache().get("Cached_Import_Logger");
        String status = getPageCache().get(CURRENT_STATUS);
        JSONObject info = JSON.parseObject(cachedLogStr);
        String sysError = null;
        if (info != null) {
            sysError = info.getString("sysError");
        }
        // A sysError of "1" takes priority over termination. It fills the bar and shows an error;
        // the log stays cached, so every later tick takes this branch again.
        if (HRStringUtils.isNotEmpty(sysError) && HRStringUtils.equals(sysError, "1")) {
            evt.setProgress(100);
            Label lblprogress = (Label) getControl("lblprogress");
            lblprogress.setText("100%");
            getView().showErrorNotification(ResManager.loadKDString("后台处理异常！请联系管理员.", "HRPermImportStartPlugin_16", "hrmp-hrcs-formplugin", new Object[0]));
        } else if (HRStringUtils.isNotEmpty(status) && HRStringUtils.equals(status, "terminator")) {
            statusControlDisplay("terminator");
            ProgressBar bar = (ProgressBar) getView().getControl(PROGRESSBARAP);
            bar.stop();
        } else {
            LOGGER.info("Cached_Import_Logger:{}", cachedLogStr);
            if (info != null) {
                boolean complete = false;
                Object cml = info.get("complete");
                if (Objects.nonNull(cml)) {
                    complete = info.getBoolean("complete").booleanValue();
                }
                if (complete) {
                    evt.setProgress(99);
                }
                // The error file URLs are stored and the download buttons shown or hidden on every
                // tick, according to whether errFileUrl is present.
                String errFileUrl = info.getString("errFileUrl");
                String allErrFileUrl = info.getString("allErrFileUrl");
                if (HRStringUtils.isNotEmpty(errFileUrl)) {
                    getModel().setValue("errorclienturl", errFileUrl);
                    getModel().setValue("allerrorurl", allErrFileUrl);
                    statusControlDisplay(VALIDATE_FAILED);
                } else {
                    statusControlDisplay(NO_FAIL_BILL);
                }
                // A missing progress reads as 0. A value of 100 or more is capped at 99 (so 100
                // shows "99%"), the log is dropped from the cache so later ticks do nothing, and
                // the results are then shown from the parsed object.
                int importProgress = info.getIntValue("progress");
                if (importProgress >= 100) {
                    importProgress = 99;
                    getPageCache().remove("Cached_Import_Logger");
                    removeAttachmentPanel(getView());
                    handleBeforeEnd(info);
                    displayResultData(info);
                }
                evt.setProgress(importProgress);
                Label lblprogress2 = (Label) getControl("lblprogress");
                lblprogress2.setText(importProgress + "%");
            }
        }
    }

    private void handleBeforeEnd(JSONObject info) {
        // The stored value is what beforeClosed returns to the parent view.
        getPageCache().put("importFinish", info.getString("importFinish"));
    }

    protected void hideDownLoadBtn() {
        getView().setVisible(false, new String[]{"btndownall", "btndownerror", "btnreupload", "flexpanelap147"});
        Map<String, Object> action = new HashMap<>();
        // Sets the height ("h") of the finished panel to 270px; updateView then refreshes the
        // panel so the new metadata takes effect.
        action.put("h", new LocaleString("270px"));
        getView().updateControlMetadata("flefinished", action);
        getView().updateView("flefinished");
    }

    private void stopProcesser(String type) {
        LOGGER.info("stopProcesser_type=" + type);
        // Only the instore type stops the bar; any other type is just logged.
        if ("instore".equals(type)) {
            ProgressBar bar = (ProgressBar) getView().getControl(PROGRESSBARAP);
            bar.stop();
        }
    }

    private void deleteLocalFile() {
        try {
            // Never throws: a FileSystemException is logged as info and any other Throwable as an
            // error.
            ImportFileUtil.deleteLocalTempFile((String) getModel().getValue("filelocalpath"));
        } catch (FileSystemException e) {
            LOGGER.info("file can't delete.");
        } catch (Throwable e2) {
            LOGGER.error(e2);
        }
    }

    private void reUpload() {
        AttachmentPanel attachmentPanel1 = (AttachmentPanel) getView().getControl("fileupload");
        List<Map<String, Object>> attachmentDataList = attachmentPanel1.getAttachmentData();
        if (CollectionUtils.isNotEmpty(attachmentDataList)) {
            // Every attachment is removed here, unlike the single removal done by init.
            for (Map<String, Object> map : attachmentDataList) {
                attachmentPanel1.remove(map);
            }
        }
        IDataModel model = getModel();
        model.setValue("filename", "");
        // The size is reset to the number 0, although upload() stores it as a string.
        model.setValue("filesize", 0);
        model.setValue("filelocalpath", "");
        model.setValue(FILE_SERVER_URL, "");
        model.setValue("fileuploadid", "");
        model.setValue("clientUrl", "");
        // init then clears serverUrl again and puts the form back into the upload stage.
        statusControlDisplay("init");
    }
}
