/*
 * Computes label results for one batch of objects under a single labeling policy, choosing one of
 * two paths by the policy's configtype. With "1" it hands matching to a LabelTaskProcessService
 * and may then fill each result's business value through per-value plugin services. With "2" it
 * calls the rule service registered for each label value to learn which primary keys match, and
 * for type "20" labels also asks a service or runs a rule function for the business values. The
 * constructor loads the policy, label, label object, the service and function maps and the
 * app-to-cloud routing that all later calls read. getRuleResultList turns each batch into results
 * and carries create and update times over from the previous task's stored results, and finish
 * records this task as the policy's latest so the next run compares against it.
 */
package kd.hr.hrcs.bussiness.service.label;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.label.LabelResultEntry;
import kd.hr.hbp.common.model.label.LabelResultInfo;
import kd.hr.hbp.common.model.ruleengine.PolicyResult;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.label.LabelPolicyServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.label.LabelServiceHelper;

/**
 * 复杂标签批量处理服务类
 */
public class ComplexLabelTaskProcessService implements ILabelTaskProcessService {
	
	private static final Log logger = LogFactory.getLog(ComplexLabelTaskProcessService.class);

	/**
	 * Id of the policy whose settings drive every step; it is also stamped on each result this
	 * class creates.
	 */
	protected final Long policyId;

	/**
	 * Number of the running task; finish writes it to the policy as its last task number.
	 */
	protected final String taskNumber;
	
	/**
	 * Entity number of the label object's main entry, passed as the first argument to every
	 * findMatchPks and getLabelValues service call.
	 */
	private String mainEntityNumber;
	
	/**
	 * Policy row loaded once in init; its configtype selects the processing branch in init and in
	 * getRuleResultList.
	 */
	protected DynamicObject labelPolicy;
	
	/**
	 * First label object whose id equals the policy's labelobject.id, or null if the lookup finds
	 * none.
	 */
	protected DynamicObject labelObject;
	
	/**
	 * Label referenced by the policy; its type and configtype decide whether business values are
	 * fetched and whether a service or a function supplies them.
	 */
	protected DynamicObject label;
	
	/**
	 * Delegate used only when the policy configtype is "1"; init leaves it null otherwise.
	 */
	private ILabelTaskProcessService labelTaskProcessService;
	
	/**
	 * Source of display field data; created only for policy configtype "2", the only branch that
	 * calls setDisplayFields.
	 */
	private LabelDataService labelDataService;
	
	/**
	 * 规则定义标签的service
	 * key：标签值id
	 * value：service
	 */
	private final Map<Long, String> rulePlugins = new HashMap<>(16);
	
	/**
	 * 表单输入定义标签值的service
	 * key：标签值id
	 * value：service
	 */
	private final Map<Long, String> labelValuePlugins = new HashMap<>(16);
	
	/**
	 * 表单输入定义标签值的执行规则的function
	 * key：标签值id
	 * value：function
	 */
	private final Map<Long, String> labelValueFunctions = new HashMap<>(16);
	
	/**
	 * 标签值DynamicObject
	 * key：标签值id
	 * value：标签值DynamicObject
	 */
	private final Map<Long, DynamicObject> labelValueDynamicObject = new HashMap<>(16);
	
	/**
	 * 应用服务云信息
	 * key:appid
	 * value：cloud number
	 */
	private final Map<String, String> appCloudMap = new HashMap<>(16);
	
	/**
	 * 应用类型：云内（金蝶Isv）和云外（其它）
	 * key:appid
	 * value:isv info
	 */
	private final Map<String, String> appIsvMap = new HashMap<>(16);
	
	/**
	 * 标签Function和标签关联字段映射关系
	 */
	private final Map<Long, String> lableInputNumberMapping = new LinkedHashMap<>(16);
	
	/**
	 * 标签Function输入参数映射表
	 */
	private final Map<String, DynamicObject> paramsMap = new LinkedHashMap<>(16);
	
	/**
	 * Combo items per field alias, filled lazily by getComboName so each combo property is
	 * resolved once per instance.
	 */
	private final Map<String, List<ValueMapItem>> comboMap = new LinkedHashMap<>(16);
	
	
	/**
	 * Reads app metadata to learn each plugin app's cloud number and isv value.
	 */
	private static final HRBaseServiceHelper BIZAPP_SERVICE_HELPER = new HRBaseServiceHelper("bos_devportal_bizapp");
	
	/**
	 * Columns read back from the previous task's stored results; the labels.* columns come back as
	 * a list under "labels", which updateLabelResultInfo walks.
	 */
	private static final String[] selects = {"labelObjectId","createTime","lastUpdateTime","isDeleted","id",
              "labels.labelValueId","labels.labelValueName","labels.labelBizValue","labels.from","labels.creatorId","labels.createTime"};
	
	/**
	 * Set in init whenever plugin services are registered; checkService probes only while this is
	 * true.
	 */
	private boolean needCheckService = false;
	
	/**
	 * checkService probes only while this is false.
	 */
	private boolean checkServiceFlag = false;
	
	/**
	 * Number of the policy's last finished task, read in init; when empty there is no earlier
	 * result to copy times from.
	 */
	private String preTaskNumber;
	
	/**
	 * Reader for that earlier task's stored results; stays null when preTaskNumber is empty, and
	 * refreshTimes then leaves the times unchanged.
	 */
	private LabelTaskStorageService labelTaskStorageService = null;
	
	public ComplexLabelTaskProcessService(Long policyId, String taskNumber) {
		logger.info("ComplexLabelTaskProcessService init. policyId:{},taskNumber:{}", policyId, taskNumber);
		this.policyId = policyId;
		this.taskNumber = taskNumber;
		
		// init must run before initAppCloud, because initAppCloud reads the service names that
		// init puts into rulePlugins and labelValuePlugins.
		init();
		initAppCloud();
	}
	
