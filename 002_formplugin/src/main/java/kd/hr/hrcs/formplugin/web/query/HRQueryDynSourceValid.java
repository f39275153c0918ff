/*
 * Checks the setup of a dynamic query page and returns localized error messages rather than
 * throwing. pageInfoChecker runs several checks and joins their messages. The check defined here,
 * relationChecker, goes through each relation row, finds that row's join conditions in JSON held
 * in the page cache, and checks each condition's path depth and field types. It gets a field's
 * type by turning an entity alias into an entity number, from the entity rows or the main entity
 * fields, and then searching that entity's metadata, including entry properties, for the last
 * segment of the field path. Literal values on the child side are checked against the ValidateType
 * patterns.
 */
package kd.hr.hrcs.formplugin.web.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.query.QueryDynSourceValid;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;

/**
 * All members are static, and the checks keep no state between calls; they only read the data
 * model and page cache passed in.
 */
public class HRQueryDynSourceValid extends QueryDynSourceValid {
    /**
     * An empty list means every check passed. Messages are appended in the order the checks are
     * called, so alias problems come first and relation problems last.
     */
    public static List<String> pageInfoChecker(IDataModel dataModel, IPageCache pageCache) {
        List<String> result = new ArrayList();
        List<String> aliasRes = entityAliasChecker(dataModel);
        List<String> bracketsRes = checkAllEntityBrackets(dataModel);
        List<String> fieldsRes = checkEntityFields(dataModel);
        List<String> pluginRes = pluginChecker(dataModel);
        List<String> numberRes = numberChecker((String) dataModel.getValue("number"), dataModel);
        List<String> relationRes = relationChecker(dataModel, pageCache);
        result.addAll(aliasRes);
        result.addAll(bracketsRes);
        result.addAll(fieldsRes);
        result.addAll(pluginRes);
        result.addAll(numberRes);
        result.addAll(relationRes);
        return result;
    }

    public static List<String> relationChecker(IDataModel dataModel, IPageCache pageCache) {
        List<String> res = new ArrayList();
        // Each row names a parent and a child entity alias. The pair, written as "parent:child",
        // is the key for that row's conditions in the cached map.
        DynamicObjectCollection dynColl = dataModel.getEntryEntity("queryrelationenrtry");
        Iterator relationIterator = dynColl.iterator();

        while (relationIterator.hasNext()) {
            DynamicObject dyc = (DynamicObject) relationIterator.next();
            String parentAlias = dyc.getString("parententityalias");
            String childAlias = dyc.getString("childentityalias");
            // The cached value is JSON whose keys are alias pairs and whose values are lists of
            // maps with parentField, childField and conditionField entries. With no cached value,
            // the row gets the same missing-condition message as a row with an empty list.
            String pageCacheData = pageCache.get("QueryDynSourcePlugInCache");
            if (pageCacheData != null) {
                HashMap<String, List> queryDataMap = (HashMap) SerializationUtils.fromJsonString(pageCacheData, Map.class);
                List<LinkedHashMap<String, String>> conditionList = queryDataMap.get(parentAlias + ":" + childAlias);
                if (conditionList != null && conditionList.size() > 0) {
                    // Messages use i + 1, so condition rows are numbered from 1 for the user.
                    int size = conditionList.size();

                    for (int i = 0; i < size; ++i) {
                        LinkedHashMap<String, String> joinCondMap = (LinkedHashMap) conditionList.get(i);
                        String parentField = joinCondMap.get("parentField");
                        String childField = joinCondMap.get("childField");
                        String[] parentPropNames = StringUtils.split(parentField, true, new char[]{'.'});
                        String[] childPropNames = StringUtils.split(childField, true, new char[]{'.'});
                        // Depth counts the dot-separated segments, so "a.b.c" is allowed and
                        // "a.b.c.d", with four segments, is reported. The row is still
                        // type-checked after a depth message.
                        if (parentPropNames.length > 3 || childPropNames.length > 3) {
                            res.add(String.format(ResManager.loadKDString("实体关联条件第%s行：关联属性层级超过3层，不允许关联", "HRQueryDynSourceValid_16", "hrmp-hrcs-formplugin", new Object[0]), i + 1));
                        }

                        // A false result gives one of two messages. The first row must join on
                        // id-like or basedata fields, while later rows must have matching types or
                        // valid literals. checkFieldProp may already have added its own
                        // like-condition message for the same row.
                        if (!checkFieldProp(parentField, parentAlias, childField, childAlias, dataModel, i, res, joinCondMap.get("conditionField"))) {
                            if (i == 0) {
                                res.add(ResManager.loadKDString("实体关联条件第1行：关联属性只支持id或者基础资料类型字段", "HRQueryDynSourceValid_13", "hrmp-hrcs-formplugin", new Object[0]));
                            } else {
                                res.add(String.format(ResManager.loadKDString("实体关联条件第%s行：关联属性类型与值不匹配", "HRQueryDynSourceValid_14", "hrmp-hrcs-formplugin", new Object[0]), i + 1));
                            }
                        }
                    }
                } else {
                    res.add(String.format(ResManager.loadKDString("%1$s%2$s%3$s 未设置关联条件", "HRQueryDynSourceValid_12", "hrmp-hrcs-formplugin", new Object[0]), parentAlias, ":", childAlias));
                }
            } else {
                res.add(String.format(ResManager.loadKDString("%1$s%2$s%3$s 未设置关联条件", "HRQueryDynSourceValid_12", "hrmp-hrcs-formplugin", new Object[0]), parentAlias, ":", childAlias));
            }
        }

        return res;
    }

