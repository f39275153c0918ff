/*
 * Builds flat lists of selectable fields for an entity type, one map per field with an id, a
 * display name and, for basedata fields, the referenced entity number. Properties are walked
 * recursively: entry properties descend into their row types, and query entity types also descend
 * into every joined main entity. The path of properties being visited is kept on a shared stack,
 * and `getPropertyName` turns that stack into ids and display names. The "Sub" variants also
 * expand basedata properties into their child fields, record properties without a DB alias, and
 * can narrow the result with a DataSet filter expression. Options pass through a mutable parameter
 * map that the recursion writes flags into and removes them from.
 */
package kd.hr.hrcs.bussiness.service.perm;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections.CollectionUtils;

public class FieldPageCustomQueryService {

    /**
     * Holds the path from the top-level property down to the one being visited. Every `offerLast`
     * in the walkers is matched by a `pollLast` on each exit from the loop body, so nested calls
     * see their parent properties beneath them. It is instance state, so one service object's
     * walks share it.
     */
    protected final BlockingDeque<IDataEntityProperty> propertyStack = new LinkedBlockingDeque<IDataEntityProperty>();
    public static final String KEY_ID = "field_id";
    public static final String KEY_NAME = "field_name";
    public static final String KEY_ENTITYNUM = "field_entityNum";

    public static final String KEY_ISQUERYENTITYTYPE = "isQueryEntityType";

	/**
	 * Joins a property name and its display name to form the keys expected in `selectedFields`,
	 * for example "name||Name".
	 */
	public static final String SPLIT_FIELD = "||";

	public List<Map<String, String>> parseProperty(IDataEntityType dataEntityType) {
		return parseProperty(dataEntityType, null);
	}

	/**
	 * Passes a new mutable map rather than null, because a query entity type gets a flag written
	 * into this map.
	 */
	public List<Map<String, String>> parseProperty(IDataEntityType dataEntityType, List<String> selectedFields) {
		return parseProperty(dataEntityType, selectedFields, Maps.newHashMap());
	}

	/**
	 * Entry point for the plain walk. An empty list comes back for a null type or a type without
	 * properties. The type's own properties are collected first, and only then are joined entity
	 * types appended, so the main entity's fields come before joined ones.
	 */
	public List<Map<String, String>> parseProperty(IDataEntityType dataEntityType, List<String> selectedFields, Map<String, Object> formViewCustomParam) {

		List<Map<String, String>> resultList;

		if (dataEntityType == null) {
			return Collections.emptyList();
		}

		DataEntityPropertyCollection dataPropCollection = dataEntityType.getProperties();

		if (dataPropCollection == null || dataPropCollection.isEmpty()) {
			return Collections.emptyList();
		}
		resultList = listResult(dataEntityType, selectedFields, formViewCustomParam, dataPropCollection);

		if (dataEntityType instanceof QueryEntityType) {
			handleQueryEntityType((QueryEntityType) dataEntityType, formViewCustomParam, selectedFields, resultList);
		}

		return resultList;
	}

	/**
	 * Runs the extended walk and then removes entries with an empty id or the id
	 * "multilanguagetext". Names of properties without a DB alias are appended to the caller's
	 * `noDBProps` list as a side effect. The filter is applied last, to the whole merged list.
	 */
	public List<Map<String, String>> parsePropertySub(IDataEntityType dataEntityType, List<String> selectedFields, Map<String, Object> formViewCustomParam, String filter,List<String> noDBProps) {
		List<Map<String, String>> result;
		if (dataEntityType == null) {
			return Collections.emptyList();
		}
		DataEntityPropertyCollection dataPropCollection = dataEntityType.getProperties();
		if (dataPropCollection == null || dataPropCollection.isEmpty()) {
			return Collections.emptyList();
		}
		result = listResultSub(dataEntityType, selectedFields, formViewCustomParam, dataPropCollection, noDBProps);

		if (dataEntityType instanceof QueryEntityType) {
			handleQueryEntityTypeSub((QueryEntityType) dataEntityType, formViewCustomParam, selectedFields, result,noDBProps);
		}

		//过滤掉无效字段
		result = result.stream().filter(it -> HRStringUtils.isNotEmpty(it.get(KEY_ID)) && !it.get(KEY_ID).equals("multilanguagetext"))
				.collect(Collectors.toList());

		// A null filter or the literal "1=1" places no restriction, so the DataSet round trip is
		// skipped.
		if(null != filter && !"1=1".equals(filter)) {
			filterProp(result, filter);
		}
		return result;
	}

