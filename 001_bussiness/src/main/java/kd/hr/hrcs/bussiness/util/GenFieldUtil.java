/*
 * Builds the dynamic filter fields of a search panel from entity properties, and later turns what
 * the user entered into display strings and query filters. getFieldAp and getNumberFieldAp create
 * field layouts whose keys carry a type token plus the index i (basedatafield, mulcombofield,
 * daterangefield, text, and integer or decimal with left and right). onGetControl,
 * getFieldPropertyList, getValue and getQFilter recognise a field again only through these
 * substrings, so the tokens are a contract shared by all of them. baseEntityMap is filled by
 * getFieldAp and read back by getFieldPropertyList to bind base data fields to their entity.
 * getBindEntityProperty resolves an "entity.path" key to a property that the builders can consume.
 */
package kd.hr.hrcs.bussiness.util;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.IntegerEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextAreaEdit;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.metadata.entity.commonfield.TextAreaField;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.label.LabelService;
import kd.hr.hrcs.common.constants.label.LabelConstants;

import org.apache.commons.lang3.tuple.Pair;

public class GenFieldUtil implements LabelConstants {

	/**
	 * 生成可搜索字段
	 */
	public static FieldAp getFieldAp(DynamicProperty property, Map<String, String> baseEntityMap, int i) {

		FieldAp fieldAp = new FieldAp();
		// For a property of none of the handled kinds, id stays null and the returned FieldAp has
		// no field and a null key.
		String id = null;

		// Single and multi base data properties both become a multi-select base data field, so a
		// filter can pick several values; for example i=3 gives the key basedatafield3.
		if (property instanceof BasedataProp || property instanceof MulBasedataProp) {

			String entityNum;
			if (property instanceof BasedataProp) {
				BasedataProp basedataProp = (BasedataProp)property;
				entityNum = basedataProp.getBaseEntityId();
			} else {
				MulBasedataProp mulBasedataProp = (MulBasedataProp)property;
				entityNum = mulBasedataProp.getBaseEntityId();
			}

			//基础资料字段
			id = "basedatafield" + i;
			MulBasedataField mulBasedataField = new MulBasedataField();
			mulBasedataField.setKey(id);
			mulBasedataField.setId(id);
			mulBasedataField.setBaseEntityId(entityNum);
			fieldAp.setField(mulBasedataField);
			// Records the key against its base entity so getFieldPropertyList can find the entity
			// later; the same map collects entries from many calls, and a repeated i overwrites
			// the earlier entry.
			baseEntityMap.put(id, entityNum);
		} else if (property instanceof ComboProp || property instanceof BooleanProp) {

			List<ComboItem> comboItemList;

			// A boolean has no item list of its own, so it is offered as a two-item multi-select
			// with values "1" for yes and "0" for no, with captions loaded from resources.
			if (property instanceof BooleanProp) {
				comboItemList = Lists.newArrayListWithExpectedSize(2);
				ComboItem comboItem = new ComboItem();
				comboItem.setValue("1");
				comboItem.setCaption(new LocaleString(ResManager.loadKDString("是", "LabelObjectListPlugin_5", "hrmp-hrcs-formplugin", new Object[0])));
				comboItemList.add(comboItem);
				comboItem = new ComboItem();
				comboItem.setValue("0");
				comboItem.setCaption(new LocaleString(ResManager.loadKDString("否", "LabelObjectListPlugin_6", "hrmp-hrcs-formplugin", new Object[0])));
				comboItemList.add(comboItem);
			} else {
				ComboProp comboProp = (ComboProp)property;
				List<ValueMapItem> valueMapItems = comboProp.getComboItems();
				comboItemList = Lists.newArrayListWithExpectedSize(valueMapItems.size());

				// Each combo item keeps its stored value and its display name, in the property's
				// own order.
				valueMapItems.forEach(valueMapItem -> {
					ComboItem comboItem = new ComboItem();
					comboItem.setValue(valueMapItem.getValue());
					comboItem.setCaption(valueMapItem.getName());
					comboItemList.add(comboItem);
				});
			}

			//下拉框字段
			id = "mulcombofield" + i;
			MulComboField mulComboField = new MulComboField();
			mulComboField.setKey(id);
			mulComboField.setId(id);
			mulComboField.setItems(comboItemList);
			fieldAp.setField(mulComboField);

		} else if (property instanceof DateTimeProp) {

			//日期字段
			id = "daterangefield" + i;
			DateRangeField dateRangeField = new DateRangeField();
			dateRangeField.setKey(id);
			dateRangeField.setId(id);
			// The range keeps its two dates under derived keys, for example
			// daterangefield2startdate and daterangefield2enddate; onGetControl,
			// getFieldPropertyList, getValue and getQFilter all rebuild these same suffixes.
			dateRangeField.setStartDateFieldKey(id + "startdate");
			dateRangeField.setEndDateFieldKey(id + "enddate");
			fieldAp.setField(dateRangeField);

		} else if (property instanceof TextProp) {

			//文本字段
			id = "text" + i;
			TextAreaField textAreaField = new TextAreaField();
			textAreaField.setKey(id);
			textAreaField.setId(id);
			fieldAp.setField(textAreaField);

		}
		fieldAp.setId(id);
		fieldAp.setKey(id);
		return fieldAp;
	}