    /**
     * True only for basedata, long, bigint, text and varchar properties. A null property is an
     * instance of none of them, so an unresolved field yields false.
     */
    private static <T> boolean enableFieldProp(T t) {
        return !(t instanceof BasedataProp) && !(t instanceof LongProp) && !(t instanceof BigIntProp) && !(t instanceof TextProp) && !(t instanceof VarcharProp) ? false : true;
    }

    /**
     * Row 0 needs both sides to be key-capable properties. Later rows need both properties with
     * the same type, or a parent property compared against literal values in childField. The
     * getEntityNumberByAlias call at its start discards its result.
     */
    private static boolean checkFieldProp(String parentField, String parentAlias, String childField, String childAlias, IDataModel dataModel, int line, List<String> message, String conditionField) {
        getEntityNumberByAlias(childAlias, dataModel);
        // If the parent path starts with the child alias, for example "c.name" with child alias
        // "c", the parent field is looked up in the child entity instead.
        Optional<String> first = Arrays.stream(parentField.split("\\.")).findFirst();
        if (first.isPresent() && first.get().equals(childAlias)) {
            parentAlias = childAlias;
        }

        IDataEntityProperty parentProp = getFieldProp(parentField, parentAlias, dataModel);
        IDataEntityProperty childProp = getFieldProp(childField, childAlias, dataModel);
        // A first row that fails this test falls through to the final false, since line is not
        // above 0.
        if (line == 0 && enableFieldProp(parentProp) && enableFieldProp(childProp)) {
            return true;
        } else if (line > 0) {
            // Equal property types, such as two Long properties, count as a match whatever the
            // field names are.
            if (Objects.nonNull(parentProp) && Objects.nonNull(childProp) && parentProp.getPropertyType().equals(childProp.getPropertyType())) {
                return true;
            } else {
                // No matching child property: the child field holds literal values compared against the parent property
                if (Objects.nonNull(parentProp) && Objects.isNull(childProp)) {
                    // Types that are String or whose simple name ends in String, such as
                    // ILocaleString, may use like. This message is only added and does not by
                    // itself make the result false.
                    if ((conditionField.equals("like") || conditionField.equals("not like")) && !parentProp.getPropertyType().equals(String.class) && !parentProp.getPropertyType().getSimpleName().endsWith("String")) {
                        message.add(String.format(ResManager.loadKDString("实体关联条件第%s行：非字符串类型不能使用包含条件", "HRQueryDynSourceValid_15", "hrmp-hrcs-formplugin", new Object[0]), line + 1));
                    }

                    return validateProperty(parentProp, childField);
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * childField may hold several comma-separated literals, for example "1, 2, 3". Each trimmed
     * literal is checked by the first type rule that applies, and the first failing literal gives
     * false. If no rule applies, the values are accepted.
     */
    private static boolean validateProperty(IDataEntityProperty parentProp, String childField) {
        String[] childFieldValues = StringUtils.split(childField, true, new char[]{','});

        for (int i = 0; i < childFieldValues.length; ++i) {
            String childFieldValue = childFieldValues[i].trim();
            ValidateType[] validateTypes = ValidateType.values();
            int typeCount = validateTypes.length;

            for (int j = 0; j < typeCount; ++j) {
                ValidateType validateType = validateTypes[j];
                // The first enum constant whose class equals the property type decides the rule.
                // For a Long property, the literal "-5" passes LONG_TYPE and "5a" fails.
                if (validateType.getValidateName().equals(parentProp.getPropertyType())) {
                    if (!ValidateType.validate(validateType, childFieldValue)) {
                        return false;
                    }
                    break;
                }

                // Basedata properties are typed as DynamicObject, which matches no constant, so
                // the referenced id property decides. A long id needs a literal such as "1001".
                // Any other id type rejects a literal that wholly matches the STRING_TYPE pattern.
                if (parentProp.getPropertyType().equals(DynamicObject.class) && parentProp instanceof BasedataProp) {
                    BasedataProp parentBasedataProp = (BasedataProp) parentProp;
                    if (parentBasedataProp.getRefIdProp().getPropertyType().getSimpleName().equalsIgnoreCase("long")) {
                        if (!Pattern.matches(ValidateType.LONG_TYPE.getValidateRules(), childFieldValue)) {
                            return false;
                        }
                        break;
                    }

                    if (Pattern.matches(ValidateType.STRING_TYPE.getValidateRules(), childFieldValue)) {
                        return false;
                    }
                    break;
                }
            }
        }

        // Also reached when the property type matches no constant and is not basedata, since then
        // no literal is ever checked.
        return true;
    }

    /**
     * Only the last path segment is matched, so "org.id" looks for a property named id. The
     * earlier segments are not followed through the entities they name.
     */
    private static IDataEntityProperty getFieldProp(String field, String fieldAlias, IDataModel dataModel) {
        String[] propNames = StringUtils.split(field, true, new char[]{'.'});
        String fieldValue = null;
        // If splitting yields no segments, the whole field text is used as the property name.
        if (propNames.length == 0) {
            fieldValue = field;
        } else {
            fieldValue = propNames[propNames.length - 1];
        }

        String entityNumber = getEntityNumberByAlias(fieldAlias, dataModel);
        // The alias is expected to resolve to an entity number. An unknown alias gives a null
        // number here, and then no property.
        if (entityNumber == null) {
            return null;
        }
        // The first match in iteration order wins. It can be a top-level property, a property
        // inside an entry's item type, or the entry property itself when its name matches while
        // its items are being scanned.
        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        Iterator propIterator = properties.iterator();

        while (propIterator.hasNext()) {
            IDataEntityProperty dtProp = (IDataEntityProperty) propIterator.next();
            if (dtProp instanceof EntryProp) {
                EntryProp entryProp = (EntryProp) dtProp;
                IDataEntityType entryEntitytype = entryProp.getItemType();
                DataEntityPropertyCollection entryProperties = entryEntitytype.getProperties();
                Iterator entryPropIterator = entryProperties.iterator();

                while (entryPropIterator.hasNext()) {
                    IDataEntityProperty entryDtProp = (IDataEntityProperty) entryPropIterator.next();
                    if (entryDtProp.getName().equals(fieldValue)) {
                        return entryDtProp;
                    }

                    if (dtProp.getName().equals(fieldValue)) {
                        return dtProp;
                    }
                }
            } else if (dtProp.getName().equals(fieldValue)) {
                return dtProp;
            }
        }

        return null;
    }

    /**
     * Looks in the entity rows first and falls back to the main entity. Returns null when neither
     * has the alias, and always returns null for a null alias.
     */
    private static String getEntityNumberByAlias(String entityAlias, IDataModel dataModel) {
        String entityNumber = null;
        String curEntityAlias;
        if (!StringUtils.isEmpty(entityAlias)) {
            DynamicObjectCollection dynColl = dataModel.getEntryEntity("queryentityentry");
            Iterator iterator = dynColl.iterator();

            while (iterator.hasNext()) {
                DynamicObject dynObj = (DynamicObject) iterator.next();
                curEntityAlias = dynObj.getString("entityalias");
                if (entityAlias.equals(curEntityAlias)) {
                    entityNumber = dynObj.getString("entitynumber");
                    // If aliases repeat, the first row with the alias wins.
                    break;
                }
            }
        }

        // Reached only when no entity row matched, which includes an empty alias that skipped the
        // row search.
        if (entityNumber == null && entityAlias != null) {
            curEntityAlias = (String) dataModel.getValue("mainentityalias");
            if (curEntityAlias != null && entityAlias.equals(curEntityAlias)) {
                // The main entity field holds an object whose number field is used as the entity
                // number.
                DynamicObject mainEntity = (DynamicObject) dataModel.getValue("mainentityname");
                if (mainEntity != null) {
                    entityNumber = mainEntity.getString("number");
                }
            }
        }

        return entityNumber;
    }

    /**
     * Each constant pairs a class, compared with a property's type, with a regex that a literal of
     * that type must wholly match, since callers use Pattern.matches.
     */
    private enum ValidateType {
        DATE_TYPE("\\d\\d\\d\\d-\\d\\d-\\d\\d*", Date.class),
        BIG_DECIMAL_TYPE("^[0-9]+(.[0-9]{2})?$", BigDecimal.class),
        INTEGER_TYPE("^-?\\d+$", Integer.class),
        LONG_TYPE("^-?\\d+$", Long.class),
        I_LOCALE_STRING_TYPE("", ILocaleString.class),
        // Keywords and characters that a string value must not consist of
        STRING_TYPE("\\b(and|exec|insert|select|drop|grant|alter|delete|update|count|chr|mid|master|truncate|char|declare|or)\\b|(\\*|;|\\+)", String.class);

        private Class<?> validateName;
        private String validateRules;

        private ValidateType(String validateRules, Class<?> validateName) {
            this.validateName = validateName;
            this.validateRules = validateRules;
        }

        public Class<?> getValidateName() {
            return this.validateName;
        }

        private void setValidateName(Class<?> validateName) {
            this.validateName = validateName;
        }

        public String getValidateRules() {
            return this.validateRules;
        }

        private void setValidateRules(String validateRules) {
            this.validateRules = validateRules;
        }

        /**
         * String and ILocaleString literals must be wrapped in single quotes, for example 'abc'.
         * The text inside the quotes must also not match the STRING_TYPE pattern. An unquoted value fails.
         * Every other type only has to fully match its own rule.
         */
        public static boolean validate(ValidateType validateType, String childField) {
            // For INTEGER_TYPE, "42" and "-7" pass and "4.2" fails. For STRING_TYPE, "'abc'"
            // passes, while "'select'" fails because the whole inner text is a listed keyword.
            if (!validateType.validateName.equals(String.class) && !validateType.validateName.equals(ILocaleString.class)) {
                return Pattern.matches(validateType.validateRules, childField);
            } else {
                if (childField.endsWith("'") && childField.startsWith("'")) {
                    return !Pattern.matches(STRING_TYPE.getValidateRules(), childField.substring(1, childField.length() - 1));
                } else {
                    return false;
                }
            }
        }
    }
}