	/**
	 * Loads the policy and its related rows, then fills the lookup maps for the branch chosen by
	 * the policy's configtype.
	 */
	private void init() {
		labelPolicy = LabelPolicyServiceHelper.getPolicyDy(policyId);
		if (labelPolicy != null) {
			preTaskNumber = labelPolicy.getString("lasttasknumber");
			if (HRStringUtils.isNotEmpty(preTaskNumber)) {
				// Only a non-empty last task number yields a storage reader, so times can only be
				// carried over from a run that finish has recorded.
				labelTaskStorageService = new LabelTaskStorageService(policyId, preTaskNumber);
			}
			label = labelPolicy.getDynamicObject("label");
			
			// Only the first returned label object is kept; if none is found, labelObject stays
			// null.
			DynamicObject[] labelObjects = LabelObjectServiceHelper
					.getLabelObjectsByFilter(new QFilter("id", "=", labelPolicy.getLong("labelobject.id")));
			if (labelObjects != null && labelObjects.length > 0) {
				labelObject = labelObjects[0];
			}
			// Configtype "1" delegates matching; "2" loads the rule services and rule functions
			// and turns on the service probe.
			if ("1".equals(labelPolicy.getString("configtype"))) {
				labelTaskProcessService = new LabelTaskProcessService(policyId, taskNumber);
			} else if ("2".equals(labelPolicy.getString("configtype"))) {
				initRulePlugin();
				initLabelValueFunc();
				
				// Created here because setDisplayFields, used only on the configtype "2" path,
				// reads from it.
				labelDataService = new LabelDataService(labelObject.getLong("id"), true);
				needCheckService = true;
			}
			// Runs for both configtypes, because the type "20" enrichment on the "1" path also
			// needs labelValuePlugins and labelValueDynamicObject.
			initLabelPlugin();
			
		}
		
		// Uses labelObject directly, so a label object must have been found above for construction
		// to finish.
		DynamicObject mainEntity = LabelPolicyServiceHelper.getEntryByObjectId(labelObject.getLong("id"));
		this.mainEntityNumber = mainEntity.getString("entitynumber");
	}
	
	/**
	 * Fills labelValueDynamicObject and, for service-driven labels, labelValuePlugins, from the
	 * label's value rules or its value list.
	 */
	private void initLabelPlugin() {
		LabelServiceHelper labelServiceHelper = new LabelServiceHelper();
		// Type "20" labels take their values from per-label-object rule rows; other labels fall
		// through to the plain value list, but only for policy configtype "2".
		if ("20".equals(label.getString("type"))){
			DynamicObject[] labelValueDyns =
					labelServiceHelper.getRulesByLabelAndLabelObject(label.getLong("id"), labelObject.getLong("id"));
			if (labelValueDyns != null) {
				for (DynamicObject labelValueDynRow : labelValueDyns) {
					if (labelValueDynRow.getDynamicObject("labelvalue") != null) {
						// A service name is recorded only when the label's own configtype is "2";
						// the value row itself is cached either way.
						if ("2".equals(label.getString("configtype"))) {
							needCheckService = true;
							labelValuePlugins.put(labelValueDynRow.getDynamicObject("labelvalue").getLong("id"),
									labelValueDynRow.getString("service"));
						}

						// Rows without a labelvalue are skipped, so every key here has a non-null
						// value object.
						labelValueDynamicObject.put(labelValueDynRow.getDynamicObject("labelvalue").getLong("id"),
								labelValueDynRow.getDynamicObject("labelvalue"));
					}
				}
			}
		} else if ("2".equals(labelPolicy.getString("configtype"))) {
			// Loads every value of the label, so getNames and setLabelResult can resolve any value
			// id used by a rule.
			DynamicObject[] labelValueDyns = labelServiceHelper.getLabelValueCollection(label.getLong("id"));
			for (DynamicObject labelValueDyn : labelValueDyns) {
				labelValueDynamicObject.put(labelValueDyn.getLong("id"), labelValueDyn);
			}
			// Set even though this branch registers no value services, so the rule services in
			// rulePlugins are still probed.
			needCheckService = true;
		}
	}
	
	/**
	 * Maps each rule row's label value id to its rule service name; rows without a labelvalue are
	 * skipped, and a later row with the same value id replaces an earlier one.
	 */
	private void initRulePlugin() {
		DynamicObjectCollection ruleEntry = labelPolicy.getDynamicObjectCollection("entryentity");
		if (ruleEntry != null && ruleEntry.size() > 0) {
			for (DynamicObject ruleDynRow : ruleEntry) {
				if (ruleDynRow.getDynamicObject("labelvalue") != null) {
					rulePlugins.put(ruleDynRow.getDynamicObject("labelvalue").getLong("id"),
							ruleDynRow.getString("service"));
				}
			}
		}
	}
	
	/**
	 * Prepares function-driven business values: the rule condition for each label value, and the
	 * label-object fields that feed the rule's inputs.
	 */
	private void initLabelValueFunc() {
		if ("20".equals(label.getString("type")) && "1".equals(label.getString("configtype"))){
			LabelServiceHelper labelServiceHelper = new LabelServiceHelper();
			DynamicObject[] labelValueDyns =
					labelServiceHelper.getRulesByLabelAndLabelObject(label.getLong("id"), labelObject.getLong("id"));
			for (DynamicObject labelValueDynRow : labelValueDyns) {
				if (labelValueDynRow.getDynamicObject("labelvalue") != null
						&& labelValueDynRow.getDynamicObject("brmtarget") != null) {
					labelValueFunctions.put(labelValueDynRow.getDynamicObject("labelvalue").getLong("id"),
							labelValueDynRow.getDynamicObject("brmtarget").getString("conditions"));
				}
			}
			
			// The rule scene lists the input parameters the condition expects; only those named
			// with the "pl" prefix are mapped to fields.
			DynamicObject brmRuleScene = LblStrategyServiceHelper.getRuleScene(labelPolicy.getLong("label.id"),
					labelPolicy.getLong("labelobject.id"));
			if (brmRuleScene != null) {
				DynamicObjectCollection paramDynCol = brmRuleScene.getDynamicObjectCollection("brmscene.sceneinputparams");
				if (paramDynCol != null && paramDynCol.size() > 0) {
					for (DynamicObject dynamicObject : paramDynCol) {
						if (dynamicObject.getString("inputnumber").startsWith("pl")) {
							// Stripping the prefix gives the field id, for example "pl1001"
							// becomes 1001, mapped back to "pl1001".
							Long tempInputNumber = Long.parseLong(dynamicObject.getString("inputnumber").replace("pl", ""));
							lableInputNumberMapping.put(tempInputNumber, dynamicObject.getString("inputnumber"));
						}
					}

					// Loads those fields, and paramsMap then links each "pl" input number to its
					// field row; ids with no field row get no entry.
					DynamicObject[] dynFields = getFields(lableInputNumberMapping.keySet());
					for (DynamicObject field : dynFields) {
						if (lableInputNumberMapping.containsKey(field.getLong("id"))) {
							paramsMap.put(lableInputNumberMapping.get(field.getLong("id")), field);
						}
					}
				}
			}
			
		}
	}
	