	/**
	 * Builds a from/to pair of numeric fields for one integer or decimal property, keyed with the
	 * suffixes left and right; for example i=4 on an integer gives integer4left and integer4right.
	 * getQFilter maps the left value to a lower bound and the right value to an upper bound.
	 * Returns null for any other property type, so callers must check the result.
	 */
	public static Pair<FieldAp, FieldAp> getNumberFieldAp(DynamicProperty property, int i) {

		Pair<FieldAp, FieldAp> fieldPair = null;

		if (property instanceof IntegerProp) {
			//整数字段
			String id = "integer" + i;
			IntegerField integerField = new IntegerField();
			integerField.setKey(id + "left");
			integerField.setId(integerField.getKey());
			FieldAp fieldAp1 = new FieldAp();
			fieldAp1.setKey(integerField.getKey());
			fieldAp1.setId(fieldAp1.getKey());
			fieldAp1.setField(integerField);

			// A new field object is created for the right side, because setting the key on the
			// first one would leave both layouts with the same key.
			integerField = new IntegerField();
			integerField.setKey(id + "right");
			integerField.setId(integerField.getKey());
			FieldAp fieldAp2 = new FieldAp();
			fieldAp2.setKey(integerField.getKey());
			fieldAp2.setField(integerField);
			fieldAp2.setId(fieldAp2.getKey());

			fieldPair = Pair.of(fieldAp1, fieldAp2);

		} else if (property instanceof DecimalProp) {
			//小数字段
			String id = "decimal" + i;
			DecimalField decimalField = new DecimalField();
			decimalField.setKey(id + "left");
			decimalField.setId(decimalField.getKey());
			FieldAp fieldAp1 = new FieldAp();
			fieldAp1.setKey(decimalField.getKey());
			fieldAp1.setId(fieldAp1.getKey());
			fieldAp1.setField(decimalField);

			decimalField = new DecimalField();
			decimalField.setKey(id + "right");
			decimalField.setId(decimalField.getKey());
			FieldAp fieldAp2 = new FieldAp();
			fieldAp2.setKey(decimalField.getKey());
			fieldAp2.setField(decimalField);
			fieldAp2.setId(fieldAp2.getKey());

			fieldPair = Pair.of(fieldAp1, fieldAp2);
		}

		return fieldPair;
	}

