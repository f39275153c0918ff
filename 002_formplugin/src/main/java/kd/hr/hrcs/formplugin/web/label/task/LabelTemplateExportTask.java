/*
 * Runs as a background task that builds the label-data import template, publishes it for download
 * and records the run in a bos_exportlog record. doExecute creates the log first. It then has
 * downloadTemplate write a workbook with a description sheet and a data sheet, reads that file
 * back from the temp-file cache, uploads it to the attachment file service and stores its full URL
 * on the log. Whatever the outcome, the finally block saves the log and writes the log id and the
 * temp URL into the task's custom data.
 */
package kd.hr.hrcs.formplugin.web.label.task;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.hr.hrcs.bussiness.service.label.excel.LabelTemplateExcelWriter;
import kd.hr.hrcs.common.constants.label.LblStrategyConstants;
import kd.hr.hrcs.formplugin.web.perm.init.task.AbstractPermTask;

import org.apache.commons.lang3.tuple.Triple;

/**
 * 打标数据模板导出任务
 *
 *
 */
public class LabelTemplateExportTask extends AbstractPermTask implements LblStrategyConstants {

    /**
     * On success, complete is set to 1 and the download URL is recorded. On any exception, the
     * message goes into logs, complete is set to 0 and the error is rethrown wrapped in
     * KDBizException, but only after the finally block has saved the log.
     */
    @Override
    protected void doExecute(RequestContext requestContext, Map<String, Object> param, Consumer<Triple<String, Long, Long>> feedbackProgress) throws KDException {

        DynamicObject log = buildExportLogObj(param);
		// Stays null if writing the template fails, so in that case exportUrl in the task data is
		// null.
		String url = null;
		try {
			url = downloadTemplate(feedbackProgress, param);
			//进行模型中下载Excel
			TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
			// The string returned by writeFile is used here as the temp-file cache location, and
			// this stream is what gets uploaded.
			InputStream inputStream = tempFileCache.getInputStream(url);
			//下载文件名
			String fileName = String.format(Locale.ROOT,
					ResManager.loadKDString("打标数据模板%s", "LabelTemplateExportTask_0",
							"hrmp-hrcs-formplugin", new Object[0]),
					".xlsx");
			RequestContext rc = RequestContext.getOrCreate();
			// A random UUID in the name part keeps each export's stored path distinct even though
			// the file name is the same every time.
			String path = FileNameUtils.getExportFileName(rc.getTenantId(), rc.getAccountId(), "hrcs",
					"hrcs_lblstrategy" + UUID.randomUUID().toString(), fileName);
			FileService service = FileServiceFactory.getAttachmentFileService();
			String remoteUrl = service.upload(new FileItem(fileName, path, inputStream));
			log.set("downloadurl", UrlService.getAttachmentFullUrl(remoteUrl));
			log.set("complete",1);
		} catch (Exception e) {
			log.set("logs", e.getMessage());
			log.set("complete",0);
			throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[]{null});
		} finally {
			// total is 1 on both paths because each run produces a single template file.
			log.set("total",1);
			this.saveExportLog(log);
			Map<String, Object> data = Maps.newHashMapWithExpectedSize(1);
			data.put("logid", log.getPkValue());
			data.put("exportUrl",url);
			// Stores the log id and the temp URL on this task's record so they can be read back
			// after the task has finished.
			ExecutorService.getInstance().getObjectFactory().getTaskDao().updateCustomData(taskId, data);
		}
	}

    /**
     * Reports progress first, passing the numbers 100 and 90, and only then builds the workbook
     * from param. The description sheet is added before the data sheet, and the string returned by
     * writeFile becomes the temp URL that doExecute reads from.
     */
    private String downloadTemplate(Consumer<Triple<String, Long, Long>> feedbackProgress, Map<String, Object> param) throws IOException {
        // 进度反馈
        feedbackProgress.accept(
                Triple.of(
                        ResManager.loadKDString("下载中", "PermSheetHelper_63",
                                "hrmp-hrcs-formplugin", new Object[0]),
                        100L, 90L));
        //把Excel写到文件流中 模型中编写模板文件内容的方法
        //实例化模型
		LabelTemplateExcelWriter writer = new LabelTemplateExcelWriter(param);
		//创建导入的数据表，填充模板数据，供下载使用
		writer.addDecSheet(
				ResManager.loadKDString("导入说明","LabelTemplateExportTask_1",
						"hrmp-hrcs-formplugin", new Object[0]));
		writer.addDataSheet(
				ResManager.loadKDString("打标数据","LabelTemplateExportTask_2",
						"hrmp-hrcs-formplugin", new Object[0]));
		return writer.writeFile(ResManager.loadKDString("打标数据模板","LabelTemplateExportTask_3",
								"hrmp-hrcs-formplugin", new Object[0]));
    }

    /**
     * 构造导出日志
     */
	private DynamicObject buildExportLogObj(Map<String, Object> param) {
		// The log starts with exportstatus 0, and saveExportLog later moves it to 1. The bill
		// number comes from the code rule service, which receives the filled-in object, so the
		// fields are set before getNumber is called.
		DynamicObjectType objType = EntityMetadataCache.getDataEntityType("bos_exportlog");
		DynamicObject obj = objType.createInstance();
		obj.set("bizobject", param.get("entityname"));
		obj.set("billstatus", "C");
		obj.set("exportstatus", "0");
		obj.set("createtime", TimeServiceHelper.now());
		obj.set("creator", RequestContext.get().getCurrUserId());
		ICodeRuleService coderule = ServiceFactory.getService(ICodeRuleService.class);
		String billno = coderule.getNumber("bos_exportlog", obj, null);
		obj.set("billno", billno);
		// The id is assigned here so log.getPkValue() already has a value when doExecute puts it
		// into the task data.
		obj.set("id", DBServiceHelper.genGlobalLongId());
		return obj;
	}

    /**
     * 保存导出日志
     */
	private void saveExportLog(DynamicObject log) {
		// Marks the export as finished and stamps the finish time whether or not the template was
		// produced; the complete field is what tells success from failure.
		log.set("exportstatus", "1");
		log.set("finishtime", TimeServiceHelper.now());
		// 保存
		SaveServiceHelper.save(log.getDataEntityType(), new DynamicObject[]{log});
	}
}