	/**
	 * Reads label-object field rows by id, with the columns getLabelFuncParams needs to turn a
	 * data row into function inputs.
	 */
	private DynamicObject[] getFields(Set<Long> ids){
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_lblobjectfield");
		return serviceHelper.query(
				"id,fieldname,entitynumber,valuetype,labelobjectid,fieldalias,fieldpath,complextype,controltype",
				new QFilter[] {new QFilter("id", "in", ids)});
	}
	
	/**
	 * Collects the app part of every registered service name and records, per app, its cloud
	 * number and isv value for routing the calls.
	 */
	private void initAppCloud() {
		List<String> appList = new ArrayList<>(16);
		rulePlugins.values().forEach(serviceName -> {
			if (serviceName != null && !"".equals(serviceName)) {
				// A name must split into exactly two dot-separated parts, app then service, for
				// example "abc.XyzService" gives app "abc"; any other shape is skipped here and in
				// the callers.
				String[] servicePath = serviceName.split("\\.");
				if (servicePath.length == 2) {
					appList.add(servicePath[0]);
				}
			}
		});
		
		labelValuePlugins.values().forEach(serviceName -> {
			if (serviceName != null && !"".equals(serviceName)) {
				String[] servicePath = serviceName.split("\\.");
				if (servicePath.length == 2) {
					appList.add(servicePath[0]);
				}
			}
		});
		
		// No query when no service names qualify, leaving both maps empty.
		if (appList.size() > 0) {
			DynamicObject[] appDyns = BIZAPP_SERVICE_HELPER.query("number,isv,bizcloud.id,bizcloud.number", 
					new QFilter[] {new QFilter("number", "in", appList)});
			for (DynamicObject dyn : appDyns) {
				// The cloud number is lowercased with Locale.ROOT so the result does not depend on
				// the server's default locale.
				appCloudMap.put(dyn.getString("number"), dyn.getDynamicObject("bizcloud").getString("number").toLowerCase(Locale.ROOT));
				appIsvMap.put(dyn.getString("number"), dyn.getString("isv"));
			}
		}
	}

	@Override
	public LabelResultInfo getRuleResult(List<Map<String, Object>> paramsList, Map<String, Object> lruCacheMap) {
		return null;
	}
	
	/**
	 * Probes each rule service once, with only the first primary key of the batch, and gathers
	 * every failure so a single exception can name all failing label values.
	 */
	private void checkService(Map<Long, List<Map<String, Object>>> paramMap) {
		if (needCheckService && !checkServiceFlag && paramMap != null && paramMap.size() > 0) {
			List<Long> pkList = new ArrayList<>(10);
			// One key keeps the probe small; the probe's return value is not used, only whether
			// the call throws.
			pkList.add(paramMap.keySet().iterator().next());
			List<Long> rulesErrorLabelValues = new ArrayList<>(10);
			List<Long> rulesNotFoundLabelValues = new ArrayList<>(10);
			
			for (Map.Entry<Long, String> rules : rulePlugins.entrySet()) {
				String serviceName = rules.getValue();
				if (serviceName != null && !"".equals(serviceName)) {
					String[] servicePath = serviceName.split("\\.");
					if (servicePath.length == 2) {
						try {
							List list;
							// Apps whose isv equals the checked literal go through
							// invokeBizService, all others through invokeService, with the same
							// four arguments.
							if (isKingdee(servicePath[0])) {
								list = (List<Object>) HRMServiceHelper.invokeBizService(
										appCloudMap.get(servicePath[0]),
										servicePath[0],
										servicePath[1],
										"findMatchPks",
										new Object[] {
												mainEntityNumber,
												labelObject,
												labelValueDynamicObject.get(rules.getKey()),
												pkList});
							} else {
								list = (List<Object>) HRMServiceHelper
										.invokeService(appCloudMap.get(servicePath[0]),
												servicePath[0], servicePath[1], "findMatchPks", new Object[] {
														mainEntityNumber, labelObject,
														labelValueDynamicObject.get(rules.getKey()), pkList});
							}
						} catch (Exception exp) {
							logger.error(exp.getMessage());
							logger.error(exp);
							String errorMsg = exp.getMessage() == null ? "" : exp.getMessage();
							// The order of tests matters: a message naming findMatchPks counts as
							// a run failure even if it also names the service class; a message
							// naming the class or a missing factory counts as not found.
							if (errorMsg.indexOf("findMatchPks") > -1) {
								rulesErrorLabelValues.add(rules.getKey());
							} else if (errorMsg.indexOf("ServiceFactory not find") > -1
									|| errorMsg.indexOf(servicePath[1]) > -1) {
								rulesNotFoundLabelValues.add(rules.getKey());
							} else {
								rulesErrorLabelValues.add(rules.getKey());
							}
						}
					}
				}
			}

			// Both lists are reported together, so getErrorMsg is never reached with both empty.
			if (rulesNotFoundLabelValues.size() > 0 || rulesErrorLabelValues.size() > 0) {
				throw new KDBizException(getErrorMsg(rulesErrorLabelValues, rulesNotFoundLabelValues));
			}
		}
	}
	