	/**
	 * 初始化filtergrid 动态添加编辑器
	 */
	public static void onGetControl(OnGetControlArgs e, IFormView view) {

		// Keys are matched by substring in this fixed order and the first match wins, so a key
		// must not contain a token tested earlier; hasfilter is tested first. A key that matches
		// nothing gets no control here.
		if (e.getKey().contains("hasfilter")) {
			FieldEdit fieldEdit = new FieldEdit();
			fieldEdit.setKey(e.getKey());
			fieldEdit.setView(view);
			e.setControl(fieldEdit);
		} else if (e.getKey().contains("basedatafield")) {
			MulBasedataEdit mulBasedataEdit = new MulBasedataEdit();
			mulBasedataEdit.setKey(e.getKey());
			mulBasedataEdit.setView(view);
			e.setControl(mulBasedataEdit);
		} else if (e.getKey().contains("mulcombofield")) {
			MulComboEdit mulComboEdit = new MulComboEdit();
			mulComboEdit.setKey(e.getKey());
			mulComboEdit.setView(view);
			e.setControl(mulComboEdit);
		} else if (e.getKey().contains("daterangefield")) {
			// The start and end sub-keys also contain daterangefield but must not get editors of
			// their own; only the parent key gets a DateRangeEdit, wired to the same suffixes used
			// when the field was built.
			if (!(e.getKey().endsWith("startdate") || e.getKey().endsWith("enddate"))) {
				DateRangeEdit dateRangeEdit = new DateRangeEdit();
				dateRangeEdit.setStartDateFieldKey(e.getKey() + "startdate");
				dateRangeEdit.setEndDateFieldKey(e.getKey() + "enddate");
				dateRangeEdit.setKey(e.getKey());
				dateRangeEdit.setView(view);
				e.setControl(dateRangeEdit);
			}
		} else if (e.getKey().contains("integer")) {
			IntegerEdit integerEdit = new IntegerEdit();
			integerEdit.setKey(e.getKey());
			integerEdit.setView(view);
			e.setControl(integerEdit);
		} else if (e.getKey().contains("decimal")) {
			DecimalEdit decimalEdit = new DecimalEdit();
			decimalEdit.setKey(e.getKey());
			decimalEdit.setView(view);
			e.setControl(decimalEdit);
		} else if (e.getKey().contains("text")) {
			TextAreaEdit textAreaEdit = new TextAreaEdit();
			textAreaEdit.setKey(e.getKey());
			textAreaEdit.setView(view);
			e.setControl(textAreaEdit);
		}
	}

	/**
	 * Creates the model properties behind a dynamic filter field: propType selects the kind by the
	 * same tokens, and fieldKey becomes the property name. Every property is marked dbIgnore, so
	 * it exists only in the form model. The list holds one property, or two for a date range when
	 * isDoubleDate is set, and it is empty if propType matches no token.
	 */
	public static List<DynamicProperty> getFieldPropertyList(String fieldKey, String propType, Map<String, String> baseEntityMap, boolean isDoubleDate) {

		List<DynamicProperty> dynamicPropertyList = Lists.newArrayListWithExpectedSize(2);
		if (propType.contains("basedatafield")) {
			//基础资料字段
			DynamicObjectType type = new DynamicObjectType(fieldKey);
			registerProperties(type, baseEntityMap.get(fieldKey));
			MulBasedataProp mulBasedataProp = new MulBasedataProp(fieldKey, type);
			mulBasedataProp.setDbIgnore(true);
			mulBasedataProp.setBaseEntityId(baseEntityMap.get(fieldKey));
			dynamicPropertyList.add(mulBasedataProp);
		} else if (propType.contains("mulcombofield")) {
			//下拉字段
			MulComboProp mulComboProp = new MulComboProp();
			mulComboProp.setName(fieldKey);
			mulComboProp.setDbIgnore(true);
			dynamicPropertyList.add(mulComboProp);
		} else if (propType.contains("daterangefield")) {
			//日期字段
			DateTimeProp dateTimeProp = new DateTimeProp();
			// With isDoubleDate, the start and end values get separate properties named with the
			// startdate and enddate suffixes that getValue and getQFilter read; otherwise a single
			// property carries fieldKey itself.
			if (isDoubleDate) {
				dateTimeProp.setName(fieldKey + "startdate");
				dateTimeProp.setDbIgnore(true);
				dateTimeProp.setRegionType(1);
				DateTimeProp dateTimeProp1 = new DateTimeProp();
				dateTimeProp1.setName(fieldKey + "enddate");
				dateTimeProp1.setDbIgnore(true);
				dateTimeProp1.setRegionType(1);
				dynamicPropertyList.add(dateTimeProp);
				dynamicPropertyList.add(dateTimeProp1);
			} else {
				dateTimeProp.setName(fieldKey);
				dateTimeProp.setDbIgnore(true);
				dateTimeProp.setRegionType(1);
				dynamicPropertyList.add(dateTimeProp);
			}
		} else if (propType.contains("hasfilter")) {
			//判断字段
			BooleanProp booleanProp = new BooleanProp();
			booleanProp.setName(fieldKey);
			booleanProp.setDbIgnore(true);
			dynamicPropertyList.add(booleanProp);
		} else if (propType.contains("integer")) {
			//整数字段
			IntegerProp integerProp = new IntegerProp();
			integerProp.setName(fieldKey);
			integerProp.setDbIgnore(true);
			dynamicPropertyList.add(integerProp);
		} else if (propType.contains("decimal")) {
			//小数字段
			DecimalProp decimalProp = new DecimalProp();
			decimalProp.setName(fieldKey);
			decimalProp.setDbIgnore(true);
			dynamicPropertyList.add(decimalProp);
		} else if (propType.contains("text")) {
			//文本字段
			TextProp textProp = new TextAreaProp();
			textProp.setName(fieldKey);
			textProp.setDbIgnore(true);
			dynamicPropertyList.add(textProp);
		}
		return dynamicPropertyList;
	}