	// applies the filter expression to the collected fields in memory
	private void filterProp(List<Map<String, String>> result, String filter) {
		// Each field map becomes a row with columns fieldid, fieldnumber and fieldentityNum, so
		// the filter expression must use these column names. For example, fieldnumber like
		// '%Name%' keeps the rows whose display name matches. The result list is cleared and
		// refilled in place, so its order follows the filtered DataSet.
		Algo algo = Algo.create("ChoiceFieldPageCustomQuery");
		List<Field> permFields = new ArrayList<>(2);
		permFields.add(new Field("fieldid", DataType.StringType));
		permFields.add(new Field("fieldnumber", DataType.StringType));
		permFields.add(new Field("fieldentityNum", DataType.StringType));
		RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));
		DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
		for(Map<String, String> map: result) {
			builder.append(new Object[]{map.get(KEY_ID), map.get(KEY_NAME), map.get(KEY_ENTITYNUM)});
		}
		DataSet dataset = builder.build();
		// Every "ftlike" in the expression is rewritten to "like" before it is handed to the
		// DataSet filter.
		filter = filter.replace("ftlike", "like");
		dataset = dataset.filter(filter);
		result.clear();
		for(Row row: dataset) {
			String fieldId = row.getString("fieldid");
			String fieldNum = row.getString("fieldnumber");
			Map<String, String> map = new HashMap<>(2);
			map.put(KEY_ID, fieldId);
			map.put(KEY_NAME, fieldNum);
			map.put(KEY_ENTITYNUM, row.getString("fieldentityNum"));
			result.add(map);
		}
	}

	/**
	 * Walks one level of properties and recurses into entries. Entry rows come back from the
	 * nested `parseProperty` call with the entry still on the stack. As a result their display
	 * names read "Entry.Field", while their ids keep only the last segment.
	 */
	protected List<Map<String, String>> listResult(IDataEntityType entityType, List<String> selectedFields,
                                                   Map<String, Object> formViewCustomParam, DataEntityPropertyCollection dataPropCollection) {
        List<Map<String, String>> resultList = Lists.newArrayListWithExpectedSize(dataPropCollection.size());
        for (Iterator<IDataEntityProperty> propItr = dataPropCollection.iterator(); propItr.hasNext(); ) {
            IDataEntityProperty dataEntityProperty = propItr.next();
            propertyStack.offerLast(dataEntityProperty);
            if (shouldSkip(dataEntityProperty, formViewCustomParam)) {
                propertyStack.pollLast();
                continue;
            }
            if (dataEntityProperty instanceof EntryProp) {
                EntryProp entryProp = (EntryProp) dataEntityProperty;
                EntryType entryType = (EntryType) entryProp.getItemType();
                // The map is created here when it is null, because the entry recursion
                // communicates through it.
                if (formViewCustomParam == null) {
                    formViewCustomParam = new HashMap<>(2);
                }
                // These two keys exist only for the duration of the nested call. They tell the
                // nested walk to prefix ids with the entry type's name instead of the outer
                // entity's name.
                formViewCustomParam.put("isEntry", "true");
                formViewCustomParam.put("mainEntity", entryType.getName());
                List<Map<String, String>> subResult = parseProperty(entryType, selectedFields, formViewCustomParam);
                formViewCustomParam.remove("mainEntity");
                formViewCustomParam.remove("isEntry");
                resultList.addAll(subResult);
            } else {
                Map<String, String> propertieMap = Maps.newHashMapWithExpectedSize(2);
                String propertyName = getPropertyName(false, true);
                String propertyDisplayName = getPropertyName(true, true);
                // Properties whose joined display name is empty are dropped. The stack still has
                // to be popped before continuing.
                if (StringUtils.isEmpty(propertyDisplayName)) {
                    propertyStack.pollLast();
                    continue;
                }
				// `selectedFields` is matched against the unprefixed id. For example, "name||Name"
				// selects a field with id name and display name Name, even when that id is later
				// prefixed to "emp.name".
				if (selectedFields == null || selectedFields.isEmpty() || selectedFields.contains(propertyName + SPLIT_FIELD + propertyDisplayName)) {
					if (formViewCustomParam != null && formViewCustomParam.get(KEY_ISQUERYENTITYTYPE) != null) {
						// 复杂实体类型通过主实体前缀区分同名字段
						String entNum = entityType.getName();
						if (formViewCustomParam.get("isEntry") != null) {
							entNum = (String) formViewCustomParam.get("mainEntity");
						}
						propertyName = entNum + "." + propertyName;
					}
					propertieMap.put(KEY_ID, propertyName);
					propertieMap.put(KEY_NAME, propertyDisplayName);
					if (dataEntityProperty instanceof BasedataProp) {
						propertieMap.put(KEY_ENTITYNUM, (((BasedataProp) dataEntityProperty).getBaseEntityId()));
					}
					resultList.add(propertieMap);
				}
            }
            propertyStack.pollLast();
        }
        return resultList;
    }

	/**
	 * Works like `listResult`, with two differences. Basedata and multi-basedata properties are
	 * added whole and then also expanded into their child fields. Entries recurse through
	 * `parsePropertySub` with no filter, so the filter is applied only once, at the top.
	 */
	protected List<Map<String, String>> listResultSub(IDataEntityType entityType, List<String> selectedFields,
                                                   Map<String, Object> formViewCustomParam, DataEntityPropertyCollection dataPropCollection,List<String> noDBProps) {
		List<Map<String, String>> resultList = Lists.newArrayListWithExpectedSize(dataPropCollection.size());
		for (Iterator<IDataEntityProperty> propItr = dataPropCollection.iterator(); propItr.hasNext(); ) {
			IDataEntityProperty dataEntityProperty = propItr.next();

			//记录非db字段
			if(HRStringUtils.isEmpty(dataEntityProperty.getAlias())){
				noDBProps.add(dataEntityProperty.getName());
			}

			propertyStack.offerLast(dataEntityProperty);
			if (shouldSkip(dataEntityProperty, formViewCustomParam)) {
				propertyStack.pollLast();
				continue;
			}
			if (dataEntityProperty instanceof EntryProp) {
				EntryProp entryProp = (EntryProp) dataEntityProperty;
				EntryType entryType = (EntryType) entryProp.getItemType();
				List<Map<String, String>> subResult = parsePropertySub(entryType, selectedFields, formViewCustomParam, null,noDBProps);
				resultList.addAll(subResult);
			} else if (dataEntityProperty instanceof BasedataProp || dataEntityProperty instanceof MulBasedataProp) {
				// An empty `targetBdTypes` array means no restriction on the referenced basedata
				// entity. When it is not empty, only properties whose base entity id appears in it
				// are listed.
				JSONArray targetBdTypes = Objects.isNull(formViewCustomParam) ? new JSONArray(0) : (JSONArray) formViewCustomParam.get("targetBdTypes");
				if (targetBdTypes == null) {
					targetBdTypes = new JSONArray(0);
				}

				String complexEntityId;
				DataEntityPropertyCollection dataPropCollection2;
				if (dataEntityProperty instanceof BasedataProp) {
					BasedataProp basedataProp = ((BasedataProp) dataEntityProperty);
					complexEntityId = basedataProp.getBaseEntityId();
					dataPropCollection2 = basedataProp.getDynamicComplexPropertyType().getProperties();
				} else {
					MulBasedataProp mulBasedataProp = (MulBasedataProp) dataEntityProperty;
					complexEntityId = mulBasedataProp.getBaseEntityId();
					dataPropCollection2 = mulBasedataProp.getComplexType().getProperties();
				}

				String propNumber;
				String propName;
				Object isJoinEntity = Objects.isNull(formViewCustomParam) ? null : formViewCustomParam.get("isJoinEntity");
				// Inside a joined entity, both the id and the display name are qualified with the
				// entity. For example, entity "org" and property "parent" give id "org.parent" and
				// a name such as "Org.Parent". When the property has no display text, the name
				// falls back to the id.
				if (isJoinEntity != null) {
					propNumber = entityType.getName() + "." + dataEntityProperty.getName();
					propName = (dataEntityProperty.getDisplayName() != null && HRStringUtils.isNotEmpty(dataEntityProperty.getDisplayName().getLocaleValue())) ? entityType.getDisplayName().getLocaleValue() + "." + dataEntityProperty.getDisplayName().getLocaleValue() : propNumber;
				} else {
					propNumber = dataEntityProperty.getName();
					if (dataEntityProperty instanceof JoinProperty) {
						propName = ((JoinProperty) dataEntityProperty).getDynamicComplexPropertyType().getDisplayName().getLocaleValue();
					} else {
						propName = (dataEntityProperty.getDisplayName() != null && HRStringUtils.isNotEmpty(dataEntityProperty.getDisplayName().getLocaleValue())) ? dataEntityProperty.getDisplayName().getLocaleValue() : propNumber;
					}
				}
				// The basedata property itself is added here without consulting `selectedFields`;
				// only the target type list decides.
				if (targetBdTypes.isEmpty()||
						targetBdTypes.contains(((IBasedataField) dataEntityProperty).getBaseEntityId())) {
					Map<String, String> propertieMap = Maps.newHashMapWithExpectedSize(2);
					propertieMap.put(KEY_ID, propNumber);
					propertieMap.put(KEY_NAME, propName);
					propertieMap.put(KEY_ENTITYNUM, complexEntityId);
					resultList.add(propertieMap);
				}

				// The value of param_showType decides which children are expanded: "baseDataProp"
				// expands only basedata children, "nonBaseDataProp" expands only plain children,
				// and any other value expands both.
				if (isOnlyShowBaseDataProp(formViewCustomParam)) {
					dealBdDataProp(resultList, targetBdTypes, dataPropCollection2, propNumber, propName);

				} else if (isOnlyShowNonBaseDataProp(formViewCustomParam)) {
					dealNonBdDataProp(resultList, dataPropCollection2, propNumber, propName, formViewCustomParam);

				} else {
					dealBdDataProp(resultList, targetBdTypes, dataPropCollection2, propNumber, propName);
					dealNonBdDataProp(resultList, dataPropCollection2, propNumber, propName, formViewCustomParam);
				}
			} else {
				Map<String, String> propertieMap = Maps.newHashMapWithExpectedSize(2);
				String propertyName = getPropertyName(false, true);
				String propertyDisplayName = getPropertyName(true, true);
				if (StringUtils.isEmpty(propertyDisplayName)) {
					propertyStack.pollLast();
					continue;
				}
				if (selectedFields == null || selectedFields.isEmpty() || selectedFields.contains(propertyName + SPLIT_FIELD + propertyDisplayName)) {
					// In query-entity mode both the id and the display name get the entity prefix,
					// for example "emp.name" and "Employee.Name". This keeps fields that share a
					// name in several joined entities apart.
					if (formViewCustomParam != null && formViewCustomParam.get(KEY_ISQUERYENTITYTYPE) != null) {
						// 复杂实体类型通过主实体前缀区分同名字段
						String entNum_Disname = entityType.getDisplayName().getLocaleValue();
						propertyDisplayName = entNum_Disname + "." + propertyDisplayName;

						String entNum = entityType.getName();
						propertyName = entNum + "." + propertyName;
					}
					propertieMap.put(KEY_ID, propertyName);
					propertieMap.put(KEY_NAME, propertyDisplayName);
					resultList.add(propertieMap);
				}
			}
			propertyStack.pollLast();
		}
		return resultList;
	}

    /**
     * Collects the plain (non-basedata) children of a basedata type, including those inside its
     * entries one level deep, and lists them under the parent. With parent id "org" and child
     * "number", the id is "org.number" and the name is the parent name, a dot and the child's
     * display name. Entry children are flattened the same way, without the entry's name in the id.
     */
    private void dealNonBdDataProp(List<Map<String, String>> resultList, DataEntityPropertyCollection dataPropCollection2, String finalPropNumber, String finalPropName, Map<String, Object> formViewCustomParam) {
        List<IDataEntityProperty> collect = Lists.newArrayListWithExpectedSize(10);
        List<IDataEntityProperty> filter = dataPropCollection2.stream().filter(p -> p instanceof EntryProp).collect(Collectors.toList());
        for (IDataEntityProperty dataEntityProperty : filter) {
            EntryProp entryProp = (EntryProp) dataEntityProperty;
            EntryType entryType = (EntryType) entryProp.getItemType();
            List<IDataEntityProperty> subFilter = entryType.getProperties().stream().filter(p -> !(p instanceof BasedataProp) && !(p instanceof MulBasedataProp)).collect(Collectors.toList());
            collect.addAll(subFilter);
        }
        List<IDataEntityProperty> collect1 = dataPropCollection2.stream().filter(p -> !(p instanceof BasedataProp) && !(p instanceof MulBasedataProp)).collect(Collectors.toList());
        collect.addAll(collect1);
        if(CollectionUtils.isEmpty(collect)) {
            return;
        }

        List<Map<String, String>> subResult = new ArrayList<>(collect.size());
        for(IDataEntityProperty iDataEntityProperty : collect) {
            String subProp;
            String subPropName;
            subProp = iDataEntityProperty.getName();
            // The same skip rules and "multilanguagetext" exclusion as the main walk apply, but
            // the stack is not used, so names come straight from the child property.
            if(shouldSkip(iDataEntityProperty, formViewCustomParam)) {
                continue;
            }
            if("multilanguagetext".equals(subProp)){
                continue;
            }
            LocaleString propertyLocaleDisplayName = iDataEntityProperty.getDisplayName();
            subPropName = propertyLocaleDisplayName == null ? "" : propertyLocaleDisplayName.toString();

            Map<String, String> propertieMap = Maps.newHashMapWithExpectedSize(2);
            String keyId = finalPropNumber + "." + subProp;
            propertieMap.put("field_id", keyId);
            propertieMap.put("field_name", finalPropName + "." + subPropName);
            subResult.add(propertieMap);
        }

        resultList.addAll(subResult);
    }

    /**
     * Collects basedata children in a fixed order: those found inside entries first, then
     * single-basedata children, then multi-basedata children. Each one is checked against
     * `targetBdTypes`, and each listed entry carries its referenced entity number. `shouldSkip` is
     * not applied here.
     */
    private void dealBdDataProp(List<Map<String, String>> resultList, JSONArray targetBdTypes, DataEntityPropertyCollection dataPropCollection2, String finalPropNumber, String finalPropName) {
        List<IDataEntityProperty> collect = Lists.newArrayListWithExpectedSize(10);
        List<IDataEntityProperty> filter = dataPropCollection2.stream().filter(p -> p instanceof EntryProp).collect(Collectors.toList());
        for (IDataEntityProperty dataEntityProperty : filter) {
            EntryProp entryProp = (EntryProp) dataEntityProperty;
            EntryType entryType = (EntryType) entryProp.getItemType();
            List<IDataEntityProperty> subFilter = entryType.getProperties().stream().filter(p -> p instanceof BasedataProp || p instanceof MulBasedataProp).collect(Collectors.toList());
            collect.addAll(subFilter);
        }
        List<IDataEntityProperty> collect1 = dataPropCollection2.stream().filter(p -> p instanceof BasedataProp).collect(Collectors.toList());
        List<IDataEntityProperty> collect2 = dataPropCollection2.stream().filter(p -> p instanceof MulBasedataProp).collect(Collectors.toList());
        collect.addAll(collect1);
        collect.addAll(collect2);
        if(CollectionUtils.isEmpty(collect)) {
            return;
        }

        List<Map<String, String>> subResult = new ArrayList<>(collect.size());
        for(IDataEntityProperty iDataEntityProperty : collect) {
            String subProp;
            String subPropName;
            if (!targetBdTypes.isEmpty() &&
                    !targetBdTypes.contains(((IBasedataField) iDataEntityProperty).getBaseEntityId())) {
                continue;
            }
            subProp = iDataEntityProperty.getName();
            subPropName = iDataEntityProperty.getDisplayName().getLocaleValue();

            Map<String, String> propertieMap = Maps.newHashMapWithExpectedSize(2);
            String keyId = finalPropNumber + "." + subProp;
            propertieMap.put("field_id", keyId);
            propertieMap.put("field_name", finalPropName + "." + subPropName);
			// The property's own type decides the cast, so multi-basedata fields inside nested
			// entries take the MulBasedataProp branch as well.
			if (iDataEntityProperty instanceof MulBasedataProp) {
				propertieMap.put(KEY_ENTITYNUM, ((MulBasedataProp) iDataEntityProperty).getBaseEntityId());
			} else {
				propertieMap.put(KEY_ENTITYNUM, ((BasedataProp) iDataEntityProperty).getBaseEntityId());
			}
            subResult.add(propertieMap);
        }

        resultList.addAll(subResult);
    }

    /**
     * Re-runs the plain walk for every joined main entity with the query flag set, so their ids
     * come back prefixed with the entity name. The flag is written into the caller's map and left
     * there after return.
     */
    private void handleQueryEntityType(QueryEntityType dataEntityType, Map<String, Object> formViewCustomParam, List<String> selectedFields,  List<Map<String, String>> resultList) {
		List<MainEntityType> jionEntityTypeList = dataEntityType.getAllJoinEntityType();
		formViewCustomParam.put(KEY_ISQUERYENTITYTYPE, "true");

		for (MainEntityType met : jionEntityTypeList) {
			List<Map<String, String>> entryList = parseProperty(met, selectedFields, formViewCustomParam);
			resultList.addAll(entryList);
		}
	}

	/**
	 * Sets the join flags, optionally lists a synthetic "<entity>.id" field for each joined
	 * entity, and then walks each joined entity. Both flags are removed at the end, so the
	 * caller's map returns to its earlier state.
	 */
	private void handleQueryEntityTypeSub(QueryEntityType dataEntityType, Map<String, Object> formViewCustomParam, List<String> selectedFields, List<Map<String, String>> resultList,List<String> nodbProps) {
		List<MainEntityType> jionEntityTypeList = dataEntityType.getAllJoinEntityType();
		formViewCustomParam.put(KEY_ISQUERYENTITYTYPE, "true");
		formViewCustomParam.put("isJoinEntity", "true");
		// When only basedata properties are requested, the id pseudo-fields are left out.
		if(!isOnlyShowBaseDataProp(formViewCustomParam)){
			// 把所有基础实体的Id前台显示成字段
			for (MainEntityType mainEntityType : jionEntityTypeList) {
				Map<String,String> temp =Maps.newHashMapWithExpectedSize(3);
				temp.put("field_id",mainEntityType.getName()+".id");
				temp.put("field_name",mainEntityType.getDisplayName().getLocaleValue()+".id");
				resultList.add(temp);
			}
		}

		for (MainEntityType met : jionEntityTypeList) {
			List<Map<String, String>> entryList = parsePropertySub(met, selectedFields, formViewCustomParam, null,nodbProps);
			resultList.addAll(entryList);
		}
		formViewCustomParam.remove("isJoinEntity");
		formViewCustomParam.remove(KEY_ISQUERYENTITYTYPE);
	}

	/**
	 * Skips anything that is not a `DynamicProperty`, primary keys, and the "seq" and
	 * "treeentryentity" properties. In basedata-only mode it also skips everything except
	 * basedata, multi-basedata and entry properties. Entries are kept so that basedata fields
	 * inside them are still reached.
	 */
	protected boolean shouldSkip(IDataEntityProperty dataEntityProperty, Map<String, Object> formViewCustomParam) {
		boolean result = !(dataEntityProperty instanceof DynamicProperty) || dataEntityProperty instanceof PKFieldProp
				|| "seq".equals(dataEntityProperty.getName()) || "treeentryentity".equals(dataEntityProperty.getName());
		if (result) {
			return true;
		}
		if (isOnlyShowBaseDataProp(formViewCustomParam)
				&& !(dataEntityProperty instanceof BasedataProp)
				&& !(dataEntityProperty instanceof MulBasedataProp)
				&& !(dataEntityProperty instanceof EntryProp)
		) {
			return true;
		}
		return false;
	}

	/**
	 * Joins the stack from bottom to top with dots, using either names or display names. A missing
	 * display name contributes an empty segment. For example, a stack of entryentity and empname
	 * gives "Entries.Name" as the display name. The id is "empname" when `isSimpleId` is true and
	 * "entryentity.empname" when it is false. Each element is cast to `DynamicProperty`, which
	 * holds because non-dynamic properties are skipped before anything is pushed.
	 */
	protected String getPropertyName(boolean ifDisplayName, boolean isSimpleId) {
		Iterator<IDataEntityProperty> itr = propertyStack.iterator();
		StringBuilder builder = new StringBuilder();
		String strPropertyName;

		while (itr.hasNext()) {
			DynamicProperty dynamicProperty = (DynamicProperty) itr.next();
			if (ifDisplayName) {
				LocaleString propertyLocaleDisplayName = dynamicProperty.getDisplayName();
				strPropertyName = propertyLocaleDisplayName == null ? "" : propertyLocaleDisplayName.toString();
			} else {
				strPropertyName = dynamicProperty.getName();
			}
			builder.append(strPropertyName);

			if (itr.hasNext()) {
				builder.append('.');
			}
		}
		strPropertyName = builder.toString();


		if (!ifDisplayName && isSimpleId) {
			int index = strPropertyName.lastIndexOf('.');
			strPropertyName = index == -1 ? strPropertyName : strPropertyName.substring(index + 1);
		}
		return strPropertyName;
	}

	/**
	 * True only when param_ifShowAllBaseDataProp is the exact string "allProp". A null map gives
	 * false.
	 */
	protected boolean ifShowAllProp(Map<String, Object> formViewCustomParam) {
		return formViewCustomParam != null
				&& "allProp".equals(formViewCustomParam.get("param_ifShowAllBaseDataProp"));
	}

	/**
	 * True only when param_showType equals "baseDataProp". This mode narrows both `shouldSkip` and
	 * the child expansion of basedata properties.
	 */
	protected boolean isOnlyShowBaseDataProp(Map<String, Object> formViewCustomParam) {
		return formViewCustomParam != null
				&& "baseDataProp".equals(formViewCustomParam.get("param_showType"));
	}

	/**
	 * True only when param_showType equals "nonBaseDataProp". It affects only how basedata
	 * children are expanded in `listResultSub`.
	 */
	protected boolean isOnlyShowNonBaseDataProp(Map<String, Object> formViewCustomParam) {
		return formViewCustomParam != null
				&& "nonBaseDataProp".equals(formViewCustomParam.get("param_showType"));
	}
}