	/**
	 * Chooses among three localized messages by which lists are non-empty; the combined one lists
	 * not-found values first, then failed ones.
	 */
	private String getErrorMsg(List<Long> rulesErrorLabelValues, List<Long> rulesNotFoundLabelValues) {
		if (rulesNotFoundLabelValues.size() > 0 && rulesErrorLabelValues.size() > 0) {
     	   return String.format(ResManager.loadKDString("%1s打标规则服务类不存在；运行%2s打标规则服务类失败", "ComplexLabelTaskProcessService_6", "hrmp-hrcs-business",
     			   new Object[0]), getNames(rulesNotFoundLabelValues), getNames(rulesErrorLabelValues));
		} else if (rulesNotFoundLabelValues.size() > 0) {
			return String.format(ResManager.loadKDString("%s打标规则服务类不存在", "ComplexLabelTaskProcessService_4", "hrmp-hrcs-business",
					new Object[0]), getNames(rulesNotFoundLabelValues));
		} else if (rulesErrorLabelValues.size() > 0) {
			return String.format(ResManager.loadKDString("运行%s打标规则服务类失败", "ComplexLabelTaskProcessService_5", "hrmp-hrcs-business",
					new Object[0]), getNames(rulesErrorLabelValues));
		}
		// Reached only when both lists are empty.
		return null;
	}
	
	/**
	 * Joins the display values of the given label value ids, each quoted, with the localized
	 * separator, for example values A and B give “A”、“B”.
	 */
	private String getNames(List<Long> labelValues) {
		StringBuilder result = new StringBuilder();
		for (Long ruleValueId : labelValues) {
			if (result.length() > 0) {
				result.append(ResManager.loadKDString("、", "ComplexLabelTaskProcessService_8", "hrmp-hrcs-business",
						new Object[0]));
			}

			// Each id must be present in labelValueDynamicObject, which holds the values loaded in
			// initLabelPlugin.
			result.append(String.format(ResManager.loadKDString("“%s”", "ComplexLabelTaskProcessService_7", "hrmp-hrcs-business",
					new Object[0]), this.labelValueDynamicObject.get(ruleValueId).getString("value")));
		}
		return result.toString();
	}

	/**
	 * Turns one batch, keyed by primary key with that key's data rows, into label results, after
	 * probing the services and before carrying times over from the previous task.
	 */
	@Override
	public List<LabelResultInfo> getRuleResultList(Map<Long, List<Map<String, Object>>> paramMap,
			Map<String, List<PolicyResult>> lruCacheMap) {
		checkService(paramMap);
		
		List<LabelResultInfo> resultInfoList = new ArrayList<>(10);
		
		// The delegate's matches are kept, and for type "20" labels whose configtype is "2" each
		// matched value's business value is then filled from its plugin service.
		if ("1".equals(labelPolicy.getString("configtype"))) {
			resultInfoList = labelTaskProcessService.getRuleResultList(paramMap, lruCacheMap);
			if ("20".equals(label.getString("type")) && "2".equals(label.getString("configtype"))) {
				Map<Long, LabelResultInfo> labelResultMap = new HashMap<>(16);
				Map<Long, List<Long>> labelValueMatchMap = new HashMap<>(16);
				// One empty key list per value that has a plugin service; only those values are
				// enriched.
				for (Map.Entry<Long, String> labelValuePluginEntry : labelValuePlugins.entrySet()) {
					if (!labelValueMatchMap.containsKey(labelValuePluginEntry.getKey())) {
						List<Long> matchList = new ArrayList<>(10);
						labelValueMatchMap.put(labelValuePluginEntry.getKey(), matchList);
					}
				}

				for (LabelResultInfo labelResultInfo : resultInfoList) {
					// Results are re-keyed by id; if the delegate returned two results with the
					// same id, only the last is kept.
					labelResultMap.put(Long.parseLong(String.valueOf(labelResultInfo.getId())), labelResultInfo);
					for (LabelResultEntry labelResultEntry : labelResultInfo.getLabelResult()) {
						if (labelValueMatchMap.containsKey(labelResultEntry.getLabelValueId())) {
							labelValueMatchMap.get(labelResultEntry.getLabelValueId())
									.add(Long.parseLong(String.valueOf(labelResultInfo.getId())));
						}
					}
				}
				//统一获取业务标签值
				for (Map.Entry<Long, List<Long>> labelValueMatchEntry : labelValueMatchMap.entrySet()) {
					// One service call per label value covers all keys matched to it; a value with
					// no matches returns an empty map without a call.
					Map<Long, List<String>> labelValues = getLabelValues(labelValueMatchEntry.getValue(), paramMap,
							labelValueDynamicObject.get(labelValueMatchEntry.getKey()));
					for (Map.Entry<Long, List<String>> valuesEntry : labelValues.entrySet()) {
						//放入到labelResultMap中
						if (labelResultMap.containsKey(valuesEntry.getKey())) {
							for (LabelResultEntry labelResultEntry : labelResultMap.get(valuesEntry.getKey())
									.getLabelResult()) {
								// Only entries of the value being processed are changed, so
								// entries of other values keep what the delegate set.
								if (labelResultEntry.getLabelValueId().longValue() == labelValueMatchEntry.getKey().longValue()) {
									if (valuesEntry.getValue() != null && valuesEntry.getValue().size() > 0) {
										// Only the first returned value is used, and an empty or
										// null list sets an empty string rather than leaving the
										// delegate's value.
										labelResultEntry.setLabelBizValue(valuesEntry.getValue().get(0));
									} else {
										labelResultEntry.setLabelBizValue("");
									}
								}
							}
						}
					}
				}

				// The list is rebuilt from the map, so its order follows HashMap iteration, not
				// the delegate's order.
				resultInfoList = labelResultMap.values().stream().collect(Collectors.toList());
			}
		} else if ("2".equals(labelPolicy.getString("configtype")) && labelObject != null) {
			Map<Long, LabelResultInfo> labelResultMap = new HashMap<>(16);
			// All keys of the batch are offered to every rule service, which returns the subset
			// that matches its label value.
			List<Long> pkList = paramMap.keySet().stream().collect(Collectors.toList());
			if (rulePlugins != null) {
				for (Map.Entry<Long, String> rules : rulePlugins.entrySet()) {
					// Any service failure here throws, stopping the whole batch.
					List<Long> matchList = findMatchPksByService(pkList, rules.getValue(), labelValueDynamicObject.get(rules.getKey()));
					Map<Long, List<String>> labelValues = null;
					// Business values are fetched only for type "20" labels; for others
					// labelValues stays null and setLabelResult must not read it.
					if ("20".equals(label.getString("type"))) {
						labelValues = getLabelValues(matchList, paramMap, labelValueDynamicObject.get(rules.getKey()));
					}
					// Results accumulate across rules, so a key matched by two values ends with
					// entries for both.
					setLabelResult(labelResultMap, matchList, labelValues, labelValueDynamicObject.get(rules.getKey()));
				}
				resultInfoList = labelResultMap.values().stream().collect(Collectors.toList());
			}
			
			// Display fields are attached only on this path, where labelDataService exists.
			setDisplayFields(resultInfoList);
		}
		// Runs for both paths, after all entries are final, because it compares them with the
		// previous task's entries.
		refreshTimes(resultInfoList);
		
		return resultInfoList;
	}
	