	/**
	 * Renders the current filter input as a string, choosing the format by the token in propKey,
	 * or returns null when nothing is entered.
	 */
	public static String getValue(String propKey, IFormView view) {

		String valueStr = null;
		if (propKey.contains("basedatafield")) {
			StringBuilder stringBuilder = new StringBuilder();
			// Each row of the multi base data value exposes the chosen record through fbasedataid,
			// the property set up in registerProperties.
			DynamicObjectCollection value = (DynamicObjectCollection)view.getModel().getValue(propKey);
			for (DynamicObject dynamicObject : value) {
				stringBuilder.append(dynamicObject.get("fbasedataid.id")).append(',');
			}
			// Drops the trailing comma, so ids 10 and 20 give "10,20" and no rows give null.
			valueStr = stringBuilder.length() > 0 ? stringBuilder.substring(0, stringBuilder.length() - 1) : null;
		} else if (propKey.contains("mulcombofield")) {
			valueStr = (String)view.getModel().getValue(propKey);
		} else if (propKey.contains("daterangefield")) {
			String startDateKey = propKey + "startdate";
			String endDateKey = propKey + "enddate";
			Date startDate = (Date)view.getModel().getValue(startDateKey);
			Date endDate = (Date)view.getModel().getValue(endDateKey);
			// Dates are formatted and joined as "start,end"; with only one date set, the string
			// holds just that date, and with neither it stays null.
			if (startDate != null) {
				valueStr = HRDateTimeUtils.format(startDate);
			}
			if (endDate != null) {
				String endDateStr = HRDateTimeUtils.format(endDate);
				if (HRStringUtils.isEmpty(valueStr)) {
					valueStr = endDateStr;
				} else {
					valueStr += "," + endDateStr;
				}
			}

		} else if (propKey.contains("integer") || propKey.contains("decimal")) {
			// Numeric fields return the model value through String.valueOf, so the left key and
			// the right key are each read on their own.
			valueStr = (String.valueOf(view.getModel().getValue(propKey)));
		} else if (propKey.contains("text")) {
			valueStr = (String)view.getModel().getValue(propKey);
		}
		return valueStr;
	}

