/*
 * Drives the edit form for an API configuration built on a query list entity. Choosing that entity
 * fills four grids, each merged with previously saved field settings: entryentity lists the main
 * and joined entities, entryfield lists the fields of the entity row clicked, and entryentity1 and
 * entryfield1 list all entities and all fields with prefix-stripped names. Edits to the enable,
 * name, key and parameter columns of entryfield are copied into the matching entryfield1 row, and
 * the parameter flag also goes into the JSON text of param. The inputparam and outputparam fields
 * are rebuilt as JSON from their own grids, and a page-cache snapshot of the last entryfield fill
 * backs the search box. Grid filling on load and on main-entity change runs only when type is "1",
 * and the save and modify operations switch the view between read-only and editable states.
 */
package kd.hr.hrcs.formplugin.web.api;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IPageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.hr.hbp.business.servicehelper.HRAppServiceHelper;
import kd.hr.hbp.common.constants.HRMsgBaseConstants;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRBaseDataCommonEdit;
import kd.hr.hrcs.bussiness.servicehelper.MsgCenterServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 配置接口
 *
 */
public class HRAPIEditPlugin extends HRBaseDataCommonEdit
		implements BeforeF7SelectListener, RowClickEventListener, SearchEnterListener, HRMsgBaseConstants {
	
	private final static String ENABLEFIELD = "enablefield";

	private static final String FIELD_MAINENTITY = "mainentity";
	
	private static final String ENTRY_ENTITY = "entryentity";
	
	private static final String ENTRY_FIELD = "entryfield";
	
	/**
	 * Type name given to a select field that has no type entry of its own but whose alias plus
	 * ".id" is typed, which is how the buildFieldEntryData methods recognise a base data field.
	 */
	private static final String FIELDTYPE_DYNAMICOBJECT = "kd.bos.dataentity.entity.DynamicObject";
	
	private static final String ENTRY_ENTITY1 = "entryentity1";
	
	private static final String ENTRY_FIELD1 = "entryfield1";
	
	/**
	 * Page-cache key of the JSON snapshot of the rows last written to entryfield; search rebuilds
	 * the grid from this snapshot rather than from the grid's cells.
	 */
	private final static String CACHE = "cache";
	
	private final static String ISPARAM_ONE = "isparam1";
	
	private final static String ENABLEFIELD_ONE = "enablefield1";
	
	private final static String APIFIELDNAME_ONE = "apifieldname1";
	
	private final static String APIFIELDKEY_ONE = "apifieldkey1";
	
	private final static String APIFIELDTYPE = "apifieldtype";
	
	private final static String QUERYFIELDENTITY = "queryfieldentity";
	
	/**
	 * Column in entryfield1 that keeps the full, unstripped alias; setFields1 and
	 * queryFiledByEntity both match rows on it.
	 */
	private static final String QUERYFIELD_ONE = "queryfield11";
	
	private static final String QUERYFIELDNAME = "queryfieldname";
	
	private final static String QUERYFIELD = "queryfield";
	
	/**
	 * Parameter flag column of entryfield; the matching entryfield1 column is ISPARAM_ONE.
	 */
	private static final String ISPARAM1 = "isparam";

	private static final String APIFIELDNAME = "apifieldname";
	
	private static final String APIFIELDKEY = "apifieldkey";
	
	private final static String BAR_MODIFY = "bar_modify";
	
	private final static String SPLITCONTAINERAP = "splitcontainerap";
	
	private final static String FLEXPANELAP_ONE = "flexpanelap1";
	
	private static final String BAR_SAVE = "bar_save";
	
	private final static String BIZ_APP = "bizapp";
	
	/**
	 * Toolbar items for adding and removing input and output rows; they are disabled when an
	 * existing record opens and re-enabled after a successful modify.
	 */
	private final static String INPUT_ADD_CUSTOM_API_ENTRY = "newinputentrybar";
	
	private final static String INPUT_REMOVE_CUSTOM_API_ENTRY = "deleteinputentrybar";
	
	private final static String OUTPUT_ADD_CUSTOM_API_ENTRY = "newoutputentrybar";
	
	private final static String OUTPUT_REMOVE_CUSTOM_API_ENTRY = "deleteoutputentrybar";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Both base data edits send their lookups through beforeF7Select, which narrows each one
        // to HR applications.
        BasedataEdit mainEntityEdit = (BasedataEdit) this.getView().getControl(FIELD_MAINENTITY);
	       mainEntityEdit.addBeforeF7SelectListener(this);
	       
	       BasedataEdit bizAppEdit = (BasedataEdit) this.getView().getControl(BIZ_APP);
	       bizAppEdit.addBeforeF7SelectListener(this);
	       
	       // Clicks on an entryentity row go to entryRowClick, which reloads entryfield for the
	       // clicked entity.
	       CardEntry entry = (CardEntry) this.getControl(ENTRY_ENTITY);
	       entry.addRowClickListener(this);
	       Search search = (Search) this.getView().getControl("searchap");
	       // The search control may be absent from the form; in that case no search listener is
	       // added.
	       if (null != search) {
	    	   search.addEnterListener(this);
	       }
    }
    
    @Override
    protected List<String> getUnCheckField() {
    	// Appends the entryfield grid to the unchecked-field list returned by the base class.
    	List<String> uncheckFieldList = super.getUnCheckField();
    	uncheckFieldList.add(ENTRY_FIELD);
        return uncheckFieldList;
    }
    
	@Override
	public void beforeBindData(EventObject eventObject) {
		super.beforeBindData(eventObject);
		  BaseShowParameter baseShowParameter = (BaseShowParameter)this.getView().getFormShowParameter();
	       // A non-null pkId means an existing record is being opened; a new form takes the else
	       // branch and only shows the save button.
	       if (baseShowParameter.getPkId() != null) {
	    	   DynamicObject mainEntityDy = (DynamicObject)this.getModel().getValue(FIELD_MAINENTITY);
	    	   // Grids are rebuilt only for type "1" with a main entity set; other types open with
	    	   // whatever the model already holds.
	    	   if (null != mainEntityDy && isCommonApi()) {
	    		   String mainEntity = mainEntityDy.getString("number");
	    		   QueryEntityType queryEntityTpe = (QueryEntityType) EntityMetadataCache.getDataEntityType(mainEntity);
	    	    	EntryGrid grid = (EntryGrid)this.getView().getControl(ENTRY_ENTITY);
	    	  		// Highlights the first entryentity row, where setEntityEntry places the main
	    	  		// entity; the entryfield fill below uses the main entity's fields.
	    	  		grid.selectRows(0);
	    		   	String mainEntityName = queryEntityTpe.getMainEntityType().getName();
	    		   	//查询api 配置表参数的数据
	    		   	DynamicObjectCollection fieldCols = MsgCenterServiceHelper.getAPIFieldsByEntityName(Long.valueOf(baseShowParameter.getPkId().toString()),mainEntityName,mainEntity);
	    		   	
	    		   	//设置API参数
	    		   	setFieldEntry(queryEntityTpe,fieldCols);
	    		   	
	    		   	//设置API扩展参数列表
	    		   	setEntityEntry1(queryEntityTpe);
		    		
	    		    //设置API扩展参数
		    		setFieldEntry1(queryEntityTpe,mainEntity);
	    	   }
	    	   // Existing records open read-only, with save hidden and the row add and remove
	    	   // items disabled, until a successful modify in afterDoOperation reverses this.
	    	   this.getView().setStatus(OperationStatus.VIEW);
	    	   this.getView().setVisible(false, BAR_SAVE);
	    	   this.getView().setEnable(Boolean.FALSE, INPUT_ADD_CUSTOM_API_ENTRY,
	    			   INPUT_REMOVE_CUSTOM_API_ENTRY,OUTPUT_ADD_CUSTOM_API_ENTRY,
	    			   OUTPUT_REMOVE_CUSTOM_API_ENTRY);
	       }else {
	    	   this.getView().setVisible(true, BAR_SAVE);
	       }
	}
	
	@Override
	public void afterBindData(EventObject eventObject) {
		super.afterBindData(eventObject);
		//值更改状态-false
		this.getModel().setDataChanged(false);
		DynamicObject dynamicObject = this.getModel().getDataEntity();
		boolean issyspreset = dynamicObject.getBoolean("issyspreset");
		// System-preset records never show the modify button, so they cannot be switched to edit
		// status through it.
		if(issyspreset) {
			this.getView().setVisible(false, BAR_MODIFY);
		}
	}
    
	@Override
	public void afterCreateNewData(EventObject event) {
		//清空分录
		int fieldRowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
		if (fieldRowCount > 0) {
			this.getModel().deleteEntryRows(ENTRY_ENTITY, getIntArray(fieldRowCount));
		}
		
		// The current user is recorded in puber, and the field panels stay hidden until
		// handleMainEntity shows them once a main entity is chosen.
		this.getModel().setValue("puber", RequestContext.get().getUserId());
		this.getView().setVisible(false, FLEXPANELAP_ONE);
		this.getView().setVisible(false, SPLITCONTAINERAP);
		this.getView().setVisible(false, BAR_MODIFY);
	}
    /**
     * F7选择前触发事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        List<QFilter> listFilters = Lists.newArrayList();
        List<QFilter> treeFilters = Lists.newArrayList();
        String fieldKey = evt.getProperty().getName();
        // For mainentity the lookup lists only query-list models that belong to HR apps, and its
        // app tree is narrowed to the same app ids.
        if (HRStringUtils.equals(fieldKey, FIELD_MAINENTITY)) {
            listFilters.add(new QFilter("modeltype", "=", "QueryListModel"));
            //获取HR应用ID
            Set<String> allHRCommonAppIds = HRAppServiceHelper.getAllHRAppIds();
            listFilters.add(new QFilter("bizappid", "in", allHRCommonAppIds));
            treeFilters.add(new QFilter("id", "in", allHRCommonAppIds));
        } else if (HRStringUtils.equals(fieldKey, BIZ_APP)) {
        	//获取HR应用ID
            Set<String> appIdSet = HRAppServiceHelper.getAllHRAppIds();
            // An empty app-id set adds no filter here, so the bizapp lookup keeps its own
            // unfiltered list.
            if (!appIdSet.isEmpty()) {
            	listFilters.add(new QFilter("id", "in", appIdSet));
            }
        }
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        // Filters are only applied when some were built, so an empty list never replaces the
        // lookup's existing list or tree filters.
        if (!listFilters.isEmpty()) {
            showParameter.getListFilterParameter().setQFilters(listFilters);
        }
        if (!treeFilters.isEmpty()) {
            showParameter.getTreeFilterParameter().setQFilters(treeFilters);
        }
        showParameter.getCustomParams().put("isShowExtapp", "true");
    }

	@SuppressWarnings("deprecation")
	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		String fieldKey = args.getProperty().getName();
		// Dispatches on the changed field's key; the cases that handle API fields work on the row
		// carried in the first change entry.
		switch (fieldKey) {
		case "mainentity": // API主数据实体
			// A main-entity change rebuilds the grids only when type is "1".
			if(isCommonApi()) {
				handleMainEntity(args);
			}
			break;
		case "bizapp": {
			// 切换业务应用时同步业务云
			DynamicObject appDynamicObject = (DynamicObject)this.getModel().getValue("bizapp");
			if(appDynamicObject!=null) {
				// bizcloud follows the chosen app's cloud; clearing the app clears bizcloud and
				// resets isnonoriginal to "0".
				DynamicObject cloudDynamicObject = BizCloudServiceHelp.getBizCloudByAppID(String.valueOf(appDynamicObject.get("id")));
				this.getModel().setValue("bizcloud", cloudDynamicObject.get("id"));
				//isv是否以kingdee结尾
				if(!HRStringUtils.endsWithIgnoreCase("kingdee",appDynamicObject.getString("isv"))) {
					this.getModel().setValue("isnonoriginal", "1");
				}else {
					this.getModel().setValue("isnonoriginal", "0");
				}
			}else {
				this.getModel().setValue("bizcloud", null);
				this.getModel().setValue("isnonoriginal", "0");
			}
			break;
		}
		// Enable, name and key edits in entryfield are mirrored into the entryfield1 row for the
		// same field.
		case ENABLEFIELD:/*提供给接口*/
		case APIFIELDNAME: /*展示名称*/
		case APIFIELDKEY:{ /*接口名*/
			if(isCommonApi()) {
				setFields1(args,fieldKey);
			}
			break;
		}
		// The parameter flag is mirrored like the other columns and is also added to or removed
		// from the param JSON.
		case ISPARAM1:{ /*是否参数*/
			if(isCommonApi()) {
				setFields1(args,fieldKey);
				setParamValue(args);
			}
			break;
		}
		case "inputfieldkey": // 字段标识
		case "inputfieldname": // 字段名称
		case "inputfieldtype": // 字段类型
		case "inputfielddesc": // 字段描述
		case "inputfielddefault": // 字段默认值
			// Any cell change in the input grid re-serializes the whole grid into inputparam.
			setInputParam();
			break;
		case "outputfieldkey": // 字段标识
		case "outputfieldname": // 字段名称
		case "outputfieldtype": // 字段类型
		case "outputfielddesc": // 字段描述
			// Any cell change in the output grid re-serializes the whole grid, together with
			// outputtype, into outputparam.
			setOutputParam();
			break;
		case "type": // 接口类型
			// Only the first change entry is read, and its new value is taken as the type code
			// string.
			typeChanged((String)args.getChangeSet()[0].getNewValue());
			break;
		default:
			break;
		}
	}
	
	/**
	 * Switching to type "2" moves a non-empty param into the page cache under paramStr and blanks
	 * the field; switching to any other type writes a cached value back and drops the entry.
	 * Example: param holds some JSON and type goes from 1 to 2, so param becomes "" and the cache
	 * holds the JSON; going back to 1 restores it. If param was empty when switching to 2, nothing
	 * is cached, and a value left from an earlier switch stays for the next restore.
	 */
	private void typeChanged(String newType) {
		if ("2".equals(newType)) {
			// 暂存并清空参数
			String param = (String)this.getModel().getValue("param");
			if (HRStringUtils.isNotEmpty(param)) {
				this.getPageCache().put("paramStr", param);
				this.getModel().setValue("param", "");
			}
		} else {
			// 恢复值
			String param = this.getPageCache().get("paramStr");
			if (HRStringUtils.isNotEmpty(param)) {
				this.getModel().setValue("param", param);
				this.getPageCache().remove("paramStr");
			}
		}
	}
	
	/**
	 * 是否通用接口
	 * */
	private boolean isCommonApi() {
		// True only for type "1", compared ignoring case; a null type gives false, so the
		// API-field handlers then do nothing.
		return "1".equalsIgnoreCase((String)getModel().getValue("type"));
	}
	
	/**
	 * 设置输入参数
	 * */
	private void setInputParam() {
		// Rows whose key and type are both empty are dropped; each remaining row becomes a map
		// with key, type and, only when non-empty, default. Example: rows (id, Long, "") and ("",
		// "", "") serialize to [{"key":"id","type":"Long"}].
		List<Map<String, String>> collect = getModel().getEntryEntity("inputentryentity").stream()
				.filter(it -> HRStringUtils.isNotEmpty(it.getString("inputfieldkey"))
					|| HRStringUtils.isNotEmpty(it.getString("inputfieldtype")))
				.map(it -> {
					Map<String, String> map = Maps.newHashMapWithExpectedSize(16);
					map.put("key", it.getString("inputfieldkey"));
					map.put("type", it.getString("inputfieldtype"));
					if (StringUtils.isNotEmpty(it.getString("inputfielddefault"))) {
						map.put("default", it.getString("inputfielddefault"));
					}
					return map;
				}).collect(Collectors.toList());
		// With no qualifying rows inputparam is set to null, not to an empty JSON list.
		String newParam = collect.size() > 0 ? SerializationUtils.toJsonString(collect) : null;
		getModel().setValue("inputparam", newParam);
	}
	
	/**
	 * 设置输出参数
	 * */
	private void setOutputParam() {
		// Builds a key-to-type map from the rows where key or type is non-empty; when two rows
		// share a key, the first row's type is kept and the later one is ignored.
		Map<String, String> map = getModel().getEntryEntity("outputentryentity").stream()
				.filter(it -> HRStringUtils.isNotEmpty(it.getString("outputfieldkey"))
					|| HRStringUtils.isNotEmpty(it.getString("outputfieldtype")))
				.collect(Collectors.toMap(it -> it.getString("outputfieldkey"), it -> it.getString("outputfieldtype"), (oldValue, newValue) -> oldValue));
		// The JSON object pairs the current outputtype value under resultType with that map under
		// data.
		Map<String, Object> result = Maps.newHashMapWithExpectedSize(2);
		result.put("resultType", getModel().getValue("outputtype"));
		result.put("data", map);
		// If no row qualifies, outputparam becomes null even when outputtype has a value.
		String newParam = map.size() > 0 ? SerializationUtils.toJsonString(result) : null;
		getModel().setValue("outputparam", newParam);
	}
	
	/**
	 * 设置api参数列表数据
	 * */
	@SuppressWarnings("deprecation")
	private void handleMainEntity(PropertyChangedArgs args) {
		//清空实体分录
		int entityRowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
		if (entityRowCount > 0) {
			this.getModel().deleteEntryRows(ENTRY_ENTITY, getIntArray(entityRowCount));
		}
		//清空 APIParams 分录
		int fieldRowCount = this.getModel().getEntryRowCount(ENTRY_FIELD);
		if (fieldRowCount > 0) {
			this.getModel().deleteEntryRows(ENTRY_FIELD, getIntArray(fieldRowCount));
		}
		ChangeData[] changeDataArr = args.getChangeSet();
		DynamicObject newMainEntityDy = (DynamicObject)changeDataArr[0].getNewValue();
		// A new entity shows the field panels and rebuilds all four grids; a cleared one only
		// hides the panels, leaving entryentity1 and entryfield1 as they were.
		if(newMainEntityDy != null) {
	    	  this.getView().setVisible(true, FLEXPANELAP_ONE);
	    	  this.getView().setVisible(true, SPLITCONTAINERAP);
			   //设置实体中的实体列表
		       String mainEntity = newMainEntityDy.getString("number");
			   QueryEntityType queryEntityTpe = (QueryEntityType) EntityMetadataCache.getDataEntityType(mainEntity);
		       // setEntityEntry returns true on every path, so the setFieldEntry call below always
		       // runs.
		       boolean isNull = setEntityEntry(queryEntityTpe);
		       EntryGrid grid = (EntryGrid)this.getView().getControl(ENTRY_ENTITY);
		       grid.selectRows(0);
		       // The record's own primary key, the main entity's name and the query entity number
		       // together select the saved field settings to merge.
		       Long id = Long.valueOf(this.getModel().getDataEntity().getPkValue().toString());
		       String mainEntityName = queryEntityTpe.getMainEntityType().getName();
		       //查询api 配置表参数的数据
		       DynamicObjectCollection fieldCols = MsgCenterServiceHelper.getAPIFieldsByEntityName(id,mainEntityName,mainEntity);
		       
		       if (isNull) {
		    	   // 设置API参数
		    	   setFieldEntry(queryEntityTpe,fieldCols);
		       }
		       
		       //设置API扩展参数列表
		       setEntityEntry1(queryEntityTpe);
		       
		       //设置API扩展参数
		       setFieldEntry1(queryEntityTpe,mainEntity);
		}else {
			this.getView().setVisible(false, FLEXPANELAP_ONE);
			this.getView().setVisible(false, SPLITCONTAINERAP);
		}
		// param is cleared whether the entity was set or removed, because its keys are aliases
		// from the previous entity's fields as written by setParamValue.
		getModel().setValue("param", "");
	}
	
	/**
	 * 设置 param 值
	 * */
	private void setParamValue(PropertyChangedArgs args) {
		// param is a JSON object that maps the row's queryfield alias to its queryfieldname; the
		// new Boolean flag decides whether that key is put or removed.
		ChangeData[] changeDataArr = args.getChangeSet();//获取更改的集合
		Boolean isParam = (Boolean)changeDataArr[0].getNewValue();//获取修改后的是否参数的值
		DynamicObject newFieldDy = changeDataArr[0].getDataEntity();//获取更改后的单据行
		String apifiedkey = newFieldDy.getString(QUERYFIELD);
		String queryfieldname = newFieldDy.getString(QUERYFIELDNAME);
		String param = (String) getModel().getValue("param");
		// 原本没有的话，新建
		if (StringUtils.isBlank(param)) {
			if(isParam) {
				HashMap<String, Object> map = Maps.newHashMapWithExpectedSize(5);
				map.put(apifiedkey, queryfieldname);
				String newParam = SerializationUtils.toJsonString(map);// 将新的参数转json
				getModel().setValue("param", newParam);
			}
		} else {
			// Example: with param {"name":"Name"}, ticking a row with alias number and name Number
			// gives {"name":"Name","number":"Number"}; unticking name then leaves
			// {"number":"Number"}, and removing the last key writes "" rather than "{}".
			HashMap<String, Object> map = (HashMap<String, Object>) SerializationUtils.fromJsonString(param, HashMap.class);// 将参数转成map
			if(isParam) {
				map.put(apifiedkey, queryfieldname);
			}else {
				map.remove(apifiedkey);
			}
			if(map.size() == 0) {
				getModel().setValue("param", "");
			}else {
				String newParam = SerializationUtils.toJsonString(map);// 将新的参数转json
				getModel().setValue("param", newParam);
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	private void setFields1(PropertyChangedArgs args,String fieldKey) {
		ChangeData[] changeDataArr = args.getChangeSet();//获取更改的集合
		// Copies the changed entryfield value into each entryfield1 row whose queryfield11 and
		// queryfieldentity1 equal the edited row's queryfield and queryfieldentity.
		DynamicObject newFieldDy = changeDataArr[0].getDataEntity();//获取更改后的单据行
		DynamicObjectCollection listDys = getModel().getEntryEntity(ENTRY_FIELD1);
		// Nothing is mirrored while entryfield1 has no rows, for example before setFieldEntry1 has
		// filled it.
		if(listDys==null||listDys.size()==0)return;
		//给APIParams里面的数据赋值
		for(DynamicObject dyObject:listDys) {
			boolean queryfield = StringUtils.equals(dyObject.getString(QUERYFIELD_ONE), newFieldDy.getString(QUERYFIELD));
			boolean queryfieldentity = StringUtils.equals(dyObject.getString("queryfieldentity1"), newFieldDy.getString(QUERYFIELDENTITY));
			if(queryfield && queryfieldentity) {
				// The target column is the source key plus "1", so apifieldkey goes to
				// apifieldkey1 and the two grids' column names must stay paired this way. The row
				// objects are written directly, so the grid only shows the new values after the
				// updateView call below.
				dyObject.set(fieldKey+"1", newFieldDy.getString(fieldKey));
			}
		}
		
		// 刷新分录数据
		this.getView().updateView(ENTRY_FIELD1);
		
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// The operation key drives the view state: a successful save gives view status with modify
		// shown, and a successful modify gives edit status with save and the row items available.
		// A null or failed result changes nothing.
		OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
		if (StringUtils.equals("save", afterDoOperationEventArgs.getOperateKey())) {
			//保存
			if (opResult != null && opResult.isSuccess()) {
				//保存成功后显示“修改”按钮
				this.getView().setVisible(true, BAR_MODIFY);
				this.getView().setStatus(OperationStatus.VIEW);
			}
		}else if(StringUtils.equals("modify", afterDoOperationEventArgs.getOperateKey())) {
			//修改
			if (opResult != null && opResult.isSuccess()) {
				 this.getView().setVisible(true, BAR_SAVE);
				 this.getView().setVisible(false, "bar_saveandnew");
				 this.getView().setVisible(false, BAR_MODIFY);
				 this.getView().setEnable(Boolean.TRUE, INPUT_ADD_CUSTOM_API_ENTRY, INPUT_REMOVE_CUSTOM_API_ENTRY,
						 OUTPUT_ADD_CUSTOM_API_ENTRY, OUTPUT_REMOVE_CUSTOM_API_ENTRY);
				 this.getView().setStatus(OperationStatus.EDIT);
			}
		}else if(StringUtils.equals("close", afterDoOperationEventArgs.getOperateKey())) {
			//关闭时重置分录删除状态
			this.getModel().getDataEntity().getDataEntityState().setRemovedItems(false);
		}else if (StringUtils.equals("newinputentry", afterDoOperationEventArgs.getOperateKey())
				|| StringUtils.equals("deleteinputentry", afterDoOperationEventArgs.getOperateKey())) {
			// Adding or removing a row changes which rows are serialized, so inputparam is rebuilt
			// here as well as on cell edits.
			setInputParam();
		}else if (StringUtils.equals("newoutputentry", afterDoOperationEventArgs.getOperateKey())
				|| StringUtils.equals("deleteoutputentry", afterDoOperationEventArgs.getOperateKey())) {
			// outputparam is rebuilt after output rows are added or removed, for the same reason
			// as the input grid.
			setOutputParam();
		}
	}
	/**
	 * 获取实体中基础资料字段与基础资料实体的对应关系；key=字段名称 value=实体名称
	 * */
	private Map<String,String> getAllFieldEntity(QueryEntityType queryEntityTpe){
		// Maps each base data field key, and each nested base data key reached through it in
		// dotted form, to its base entity id; other fields add nothing. Example: a base data field
		// dept whose type has a base data child org gives dept mapped to dept's entity id and
		// dept.org mapped to org's entity id.
		Map<String, IDataEntityProperty> allFields = queryEntityTpe.getAllFields();
		Map<String,String> map = new HashMap<>(allFields.size());
		allFields.forEach((fieldKey, dataEntityProperty) -> {
			setAllFieldEntity(map,fieldKey,dataEntityProperty);
		});
		return map;
	}
	
	private void setAllFieldEntity(Map<String,String> map,String fieldKey,IDataEntityProperty dataEntityProperty) {
		// Recursion descends only through base data properties; for each one, every property of
		// its complex type is visited with the key extended by a dot and the property name.
		if (dataEntityProperty instanceof BasedataProp) {
			String baseEntityName = ((BasedataProp) dataEntityProperty).getBaseEntityId();
			map.put(fieldKey, baseEntityName);
			//获取基础资料属性下面的dataEntityType
			IDataEntityType dataEntityType = ((BasedataProp) dataEntityProperty).getComplexType();
			//获取基础资料属性下面的dataEntityType详细属性列表
			DataEntityPropertyCollection propertyColl = dataEntityType.getProperties();
			Iterator<IDataEntityProperty> iterator = propertyColl.iterator();
			while (iterator.hasNext()) {
				IDataEntityProperty property = iterator.next();
				//进行递归
				String propertyName = property.getName();
				setAllFieldEntity(map,fieldKey+"."+propertyName,property);
			}
		}
	}
	/**
	 * 获取实体中的所有字段；key=字段名称 value=字段类型
	 * */
	private Map<String,String> getAllFieldType(QueryEntityType queryEntityTpe) {
		// Maps every field to the name of its property type, except that base data fields are
		// replaced by their children under dotted keys.
		Map<String, IDataEntityProperty> allFields = queryEntityTpe.getAllFields();
		Map<String,String> map = new HashMap<>(allFields.size());
		allFields.forEach((fieldKey, dataEntityProperty) -> {
			setAllFieldType(map,fieldKey,dataEntityProperty);
		});
		return map;
	}
	private void setAllFieldType(Map<String,String> map,String fieldKey,IDataEntityProperty dataEntityProperty) {
		// A base data field gets no entry of its own: non-entry children are stored as
		// "field.child" with their type name, base data children recurse further, and entry
		// properties and multilanguagetext are skipped. Example: base data dept with children id
		// and name yields dept.id and dept.name but no dept key, which is why callers test alias
		// plus ".id" to spot base data.
		if(dataEntityProperty instanceof BasedataProp) {
			//获取基础资料属性下面的dataEntityType
			IDataEntityType dataEntityType = ((BasedataProp) dataEntityProperty).getComplexType();
			//获取基础资料属性下面的dataEntityType详细属性列表
			DataEntityPropertyCollection propertyColl = dataEntityType.getProperties();
			Iterator<IDataEntityProperty> iterator = propertyColl.iterator();
			while (iterator.hasNext()) {
				IDataEntityProperty property = iterator.next();
				//获取详细属性的类型
				if(property instanceof EntryProp ||property.getName().equals("multilanguagetext")) {//进行过滤
					continue;
				}
				if(property instanceof BasedataProp) {
					//进行递归
					String propertyName = property.getName();
					setAllFieldType(map,fieldKey+"."+propertyName,property);
				}else {
					String fieldType = property.getPropertyType().getName();
					String propertyName = property.getName();
					map.put(fieldKey+"."+propertyName, fieldType);
				}
			}
		}else {
			// A plain field maps straight to the name of its property type.
			String fieldType = dataEntityProperty.getPropertyType().getName();
			map.put(fieldKey, fieldType);
		}
	}
	/**
	 * 设置实体中的实体列表
	 * */
	private boolean setEntityEntry(QueryEntityType queryEntityTpe){
		//查询实体分录增加数据
		List<MainEntityType> joinEntityList = new ArrayList<>();
		//获取主实体
		MainEntityType mainEntityType = queryEntityTpe.getMainEntityType();
		// The main entity always takes row 0, followed by the joined entity types in the order the
		// query entity returns them.
		joinEntityList.add(mainEntityType);
		//获取关联实体
		joinEntityList.addAll(queryEntityTpe.getAllJoinEntityType());
        IDataModel model = this.getModel();
 		int rowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
	    if(rowCount>0) {
	    	this.getModel().deleteEntryRows(ENTRY_ENTITY,this.getIntArray(rowCount));
	    }
		// Rows are created in one batch and filled by index inside the model's beginInit/endInit
		// bracket, and the grid is redrawn with updateView afterwards.
		model.beginInit();
		model.batchCreateNewEntryRow(ENTRY_ENTITY,joinEntityList.size());
		//分录添加新数据
		for(int i=0;i<joinEntityList.size();i++) {
			// An instance is created only to read its type's name and display name for the
			// entitykey and entity columns.
			DynamicObject dy = joinEntityList.get(i).createInstance();
			String entityKey = dy.getDataEntityType().getName();
			model.setValue("entitykey", entityKey, i);
			LocaleString entity = dy.getDataEntityType().getDisplayName();
			model.setValue("entity", entity, i);
		}
		model.endInit();
		this.getView().updateView(ENTRY_ENTITY);
		return true;
	}
	/**
	 * 设置api参数列表数据
	 * */
	private void setFieldEntry(QueryEntityType queryEntityTpe,DynamicObjectCollection fieldCols){
		// Fills entryfield with the main entity's select fields, merged with saved settings, and
		// stores the same rows in the page cache for search.
		List<QuerySelectField> queryFieldList = queryEntityTpe.getSelectFields();
		AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
		//清空 APIParams 分录
		int rowCount = this.getModel().getEntryRowCount(ENTRY_FIELD);
		if(rowCount>0) {
			this.getModel().deleteEntryRows(ENTRY_FIELD,this.getIntArray(rowCount));
		}
		model.beginInit();
		// The column order added here must match the Object[] order built in buildFieldEntryData.
		TableValueSetter vs = new TableValueSetter();
		vs.addField(QUERYFIELD);
		vs.addField(QUERYFIELDNAME);
		vs.addField(QUERYFIELDENTITY);
		vs.addField(APIFIELDKEY);
		vs.addField(APIFIELDNAME);
		vs.addField(APIFIELDTYPE);
		vs.addField(ENABLEFIELD);
		vs.addField(ISPARAM1);	
		List<Map<String,String>> list = new ArrayList<>(queryFieldList.size());
		//分录添加新数据
		//设置select分录设置
		buildFieldEntryData(queryFieldList,queryEntityTpe,fieldCols,vs,list);
		IPageCache pageCache = this.getView().getService(IPageCache.class);
        // The snapshot is replaced on every fill, so search always filters the rows of the most
        // recent fill.
        pageCache.put(CACHE, SerializationUtils.toJsonString(list));
		//设置分录参数
		model.batchCreateNewEntryRow(ENTRY_FIELD, vs);
		model.endInit();
		this.getView().updateView(ENTRY_FIELD);
	}

	private void buildFieldEntryData(List<QuerySelectField> queryFieldList, QueryEntityType queryEntityTpe, DynamicObjectCollection fieldCols, TableValueSetter vs, List<Map<String, String>> list) {
		// Each select field starts with its own alias and display name as API key and name, with
		// enable "1" and parameter "0"; a saved setting with the same alias overrides those four
		// values. Only fields attributed to the main entity become rows, and each is added both to
		// vs and, as a map with the same keys, to list.
		Map<String,String> allFieldType = getAllFieldType(queryEntityTpe);
		List<String> joinEntityList = getJoinEntityList(queryEntityTpe);
		String mainEntity = queryEntityTpe.getMainEntityType().getName();
		for(QuerySelectField queryField:queryFieldList){
			String alias = queryField.getAlias();
			String secondAlias = alias;
			String displayName = queryField.getDisplayName();
			String secondDisplayName = queryField.getDisplayName();
			String fieldType = allFieldType.get(alias);
			String enablefield = "1";
			String isparam = "0";
			//如果是基础资料在通过.id的方式进行区分
			if(HRStringUtils.isEmpty(fieldType) && allFieldType.get(alias+".id") != null) {
				fieldType = FIELDTYPE_DYNAMICOBJECT;
			}
			// Fields without a join-entity prefix, such as number rather than dept.name, fall back
			// to the main entity.
			String queryFieldEntity = getFieldEntity(alias,joinEntityList);
			// 不属于关联实体的字段，归为主实体字段
			if(HRStringUtils.isEmpty(queryFieldEntity)) {
				queryFieldEntity = mainEntity;
			}

			if(StringUtils.equalsIgnoreCase(mainEntity, queryFieldEntity)) {
				DynamicObject dy = queryFiledByEntity(fieldCols,alias);
				if(dy!=null){
					secondAlias = dy.getString(APIFIELDKEY_ONE);
					secondDisplayName = dy.getString(APIFIELDNAME_ONE);
					enablefield = dy.getString(ENABLEFIELD_ONE);
					isparam = dy.getString(ISPARAM_ONE);
				}
				vs.addRow(new Object[]{alias,displayName,queryFieldEntity,secondAlias,secondDisplayName,fieldType,enablefield,isparam});
				Map<String,String> map = new HashMap<>(vs.getFields().size());
				map.put(QUERYFIELD, alias);
				map.put(QUERYFIELDNAME, displayName);
				map.put(QUERYFIELDENTITY, queryFieldEntity);
				map.put(APIFIELDKEY, secondAlias);
				map.put(APIFIELDNAME, secondDisplayName);
				map.put(APIFIELDTYPE, fieldType);
				map.put(ENABLEFIELD, enablefield);
				map.put(ISPARAM1, isparam);
				list.add(map);
			}
		}
	}
	
	private DynamicObject queryFiledByEntity(DynamicObjectCollection fieldCols,String alias) {
		// Scans the saved rows in order and returns the first whose queryfield11 equals the alias;
		// a null collection or no match gives null, so the caller keeps its defaults.
		DynamicObject dy = null;
		if(fieldCols!=null) {
			Iterator iterator = fieldCols.iterator();
			while(iterator.hasNext()) {
				DynamicObject fieldDy = (DynamicObject)iterator.next(); 
				boolean queryfield = StringUtils.equals(alias, fieldDy.getString(QUERYFIELD_ONE));
				if(queryfield) {
					dy = fieldDy; 
					break;
				}
			}
		}
		return dy;
	}
	
	/**
	 * 获取实体关联的所有实体
	 * */
	private List<String> getJoinEntityList(QueryEntityType queryEntityTpe){
		// Collects the join entities' names, which getFieldEntity compares against alias prefixes.
		List<JoinEntity> joinEntityList = queryEntityTpe.getJoinEntitys();
		List<String> entityList = new ArrayList<>(joinEntityList.size());
		for(JoinEntity joinEntity:joinEntityList) {
			entityList.add(joinEntity.getEntityName());
		}
		return entityList;
	}
	
	/**
	 * 获取查询字段属于实体名称
	 * */
	private String getFieldEntity(String queryField,List<String> joinEntityList) {
		// Returns "" when no join entity matches, and the first matching name in list order
		// otherwise. Example: dept.name with [dept] gives dept, while number gives "".
		String entity = "";
		for(String joinEntity:joinEntityList) {
			// Matching is by the "entity." prefix, so an entity name that is a prefix of another
			// (for example "org" and "orgx") does not claim the other's fields.
			if(queryField.startsWith(joinEntity + ".")) {
				entity = joinEntity;
				break;
			}
		}
		return entity;
	}
	
	private int[] getIntArray(int rowCount){
		// Returns every index from 0 to rowCount-1, so 3 gives {0,1,2} and deleteEntryRows removes
		// a whole grid; 0 gives an empty array.
		int[] intArray = new int[rowCount];
		for(int index=0;index<intArray.length;index++)
			intArray[index] = index;
		return intArray;
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		// Reads the clicked entity row's entitykey and rebuilds entryfield for that entity, if a
		// main entity is set.
		int rowIndex = evt.getRow();
		DynamicObject entity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, rowIndex);
		//获取entitykey
		String entitykey = entity.getString("entitykey");
		DynamicObject entityDy = (DynamicObject)this.getModel().getValue(FIELD_MAINENTITY);
		if (Objects.nonNull(entityDy)) {
			String queryEntityTpeStr = entityDy.getString("number");
			QueryEntityType queryEntityTpe = (QueryEntityType) EntityMetadataCache.getDataEntityType(queryEntityTpeStr);
			// The current entryfield1 rows, not the stored settings, supply the API key, name,
			// enable and parameter values, so edits mirrored there by setFields1 carry over when
			// switching entity rows.
			DynamicObjectCollection fieldCols = this.getModel().getEntryEntity(ENTRY_FIELD1);
			setFieldEntry(queryEntityTpe, entitykey,fieldCols);
		}
	}
	/**
	 * 设置实体中的所有字段列表
	 * */
	@SuppressWarnings("deprecation")
	private void setFieldEntry(QueryEntityType queryEntityTpe,String entityName,DynamicObjectCollection fieldCols){
		// A null query entity type leaves entryfield unchanged.
		if(queryEntityTpe == null) {
			return;
		}
		Map<String, String> allFieldType = getAllFieldType(queryEntityTpe);
		List<QuerySelectField> queryFieldList = queryEntityTpe.getSelectFields();
		AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
		//清空 APIParams 分录
		int rowCount = this.getModel().getEntryRowCount(ENTRY_FIELD);
		if(rowCount>0) {
			this.getModel().deleteEntryRows(ENTRY_FIELD,this.getIntArray(rowCount));
		}
		TableValueSetter vs = new TableValueSetter();
		vs.addField(QUERYFIELD);
		vs.addField(QUERYFIELDNAME);
		vs.addField(QUERYFIELDENTITY);
		vs.addField(APIFIELDKEY);
		vs.addField(APIFIELDNAME);
		vs.addField(APIFIELDTYPE);
		vs.addField(ENABLEFIELD);
		vs.addField(ISPARAM1);
		List<String> joinEntityList = getJoinEntityList(queryEntityTpe);
		String mainEntity = queryEntityTpe.getMainEntityType().getName();
		List<Map<String,String>> list = new ArrayList<>(queryFieldList.size());
		// Builds the rows the same way as the main-entity fill but keeps only fields of
		// entityName, so the page-cache snapshot then holds only this entity's rows.
		buildFieldEntryData(queryFieldList,allFieldType,joinEntityList,mainEntity,entityName,fieldCols,vs,list);
		IPageCache pageCache = this.getView().getService(IPageCache.class);
        pageCache.put(CACHE, SerializationUtils.toJsonString(list));
		model.beginInit();
		model.batchCreateNewEntryRow(ENTRY_FIELD,vs);
		model.endInit();
		this.getView().updateView(ENTRY_FIELD);
	}

	private void buildFieldEntryData(List<QuerySelectField> queryFieldList, Map<String, String> allFieldType, List<String> joinEntityList, String mainEntity, String entityName, DynamicObjectCollection fieldCols, TableValueSetter vs, List<Map<String, String>> list) {
		// Works like the other buildFieldEntryData, but the type map and join list arrive
		// precomputed and rows are kept when the owning entity equals entityName, ignoring case.
		for(QuerySelectField querySelectField:queryFieldList){
			String alias = querySelectField.getAlias();
			String secondAlias = alias;
			String displayName = querySelectField.getDisplayName();
			String secondDisplayName = querySelectField.getDisplayName();
			String fieldType = allFieldType.get(alias);
			String enablefield = "1";
			String isparam = "0";
			//如果是基础资料在通过.id的方式进行区分
			if(HRStringUtils.isEmpty(fieldType) && allFieldType.get(alias+".id") != null) {
				fieldType = FIELDTYPE_DYNAMICOBJECT;
			}
			String fieldEntity = getFieldEntity(alias,joinEntityList);
			// 不属于关联实体的字段，归为主实体字段
			if(HRStringUtils.isEmpty(fieldEntity)) {
				fieldEntity = mainEntity;
			}
			if(StringUtils.equalsIgnoreCase(entityName, fieldEntity)) {
				DynamicObject dy = queryFiledByEntity(fieldCols,alias);
				if(dy!=null){
					secondAlias = dy.getString(APIFIELDKEY_ONE);
					secondDisplayName = dy.getString(APIFIELDNAME_ONE);
					enablefield = dy.getString(ENABLEFIELD_ONE);
					isparam = dy.getString(ISPARAM_ONE);
				}
				vs.addRow(new Object[]{alias,displayName,fieldEntity,secondAlias,secondDisplayName,fieldType,enablefield,isparam});
				Map<String,String> map = new HashMap<>(vs.getFields().size());
				map.put(QUERYFIELD, alias);
				map.put(QUERYFIELDNAME, displayName);
				map.put(QUERYFIELDENTITY, fieldEntity);
				map.put(APIFIELDKEY, secondAlias);
				map.put(APIFIELDNAME, secondDisplayName);
				map.put(APIFIELDTYPE, fieldType);
				map.put(ENABLEFIELD, enablefield);
				map.put(ISPARAM1, isparam);
				list.add(map);
			}
		}
	}
	
	@Override
	public void search(SearchEnterEvent evt) {
		//获取输入框的字符串
		String searchText = evt.getText();
		IPageCache pageCache = this.getView().getService(IPageCache.class);
        String cacheJson = pageCache.get(CACHE);
        // With no snapshot, because the grid was never filled, the search leaves everything as it
        // is.
        if(!StringUtils.isEmpty(cacheJson)){
        	List<Map<String,String>> cacheList = (List<Map<String, String>>) SerializationUtils.fromJsonString(cacheJson, List.class);
        	AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
			//清空 APIParams 分录
			int rowCount = this.getModel().getEntryRowCount(ENTRY_FIELD);
			if(rowCount>0) {
				this.getModel().deleteEntryRows(ENTRY_FIELD,this.getIntArray(rowCount));
			}
			TableValueSetter vs = new TableValueSetter();
			vs.addField(QUERYFIELD);
			vs.addField(QUERYFIELDNAME);
			vs.addField(QUERYFIELDENTITY);
			vs.addField(APIFIELDKEY);
			vs.addField(APIFIELDNAME);
			vs.addField(APIFIELDTYPE);
			vs.addField(ENABLEFIELD);
			vs.addField(ISPARAM1);
			// Rows are rebuilt from the snapshot of the last fill, not from the grid's current
			// cells, in the same eight-column order.
			for(Map<String,String> map:cacheList) {
				String queryfield = map.get(QUERYFIELD);
				String queryfieldname = map.get(QUERYFIELDNAME);
				String queryfieldentity = map.get(QUERYFIELDENTITY);
				String apifieldkey = map.get(APIFIELDKEY);
				String apifieldname = map.get(APIFIELDNAME);
				String apifieldtype = map.get(APIFIELDTYPE);
				String enablefield = map.get(ENABLEFIELD);
                String isparam = map.get(ISPARAM1);
				if (StringUtils.isEmpty(searchText)) { // 输入框为空 全部都显示
					vs.addRow(new Object[]{queryfield,queryfieldname,queryfieldentity,apifieldkey,apifieldname,apifieldtype,enablefield,isparam});
				} else if (queryfield.contains(searchText) || queryfieldname.contains(searchText) || queryfieldentity.contains(searchText)) {
					vs.addRow(new Object[]{queryfield,queryfieldname,queryfieldentity,apifieldkey,apifieldname,apifieldtype,enablefield,isparam});
				}
			}
            model.beginInit();
			model.batchCreateNewEntryRow(ENTRY_FIELD,vs);
			model.endInit();
            this.getView().updateView(ENTRY_FIELD);
        }	
	}
	
	/**
	 * API配置扩展 设置实体中的实体列表
	 * */
	private void setEntityEntry1(QueryEntityType queryEntityTpe){
		//查询实体分录增加数据
		List<MainEntityType> joinEntityList = new ArrayList<>();
		//获取主实体
		MainEntityType mainEntityType = queryEntityTpe.getMainEntityType();
		// Same entity list as setEntityEntry with the main entity first, but written to
		// entryentity1 through a TableValueSetter instead of per-index setValue.
		joinEntityList.add(mainEntityType);
		//获取关联实体
		joinEntityList.addAll(queryEntityTpe.getAllJoinEntityType());
		AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
		//清空实体分录
		int rowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY1);
		if(rowCount>0) {
	    	this.getModel().deleteEntryRows(ENTRY_ENTITY1,this.getIntArray(rowCount));
	    }
		TableValueSetter vs = new TableValueSetter();
		vs.addField("entitykey1");
		vs.addField("entity1");
		//分录添加新数据
		for(MainEntityType joinEntity:joinEntityList) {
			DynamicObject dy = joinEntity.createInstance();
			String entityKey = dy.getDataEntityType().getName();
			LocaleString entity = dy.getDataEntityType().getDisplayName();
			vs.addRow(new Object[] {entityKey,entity});
		}
		//设置实体分录参数
		model.beginInit();
		model.batchCreateNewEntryRow(ENTRY_ENTITY1, vs);
		model.endInit();
		this.getView().updateView(ENTRY_ENTITY1);
	}
	
	/**
	 * 设置API扩展参数分录数据，包含主实体及关联实体的所有查询字段
	 * */
	private void setFieldEntry1(QueryEntityType queryEntityTpe,String queryEntityTpeStr){
		//实体中的所有字段 key:字段的key  value:字段的类型
		Map<String, String> allFieldType = getAllFieldType(queryEntityTpe);
		//实体中的基础资料字段 key:字段的key  value:字段的实体
		Map<String, String> allEntity = getAllFieldEntity(queryEntityTpe);
		List<QuerySelectField> queryFieldList = queryEntityTpe.getSelectFields();
		AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
		//清空 APIParams 分录
		int rowCount = this.getModel().getEntryRowCount(ENTRY_FIELD1);
		if(rowCount>0) {
			this.getModel().deleteEntryRows(ENTRY_FIELD1,this.getIntArray(rowCount));
		}
		// Eleven columns, in the same order that buildFieldEntry1 fills its Object[].
		TableValueSetter vs = new TableValueSetter();
		vs.addField("queryfield1");
		vs.addField(QUERYFIELD_ONE);
		vs.addField("queryfieldname1");
		vs.addField("queryfieldentity1");
		vs.addField("apifieldkey1");
		vs.addField("apifieldname1");
		vs.addField("apifieldtype1");
		vs.addField("enablefield1");
		vs.addField("baseentityname");
		vs.addField("isparam1");
		vs.addField("fieldmainentity");
		
		List<String> joinEntityList = getJoinEntityList(queryEntityTpe);
		String mainEntity = queryEntityTpe.getMainEntityType().getName();
		// Saved settings here come from getAPIFieldsById with the record's key and the query
		// entity number.
		Long id = Long.valueOf(this.getModel().getDataEntity().getPkValue().toString());
		//查询api 配置表参数的数据
		DynamicObjectCollection fieldCols = MsgCenterServiceHelper.getAPIFieldsById(id,queryEntityTpeStr);
		//设置select分录设置
		buildFieldEntry1(queryFieldList, allFieldType, allEntity, joinEntityList, mainEntity, fieldCols, queryEntityTpeStr, vs);
		//设置分录参数
		model.beginInit();
		model.batchCreateNewEntryRow(ENTRY_FIELD1, vs);
		model.endInit();
		this.getView().updateView(ENTRY_FIELD1);
	}

	private void buildFieldEntry1(List<QuerySelectField> queryFieldList, Map<String, String> allFieldType, Map<String, String> allEntity, List<String> joinEntityList, String mainEntity, DynamicObjectCollection fieldCols, String queryEntityTpeStr, TableValueSetter vs) {
		for(QuerySelectField queryField:queryFieldList){
			String alias = queryField.getAlias();
			String newAlias = alias;
			String secondAlias = alias;
			String displayName = queryField.getDisplayName();
			String secondDisplayName = queryField.getDisplayName();
			String displayNameSub = displayName;
			String fieldType = allFieldType.get(alias);
			String enablefield = "1";
			String baseEntityName = "";
			String isparam = "0";
			//如果是基础资料在通过.id的方式进行区分
			if(HRStringUtils.isEmpty(fieldType) && allFieldType.get(alias+".id") != null) {
				fieldType = FIELDTYPE_DYNAMICOBJECT;
				baseEntityName = allEntity.get(alias);
			}
			String queryFieldEntity = getFieldEntity(alias,joinEntityList);
			// 不属于关联实体的字段，归为主实体字段
			if(HRStringUtils.isEmpty(queryFieldEntity)) {
				queryFieldEntity = mainEntity;
			}else{
				// For a join-entity field, the part before the first dot is dropped from the alias
				// and from both display names. Example: alias dept.org.name gives org.name in
				// queryfield1, while queryfield11 keeps dept.org.name for matching.
				String aliasPrefix = alias.substring(0, alias.indexOf("."));
				//排除字段别名.
				newAlias = alias.substring(aliasPrefix.length()+1, alias.length());
				secondAlias = newAlias;
				//排除字段名称.
				String displayNamePrefix = displayName.substring(0, displayName.indexOf("."));
				displayNameSub = displayName.substring(displayNamePrefix.length()+1, displayName.length());

				//排除字段展示名称.
				String secondDisplayNamePrefix = secondDisplayName.substring(0, secondDisplayName.indexOf("."));
				secondDisplayName = secondDisplayName.substring(secondDisplayNamePrefix.length()+1, secondDisplayName.length());
			}
			// Saved settings are matched on the full alias and override the stripped key and name
			// as well as the enable and parameter flags.
			DynamicObject dy = queryFiledByEntity(fieldCols,alias);
			if(dy!=null){
				secondAlias = dy.getString("apifieldkey1");
				secondDisplayName = dy.getString("apifieldname1");
				enablefield = dy.getString("enablefield1");
				isparam = dy.getString("isparam1");
			}
			// fieldmainentity receives the query entity number on every row, whichever entity the
			// field belongs to.
			vs.addRow(new Object[]{newAlias,alias,displayNameSub,queryFieldEntity,secondAlias,secondDisplayName,fieldType,enablefield,baseEntityName,isparam,queryEntityTpeStr});
		}
	}
}