	/**
	 * Copies create and update times from the previous task's stored results, so labels that have
	 * not changed keep their original times.
	 */
	private void refreshTimes(List<LabelResultInfo> resultInfoList) {
		if (resultInfoList == null || resultInfoList.size() == 0) {
			return;
		}
		
		//获取此前的处理结果
		if (HRStringUtils.isEmpty(preTaskNumber) || labelTaskStorageService == null) {
			return;
		}
		// Ids are compared as strings, both in the query and in the lookup below.
		List<String> pkIds = resultInfoList.stream().map(resultInfo->String.valueOf(resultInfo.getId())).collect(Collectors.toList());

		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(new QFilter("id", "in", pkIds));

		// The page size equals the id count, so one call can return every earlier row for this
		// batch.
		List<Map<String, Object>> preResultInfoList =
				labelTaskStorageService.getResultList(selects, qFilters, 0, pkIds.size());
		
		Map<Object, Map<String, Object>> resultMap = new HashMap<>(16);
		for (Map<String, Object> row : preResultInfoList) {
			// A later row with the same id replaces an earlier one.
			resultMap.put(row.get("id"), row);
		}
		//(2)循环遍历结果的LabelResultEntry，与上次处理结果上的labels上的一致就，沿用原来的label_startTime
		for (LabelResultInfo labelResultInfo : resultInfoList) {
			// Results with no earlier row keep the times set when they were built.
			if (resultMap.containsKey(String.valueOf(labelResultInfo.getId()))) {
				updateLabelResultInfo(labelResultInfo, resultMap.get(String.valueOf(labelResultInfo.getId())));
			}
		}
	}
	
	/**
	 * Merges one earlier stored row into a new result: result and per-entry create times carry
	 * over, and the update time carries over only if the set of values is unchanged.
	 */
	private void updateLabelResultInfo(LabelResultInfo labelResultInfo, Map<String, Object> row) {
		if (row == null) {
			return;
		}
		//（1）上次处理结果有创建时间时沿用该时间
		if (row.containsKey("createTime") && HRStringUtils.isNotEmpty(String.valueOf(row.get("createTime")))) {
			// A value that cannot be parsed is logged, and the result keeps its new create time.
			try {
				labelResultInfo.setCreateTime(HRDateTimeUtils.parseDate(String.valueOf(row.get("createTime"))));
			} catch (ParseException e) {
				logger.error("createTime parse error. " + row.get("createTime"));
			}
		}
		
		Map<String, Map<String, Object>> oldValueMap = new HashMap<>(16);
		// The labels column is expected as a list of maps; a missing labels list fails here.
		List<Map<String, Object>> labelMapList = (ArrayList<Map<String, Object>>)row.get("labels");
		for (Map<String, Object> labelValueMap : labelMapList) {
			// Entries are keyed by value id, name and business value joined as text, for example
			// 101, "A" and null give "101Anull"; the new entries use the same form.
			oldValueMap.put(
					String.valueOf(labelValueMap.get("labelValueId")) + labelValueMap.get("labelValueName") + labelValueMap.get("labelBizValue"),
					labelValueMap);
		}
		// A different entry count counts as a change; for example two earlier entries against one
		// new entry forces a new update time.
		boolean valueChangeFlag = oldValueMap.size() != labelResultInfo.getLabelResult().size();// 标签值集合是否有变化
		for (LabelResultEntry entry : labelResultInfo.getLabelResult()) {
			String key = entry.getLabelValueId() + entry.getLabelValueName() + entry.getLabelBizValue();
			if (oldValueMap.containsKey(key)) {
				Map<String, Object> preValueMap = oldValueMap.get(key);
				if (preValueMap.containsKey("createTime")) {
					try {
						entry.setCreateTime(HRDateTimeUtils.parseDate(String.valueOf(preValueMap.get("createTime"))));
					} catch (ParseException e) {
						logger.error("createTime parse error. " + row.get("createTime"));
					}
				}
			} else {
				// A new entry with no earlier match also counts as a change, and keeps its own
				// create time.
				valueChangeFlag = true;
			}
		}
		
		//（3）如果结果的LabelResultInfo的label_startTime和下次处理结果的labels上的标签都一致且未变化时，时间沿用原来的最新更新时间
		if (!valueChangeFlag && row.containsKey("lastUpdateTime")
				&& HRStringUtils.isNotEmpty(String.valueOf(row.get("lastUpdateTime")))) {
			try {
				// Earlier update times are stored as UTC ISO-8601 text with milliseconds, so they
				// are parsed at offset zero; a parse failure is logged and the new time is left
				// unset.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				df.setTimeZone(TimeZone.getTimeZone(ZoneId.ofOffset("GMT", ZoneOffset.ofHours(0))));
				labelResultInfo.setLastUpdateTime(df.parse(String.valueOf(row.get("lastUpdateTime"))));
			} catch (Exception e) {
				logger.error("lastUpdateTime parse error. " + row.get("lastUpdateTime"));
			}
		} else {
			//（2）如果结果的LabelResultInfo的label_startTime不为空,且下次处理结果与labels上的标签有一个不一致，则将本次任务处理时间更新到label_startTime
			labelResultInfo.setLastUpdateTime(new Date());
		}
	}
	