	/**
	 * Turns one filter input into a query condition on fieldKey, or returns null when the input is
	 * empty so that callers can skip it.
	 */
	public static QFilter getQFilter(String propKey, String fieldKey, IFormView view) {

		QFilter qFilter = null;
		if (propKey.contains("basedatafield")) {
			DynamicObjectCollection value = (DynamicObjectCollection)view.getModel().getValue(propKey);
			List<Object> idList = Lists.newArrayListWithExpectedSize(value.size());
			for (DynamicObject dynamicObject : value) {
				idList.add(dynamicObject.get("fbasedataid.id"));
			}
			if (!idList.isEmpty()) {
				// The selected ids are compared with the id of the referenced record, so the last
				// path segment is replaced with id; for example org.name becomes org.id. fieldKey
				// must contain a dot here, or substring fails.
				fieldKey = fieldKey.substring(0, fieldKey.lastIndexOf(".")) + ".id";
				qFilter = new QFilter(fieldKey, "in", idList);
			}
		} else if (propKey.contains("mulcombofield")) {
			String value = (String)view.getModel().getValue(propKey);
			if (!HRStringUtils.isEmpty(value)) {
				// The stored value is comma separated and empty pieces are dropped, so ",A,,B,"
				// yields A and B, and an all-empty value yields no filter.
				String[] split = value.split(",");
				List<String> valueList = Lists.newArrayListWithExpectedSize(split.length);
				for (String s : split) {
					if (!HRStringUtils.isEmpty(s)) {
						valueList.add(s);
					}
				}
				if (!valueList.isEmpty()) {
					qFilter = new QFilter(fieldKey, "in", valueList);
				}

			}
		} else if (propKey.contains("daterangefield")) {
			String startDateKey = propKey + "startdate";
			String endDateKey = propKey + "enddate";
			Date startDate = (Date)view.getModel().getValue(startDateKey);
			Date endDate = (Date)view.getModel().getValue(endDateKey);
			// A start date alone gives field >= start, an end date alone gives field <= end, and
			// both give one filter joined with and; the and call relies on qFilter being set
			// whenever startDate is non-null.
			if (startDate != null) {
				qFilter = new QFilter(fieldKey, ">=", startDate);
			}
			if (endDate != null) {
				if (startDate != null) {
					qFilter.and(fieldKey, "<=", endDate);
				} else {
					qFilter = new QFilter(fieldKey, "<=", endDate);
				}
			}
		} else if (propKey.contains("integer") || propKey.contains("decimal")) {
			// The model value is expected to be numeric; its string form is parsed, so integer and
			// decimal fields are handled alike.
			BigDecimal value = new BigDecimal(String.valueOf(view.getModel().getValue(propKey)));
			// A value of zero counts as not entered and produces no condition; for example left 0
			// and right 100 filter only on <= 100.
			if (BigDecimal.ZERO.compareTo(value) != 0) {
				// The left field is the lower bound and the right field is the upper bound,
				// matching the suffixes from getNumberFieldAp.
				if (propKey.endsWith("left")) {
					qFilter = new QFilter(fieldKey, ">=", value);
				} else {
					qFilter = new QFilter(fieldKey, "<=", value);
				}
			}
		} else if (propKey.contains("text")) {
			String value = (String)view.getModel().getValue(propKey);
			if (!HRStringUtils.isEmpty(value)) {
				// Text matches anywhere in the field, so the input ab gives like %ab%.
				qFilter = new QFilter(fieldKey, "like", "%" + view.getModel().getValue(propKey) + "%");
			}
		}
		return qFilter;
	}

	/**
	 * Builds the row type of a multi base data property. It holds a long pkid primary key and a
	 * base data reference, fbasedataid, to the entity baseEntityId, displayed and searched by
	 * name, whose id is held in fbasedataid_id.
	 */
	private static void registerProperties(DynamicObjectType type, String baseEntityId) {
		//pkid属性
		String pkName = "pkid";
		DynamicSimpleProperty pkProp = new LongProp();
		pkProp.setName(pkName);
		pkProp.setPrimaryKey(true);
		type.registerSimpleProperty(pkProp);

		BasedataProp baseProp = new BasedataProp();
		// The entity metadata comes from the cache; its name becomes the base entity id, and the
		// type itself becomes the complex type of the reference.
		MainEntityType dt = EntityMetadataCache.getDataEntityType(baseEntityId);
		baseProp.setBaseEntityId(dt.getName());
		baseProp.setName("fbasedataid");
		baseProp.setDisplayProp("name");
		baseProp.setEditSearchProp("name");
		baseProp.setDbIgnore(true);
		baseProp.setComplexType(dt);

		String _key = "fbasedataid_id";
		DynamicSimpleProperty refIdProp = baseProp.createRefIDProp();
		refIdProp.setName(_key);
		baseProp.setRefIdProp(refIdProp);
		baseProp.setRefIdPropName(_key);
		type.registerComplexProperty(baseProp);
		// The reference and its id property are both registered on the type, so rows can store the
		// id and resolve it to the record.
		type.registerSimpleProperty(refIdProp);
	}

	/**
	 * Splits a bound field key at its first dot into an entity number and a field path, then asks
	 * LabelService for the matching property. Before the lookup, the entity part is cut at the
	 * first δ character, so abcδx.name.sub resolves with entity abc and path name.sub. The key
	 * must contain a dot, or substring fails.
	 */
	public static DynamicProperty getBindEntityProperty(String fieldKey) {
		int index = fieldKey.indexOf('.');
		String entityNum = fieldKey.substring(0, index);
		int index2 = entityNum.indexOf((int)'δ');
		if (index2 != -1) {
			entityNum = entityNum.substring(0, index2);
		}
		String fieldPath = fieldKey.substring(index + 1);
		return LabelService.getFieldDynamicProperty(entityNum, fieldPath);
	}

}