	/**
	 * Copies each matching data row's fields onto the result as display fields, keyed by result id
	 * in string form.
	 */
	private void setDisplayFields(List<LabelResultInfo> resultList) {
		if (resultList == null || resultList.size() == 0) {
			return;
		}
		
		List<Object> idList = resultList.stream().map(labelResultInfo -> labelResultInfo.getId()).collect(Collectors.toList());
		QFilter qFilter = new QFilter("id", "in", idList);
		List<Map<String, Object>> entryDataList = this.labelDataService.getEntryDataList(qFilter);
		// With no data rows, results get no display fields and no error is raised.
		if (entryDataList == null || entryDataList.size() == 0) {
			return;
		}
		// Collectors.toMap throws if two data rows share an id.
		Map<String, Map<String, Object>> entryDataGroup = entryDataList.stream()
                .collect(Collectors.toMap(ed -> String.valueOf(ed.get("id")), ed -> ed));
		
		for (LabelResultInfo labelResultInfo : resultList) {
			if (entryDataGroup.containsKey(String.valueOf(labelResultInfo.getId()))) {
				Map<String, Object> item = entryDataGroup.get(String.valueOf(labelResultInfo.getId()));
				// Each column name has the token "_dm6h7z_" replaced with "@" before it is stored
				// as a display field key.
				item.entrySet().forEach(entry -> labelResultInfo.putDisplayField(entry.getKey().replaceAll("_dm6h7z_", "@"),
						entry.getValue()));
			}
		}

	}
	
	/**
	 * Adds to each matched key's result one entry per business value of the given label value,
	 * creating the result on first match.
	 */
	private void setLabelResult(Map<Long, LabelResultInfo> labelResultMap, List<Long> matchList,
			Map<Long, List<String>> labelValues, DynamicObject labelValueDyn) {
		for (Long pk : matchList) {
			// A key seen under an earlier rule reuses its result, so entries from several values
			// stack up.
			if (!labelResultMap.containsKey(pk)) {
				LabelResultInfo resultInfo = createLabelResultInfo(pk);

				labelResultMap.put(pk, resultInfo);
			}

			// The type test must come first: for labels other than type "20", labelValues is null.
			if ("20".equals(label.getString("type")) && labelValues.containsKey(pk) && labelValues.get(pk).size() > 0) {
				for (String bizLabelValue : labelValues.get(pk)) {
					LabelResultEntry labelResultEntry = new LabelResultEntry(
							label.getLong("id"),
							labelValueDyn.getLong("id"),
							labelValueDyn.getString("value"),
							bizLabelValue);
					labelResultEntry.setCreateTime(new Date());
					labelResultEntry.setCreatorId(1L);
					labelResultMap.get(pk).getLabelResult().add(labelResultEntry);
				}
			} else {
				// With no business values, or a non-"20" label, a single entry with a null
				// business value records the match.
				LabelResultEntry labelResultEntry = new LabelResultEntry(
						label.getLong("id"),
						labelValueDyn.getLong("id"),
						labelValueDyn.getString("value"),
						null);
				labelResultEntry.setCreateTime(new Date());
				labelResultEntry.setCreatorId(1L);
				labelResultMap.get(pk).getLabelResult().add(labelResultEntry);
			}
		}
	}
	
	/**
	 * Builds an empty result for one key, stamped with the current time, the label object id and
	 * the policy id.
	 */
	private LabelResultInfo createLabelResultInfo(Long id) {
		LabelResultInfo resultInfo = new LabelResultInfo();
		resultInfo.setId(id);

		resultInfo.setCreateTime(new Date());
		resultInfo.setLabelObjectId(labelObject.getLong("id"));
		resultInfo.setPolicyId(policyId);

		return resultInfo;
	}
	
	/**
	 * Compares the app's isv value recorded by initAppCloud; an app missing from the map counts as
	 * not matching.
	 */
	private boolean isKingdee(String appId) {
		return "kingdee".equals(appIsvMap.get(appId));
	}
	
	/**
	 * Calls the rule service's findMatchPks for one label value and returns the matched keys; an
	 * empty or malformed service name yields an empty list.
	 */
	private List<Long> findMatchPksByService(List<Long> pkList, String serviceName, DynamicObject labelValueDyn) {
		List<Long> result = new ArrayList<>(10);
		if (serviceName != null && !"".equals(serviceName)) {
			String[] servicePath = serviceName.split("\\.");
			if (servicePath.length == 2) {
				try {
					List<Object> rpcResult;
					if (isKingdee(servicePath[0])) {
						rpcResult = (List<Object>) HRMServiceHelper.invokeBizService(appCloudMap.get(servicePath[0]),
								servicePath[0], servicePath[1], "findMatchPks", new Object[] {mainEntityNumber,
								labelObject, labelValueDyn, pkList});
						// Keys are parsed from their string form, so the service may return any
						// numeric type, and a null list means no matches.
						if (rpcResult != null) {
							rpcResult.forEach(pk -> {
								result.add(Long.parseLong(String.valueOf(pk)));
							});
						}
					} else {
						rpcResult = (List<Object>) HRMServiceHelper.invokeService(appCloudMap.get(servicePath[0]),
								servicePath[0], servicePath[1], "findMatchPks", new Object[] {mainEntityNumber,
										labelObject, labelValueDyn, pkList});
						if (rpcResult != null) {
							rpcResult.forEach(pk -> {
								result.add(Long.parseLong(String.valueOf(pk)));
							});
						}
					}

				} catch (Exception exp) {
					logger.error(exp.getMessage());
					logger.error(exp);
					String errorMsg = exp.getMessage() == null ? "" : exp.getMessage();
					// Same message classification as checkService, but the first failure throws at
					// once, naming only this value.
					if (errorMsg.indexOf("findMatchPks") > -1) {
						throw new KDBizException(String.format(ResManager.loadKDString(
								"运行“%s”打标规则服务类失败", "ComplexLabelTaskProcessService_0", "hrmp-hrcs-business",
								new Object[0]), labelValueDyn.getString("value")));
					} else if (errorMsg.indexOf("ServiceFactory not find") > -1
							|| errorMsg.indexOf(servicePath[1]) > -1) {
						throw new KDBizException((String.format(ResManager.loadKDString(
								"“%s”打标规则服务类不存在", "ComplexLabelTaskProcessService_1", "hrmp-hrcs-business",
								new Object[0]), labelValueDyn.getString("value"))));
					} else {
						throw new KDBizException(String.format(ResManager.loadKDString(
								"运行“%s”打标规则服务类失败", "ComplexLabelTaskProcessService_0", "hrmp-hrcs-business",
								new Object[0]), labelValueDyn.getString("value")));
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Calls the value service's getLabelValues and wraps each returned value in a single-element
	 * list keyed by primary key.
	 */
	private Map<Long, List<String>> getLabelValuesByService(List<Long> pkList, DynamicObject labelValueDyn, String serviceName) {
		Map<Long, List<String>> result = new HashMap<>(16);
		
		if (serviceName != null && !"".equals(serviceName)) {
			String[] servicePath = serviceName.split("\\.");
			if (servicePath.length == 2) {
				try {
					Map<Object, String> rpcResult;
					if (isKingdee(servicePath[0])) {
						rpcResult = (Map<Object, String>) HRMServiceHelper.invokeBizService(appCloudMap.get(servicePath[0]),
								servicePath[0], servicePath[1], "getLabelValues", 
								new Object[] {mainEntityNumber, labelObject, labelValueDyn, pkList});
						if (rpcResult != null) {
							// Keys are parsed from their string form; a null map leaves the result
							// empty.
							rpcResult.forEach((pk, value) -> {
								List<String> values = new ArrayList<>(16);
								values.add(value);
								result.put(Long.parseLong(String.valueOf(pk)), values);
							});
						}
					} else {
						rpcResult = (Map<Object, String>) HRMServiceHelper.invokeService(appCloudMap.get(servicePath[0]),
								servicePath[0], servicePath[1], "getLabelValues", 
								new Object[] {mainEntityNumber, labelObject, labelValueDyn, pkList});
						if (rpcResult != null) {
							rpcResult.forEach((pk, value) -> {
								List<String> values = new ArrayList<>(16);
								values.add(value);
								result.put(Long.parseLong(String.valueOf(pk)), values);
							});
						}
					}
				} catch (Exception exp) {
					logger.error(exp.getMessage());
					logger.error(exp);
					
					String errorMsg = exp.getMessage() == null ? "" : exp.getMessage();
					// Messages name both the label and the value, unlike the match-stage errors,
					// which name only the value.
					if (errorMsg.indexOf("getLabelValues") > -1) {
						errorMsg = String.format(ResManager.loadKDString(
								"运行“%1s”标签中的“%2s”标签值规则服务类失败", "ComplexLabelTaskProcessService_3", "hrmp-hrcs-business",
								new Object[0]), label.getString("name"), labelValueDyn.getString("value"));
						throw new KDBizException(errorMsg);
					} else if (errorMsg.indexOf("ServiceFactory not find") > -1
							|| errorMsg.indexOf(servicePath[1]) > -1) {
						errorMsg = String.format(ResManager.loadKDString(
								"“%1s”标签中的“%2s”标签值规则服务类不存在",
								"ComplexLabelTaskProcessService_2", "hrmp-hrcs-business", new Object[0]),
								label.getString("name"), labelValueDyn.getString("value"));
						throw new KDBizException(errorMsg);
					} else {
						errorMsg = String.format(ResManager.loadKDString(
								"运行“%1s”标签中的“%2s”标签值规则服务类失败", "ComplexLabelTaskProcessService_3", "hrmp-hrcs-business",
								new Object[0]), label.getString("name"), labelValueDyn.getString("value"));
						throw new KDBizException(errorMsg);
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Runs the label value's rule condition on each data row of each key and keeps the distinct
	 * results as text.
	 */
	private Map<Long, List<String>> getLabelValuesByFunc(List<Long> pkList, Map<Long, List<Map<String, Object>>> paramMap, DynamicObject labelValueDyn) {
		Map<Long, List<String>> result = new HashMap<>(16);
		for (Long pkId : pkList) {
			// Keys with no data rows are left out of the result, and setLabelResult then records a
			// single entry with no business value for them.
			if (paramMap.containsKey(pkId)) {
				List<String> labels = new ArrayList<>(16);
				result.put(pkId, labels);

				for (Map<String, Object> row : paramMap.get(pkId)) {
					try {
						Object funcResult = LabelFunctionTargetExecutor.executeFunction(
								labelValueFunctions.get(labelValueDyn.getLong("id")), getLabelFuncParams(row));
						// Duplicates are dropped while first-seen order is kept; a null function
						// result is stored as the text "null".
						if (!result.get(pkId).contains(String.valueOf(funcResult))) {
							result.get(pkId).add(String.valueOf(funcResult));
						}
					} catch (Exception exp) {
						// A failing row is logged and skipped, so a key whose rows all fail ends
						// with an empty list.
						logger.error("execute function error.");
						logger.error(exp);
					}
				}
			}
		}

		return result;
	}
	
	/**
	 * Turns one data row into the function's inputs, keyed by the "pl" input numbers from
	 * paramsMap, converting each value by its field's type.
	 */
	private Map<String, Object> getLabelFuncParams(Map<String, Object> row) {
		Map<String, Object> inputParams = new HashMap<>(paramsMap.size());
		for (Map.Entry<String, DynamicObject> param : paramsMap.entrySet()) {
			DynamicObject dynField = param.getValue();
			// Base data fields aliased to their id, name or number are passed through unchanged.
			if (AnalyseObjectUtil.isBaseDataType(dynField.getString("complextype")) && (
					   dynField.getString("fieldalias").endsWith(".id")
					|| dynField.getString("fieldalias").endsWith(".name")
					|| dynField.getString("fieldalias").endsWith(".number"))) {
				if (param.getKey().startsWith("pl")) {
					inputParams.put(param.getKey(), row.get(dynField.getString("fieldalias")));
				}
			} else if (FieldControlType.COMBO.getValue().equals(dynField.getString("controltype"))) {
				if (param.getKey().startsWith("pl")) {
					inputParams.put(param.getKey(), getComboName(
							dynField.getString("entitynumber"),
							dynField.getString("fieldpath"),
							dynField.getString("fieldalias"),
							row.get(dynField.getString("fieldalias"))));
				}
			} else if (FieldControlType.MUL_COMBO.getValue().equals(dynField.getString("controltype"))) {
				// For non-string fields, an empty string or the text "null" means no value and is
				// passed as null.
				if (!"string".equals(dynField.getString("valuetype")) 
						&& row.get(dynField.getString("fieldalias")) instanceof String
						&& ("".equals(row.get(dynField.getString("fieldalias"))) 
								|| "null".equalsIgnoreCase((String)row.get(dynField.getString("fieldalias"))))) {
					inputParams.put(param.getKey(), null);
				} else {
					String tempValue = String.valueOf(row.get(dynField.getString("fieldalias")));
					// One leading and one trailing comma are removed, for example ",A,B," becomes
					// "A,B".
					if (tempValue.startsWith(",")) {
						tempValue = tempValue.substring(1);
					}
					if (tempValue.endsWith(",")) {
						tempValue = tempValue.substring(0, tempValue.length() - 1);
					}					
					inputParams.put(param.getKey(), tempValue);
				}
			} else {
				// Every other field applies the same null rule as multi-choice combos and
				// otherwise passes the raw value.
				if (!"string".equals(dynField.getString("valuetype"))
						&& row.get(dynField.getString("fieldalias")) instanceof String
						&& ("".equals(row.get(dynField.getString("fieldalias")))
								|| "null".equalsIgnoreCase((String)row.get(dynField.getString("fieldalias"))))) {
					inputParams.put(param.getKey(), null);
				} else {
					inputParams.put(param.getKey(), row.get(dynField.getString("fieldalias")));
				}
			}
		}

		return inputParams;
	}
	
	/**
	 * Returns the localized item name for a combo value, loading the field's items once per alias;
	 * null keys give null.
	 */
	private String getComboName(String entityNumber, String fieldPath, String fieldAlias, Object key){
		if (key == null){
			return null;
		}
		if (!this.comboMap.containsKey(fieldAlias)){
			DynamicProperty dynamicProperty = LabelService.getFieldDynamicProperty(entityNumber, fieldPath);
			// Only a ComboProp is cached; any other property returns the key as text and is looked
			// up again on the next call.
			if (dynamicProperty instanceof ComboProp){
				ComboProp comboProp = (ComboProp)dynamicProperty;
				List<ValueMapItem> itemList = comboProp.getComboItems();
				this.comboMap.put(fieldAlias, itemList);

				return getComboName(key, this.comboMap.get(fieldAlias));
			}
			return String.valueOf(key);
		}else{
			return getComboName(key, this.comboMap.get(fieldAlias));
		}
	}
	
	/**
	 * Matching uses equals, so the key's type must match the item value's type; an unmatched key
	 * falls back to its text form.
	 */
	private String getComboName(Object key, List<ValueMapItem> itemList){
		for (ValueMapItem item : itemList){
			if (key.equals(item.getValue())){
				return item.getName().getLocaleValue();
			}
		}
		return key == null ? null : String.valueOf(key);
	}
	
	/**
	 * Picks how business values are obtained by the label's configtype; an empty key list, or any
	 * other configtype, gives an empty map.
	 */
	private Map<Long, List<String>> getLabelValues(List<Long> pkList, Map<Long, List<Map<String, Object>>> paramMap, DynamicObject labelValueDyn){
		Map<Long, List<String>> resultMap = new HashMap<>(16);
		if (pkList == null || pkList.size() == 0) {
			return resultMap;
		}
        // A value with no registered service gets a null service name, which
        // getLabelValuesByService turns into an empty map.
        if("2".equals(label.getString("configtype"))){ //服务类
        	return getLabelValuesByService(pkList, labelValueDyn, labelValuePlugins.get(labelValueDyn.getLong("id")));
		} else if ("1".equals(label.getString("configtype"))) {
			return getLabelValuesByFunc(pkList, paramMap, labelValueDyn);
		}
		
		return resultMap;
	}

	@Override
	public void finish() {
		Date nowDate = new Date();
		//更新任务状态
		LabelPolicyServiceHelper.updatePolicyTask(policyId, taskNumber, "2", null);
		
		// Reloads the policy rather than using the one read at construction, so only the fields
		// set below are changed from what is stored.
		HRBaseServiceHelper labelPolicyHelper = new HRBaseServiceHelper("hrcs_lblstrategy");
		DynamicObject tempLabelPolicy = LabelPolicyServiceHelper.getPolicyDy(policyId);
		// The next run's init reads this as preTaskNumber and copies times from this task's
		// results.
		tempLabelPolicy.set("lasttasknumber", taskNumber);
		tempLabelPolicy.set("lasttasktime", nowDate);
		tempLabelPolicy.set("modifytime", nowDate);
		labelPolicyHelper.updateOne(tempLabelPolicy);
	}

}
