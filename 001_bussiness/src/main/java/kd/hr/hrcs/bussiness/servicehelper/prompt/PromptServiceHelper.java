/*
 * Resolves the prompt text shown for a form control. Enabled rules for an entity and control are
 * read from hrcs_promptrule, and each rule entry's stored filter condition is evaluated in memory
 * against a data model; entries that fail are dropped. Each surviving entry points at a prompt in
 * hrcs_prompt, whose text comes either from locale strings on the prompt or from the
 * hrcs_promptcontent row for the current language. In the rule-driven lookups, tagged placeholders
 * in that text are then resolved: ② tags call a business service, ① tags become formatted field
 * values from the data model, and in plain-text mode ③ and ④ tags are removed. Batch variants do
 * the same work keyed by entity number and then by control, and further helpers look up prompts,
 * extension forms and apps.
 */
package kd.hr.hrcs.bussiness.servicehelper.prompt;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.util.CompareUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * Holds no instance state apart from the shared logger; every method builds its own
 * HRBaseServiceHelper, so no query result is reused between calls.
 */
public class PromptServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(PromptServiceHelper.class);

    /**
     * 控件获取提示内容
     */
    public static List<String> controlGetPromptContent(String entityId, String controlId) {

        // Receives one element per rule entry, in entry order; an element is null when neither the
        // prompt nor its content row yields text.
        List<String> contentList = Lists.newArrayListWithExpectedSize(16);
        HRBaseServiceHelper ruleHelper = new HRBaseServiceHelper("hrcs_promptrule");
        // Sorting by modifytime descending makes queryOne return the most recently modified
        // enabled rule when several match the same entity and control.
        DynamicObject rule = ruleHelper.queryOne("entryentity,entryentity.entryprompt", new QFilter[]{
                new QFilter("businessobject.number", "=", entityId).and("controlnumber", "=", controlId)
                        .and("enable", "=", "1")}, "modifytime desc");
        HRBaseServiceHelper contentHelper = new HRBaseServiceHelper("hrcs_promptcontent");
        // When no enabled rule exists, the method returns the empty list without querying content.
        if(Objects.nonNull(rule)) {
            DynamicObjectCollection entry = rule.getDynamicObjectCollection("entryentity");

            Set<Long> promptIdSet = Sets.newHashSetWithExpectedSize(entry.size());
            Map<Long, String> selectContentMap = Maps.newHashMapWithExpectedSize(entry.size());
            // Collects every prompt id of the rule so that the content rows can be fetched with a
            // single query instead of one query per entry.
            addPrompt(promptIdSet, selectContentMap, entry);

            // Only rows whose locale number equals the current language name are loaded, so a
            // prompt with no row in that language ends up with no content list.
            DynamicObject[] results = contentHelper.query("promptcontent,syscontent,prompt", new QFilter[]{
                    (new QFilter("prompt", "in", promptIdSet)).and("locale.number", "=", Lang.get().name())
            });
            // Groups content rows by prompt id; only the first row of each group is read below.
            Map<Long, List<DynamicObject>> promptMap = Arrays.stream(results)
                    .collect(Collectors.groupingBy(et -> et.getLong("prompt")));

            for(DynamicObject ruleEntry: entry) {
                DynamicObject prompt = ruleEntry.getDynamicObject("entryprompt");
                long promptId = ruleEntry.getLong("entryprompt.id");
                String selContent = prompt.getString("selectcontent");
                String langType = prompt.getString("langtype");
                ILocaleString promptLangContent = prompt.getLocaleString("promptlangcontent");
                ILocaleString sysLangContent = prompt.getLocaleString("syslangcontent");
                // Is null when the prompt had no content row in the current language.
                List<DynamicObject> contents = promptMap.get(promptId);

                String content = null;
                // 引用系统
                if("1".equals(selContent)) {
                    // For a system-referenced prompt, a non-blank locale string on the prompt
                    // itself takes precedence; the content table's syscontent is only the
                    // fallback.
                    if(isMulLangEmpty(sysLangContent)) {
                        if(!CollectionUtils.isEmpty(contents)) {
                            content = contents.get(0).getString("syscontent");
                        }
                    } else {
                        content = sysLangContent.getLocaleValue();
                    }
                } else {   // 自定义
                    // Custom prompts with langtype "1" keep their text in the content table; any
                    // other langtype reads the prompt's own locale string. Unlike the rule-driven
                    // lookups below, this path neither evaluates entry filters nor resolves
                    // placeholders.
                    if("1".equals(langType)) {  // 多语言，取提示内容表的值
                        if(!CollectionUtils.isEmpty(contents)) {
                            content = contents.get(0).getString("promptcontent");
                        }
                    } else {
                        content = promptLangContent.getLocaleValue();
                    }
                }

                // Null is added as well, so the list length always equals the number of rule
                // entries.
                contentList.add(content);
            }
        }

        return contentList;
    }

    public static List<String> queryPromptContent(String entityId, String controlKey, DynamicObject dataModel) {
        // The map's insertion order follows the rule entries, so the returned list keeps that
        // order, with one element per distinct prompt id.
        Map<Long, String> promptIdAndContent = queryPromptIdAndContent(entityId, controlKey, dataModel);
        List<String> contentString = Lists.newArrayList(promptIdAndContent.values());
        if(LOGGER.isInfoEnabled()) {
            LOGGER.info("Result contentString : " + contentString);
        }
        return contentString;
    }

    /**
     * @param controlMap key : billNum    value : controlKeySet
     * @param dataModelMap query参数的值
     * @return Map-key为billNo,value中Map内-key为控件的标识,value为当前控件的提示内容
     */
    public static Map<String, Map<String, Set<String>>> queryPromptContent(Map<String, Set<String>> controlMap,
                                                                          Map<String, DynamicObject> dataModelMap) {
        // Passing false selects the marked-up content fields rather than their plain-text copies.
        return queryContent(controlMap, dataModelMap, false);
    }

    public static DynamicObject queryPromptRules(String entityNum, String controlKey) {
        HRBaseServiceHelper ruleHelper = new HRBaseServiceHelper("hrcs_promptrule");
        // No sort order is given here, unlike controlGetPromptContent, and the loaded fields
        // include the serialized entry rules that judgeFilterRule evaluates.
        return ruleHelper.queryOne("entryentity.entryrule,entryentity.entryprompt,businessobject.number,modifytime"
                , new QFilter[]{
                new QFilter("businessobject.number", "=", entityNum).and("controlnumber", "=", controlKey).and("enable", "=", "1")
        });
    }

    /**
     * 批量根据实体和规则标识查询提示规则
     * @param controlMap key : 实体id  value : 控件规则标识
     * @return 提示规则集合  key : 实体id  value : map(key : 控件标识  value : 提示规则DyObj)
     */
    public static Map<String, Map<String, DynamicObject>> queryPromptRules(Map<String, Set<String>> controlMap) {
        Map<String, Map<String, DynamicObject>> resultsMap = Maps.newHashMapWithExpectedSize(controlMap.size());
        HRBaseServiceHelper ruleHelper = new HRBaseServiceHelper("hrcs_promptrule");
        // One query loads every enabled rule for all requested entity numbers; control filtering
        // happens in memory below.
        DynamicObject[] results = ruleHelper.query("entryentity.entryrule,entryentity.entryprompt,businessobject.number," +
                        "modifytime,controlnumber"
                , new QFilter[]{
                new QFilter("businessobject.number", "in", controlMap.keySet()).and("enable", "=", "1")
        });

        // A missing or empty control set for an entity keeps every rule of that entity; otherwise
        // a rule is kept only when its control number is in the set.
        Arrays.stream(results).filter(result -> {
            Set<String> controlSet = controlMap.get(result.getString("businessobject.number"));
            return CollectionUtils.isEmpty(controlSet) || controlSet.contains(result.getString("controlnumber"));
        }).forEach(result -> {
            String entityNum = result.getString("businessobject.number");
            String controlNum = result.getString("controlnumber");
            // getOrDefault plus put creates the inner map on first use; if two enabled rules share
            // an entity and a control, the one later in the query result replaces the earlier.
            Map<String, DynamicObject> ruleMap = resultsMap.getOrDefault(entityNum, Maps.newHashMapWithExpectedSize(16));
            ruleMap.put(controlNum, result);
            resultsMap.put(entityNum, ruleMap);
        });

        return resultsMap;
    }

    public static Map<Long, String> queryPromptIdAndContent(String entityId, String controlKey, DynamicObject dataModel) {
        LOGGER.info("PromptServiceHelper.queryPromptIdAndContent -- entityId : {},controlKey : {}",entityId,controlKey);
        // The returned entries have already passed their filter conditions against dataModel.
        DynamicObjectCollection ruleEntry = queryRuleEntry(entityId, controlKey, dataModel);

        Set<Long> promptIdSet = Sets.newHashSetWithExpectedSize(ruleEntry.size());
        Map<Long, String> selectContentMap = Maps.newHashMapWithExpectedSize(ruleEntry.size());
        addPrompt(promptIdSet, selectContentMap, ruleEntry);

        DynamicObject[] contentDys = queryContentByPrompt(promptIdSet);
        // Assumes at most one content row per prompt in the current language; Collectors.toMap
        // throws IllegalStateException on a duplicate prompt id.
        Map<Long, DynamicObject> promptIdAndContent = Arrays.stream(contentDys).collect(Collectors.toMap(dy -> dy.getLong("prompt"), dy -> dy));
        // A LinkedHashMap keeps rule-entry order; a prompt repeated in several entries keeps its
        // first position, and its value is overwritten by the later entry.
        Map<Long, String> resultMap = Maps.newLinkedHashMapWithExpectedSize(promptIdAndContent.size());
        for (DynamicObject entry : ruleEntry) {
            DynamicObject entryPrompt = entry.getDynamicObject("entryprompt");
            long promptId = entry.getLong("entryprompt.id");
            DynamicObject contentDyn = promptIdAndContent.get(promptId);
            // false selects the marked-up content; getContent also resolves ② and ① placeholders
            // against dataModel.
            String content = getContent(entryPrompt, contentDyn, entityId, dataModel, false);
            resultMap.put(promptId, content);
        }
        return resultMap;
    }

    /**
     * 获取提示内容文本
     * @param entityId 实体主键
     * @param controlKey 控件key
     */
    public static List<String> queryPromptForString(String entityId, String controlKey, DynamicObject dataModel){
        // Any blank id or key, or a null data model, skips every query and yields an empty list.
        if (!StringUtils.isEmpty(entityId) && !StringUtils.isEmpty(controlKey) && !Objects.isNull(dataModel)){
            if (LOGGER.isInfoEnabled()){
                LOGGER.info("entityId : "+entityId+",controlKey : " + controlKey);
            }
            DynamicObjectCollection ruleEntry = queryRuleEntry(entityId, controlKey, dataModel);

            Set<Long> promptIdSet = Sets.newHashSetWithExpectedSize(ruleEntry.size());
            Map<Long, String> selectContentMap = Maps.newHashMapWithExpectedSize(ruleEntry.size());
            addPrompt(promptIdSet, selectContentMap, ruleEntry);

            // Loads only the plain-text columns, which is all getContent reads when isContentText
            // is true.
            DynamicObject[] contentDys = queryStringContentByLanguageAndPrompt(promptIdSet);

            Map<Long, DynamicObject> promptIdAndContent = Arrays.stream(contentDys)
                    .collect(Collectors.toMap(dy -> dy.getLong("prompt"), dy -> dy));
            // Unlike the map-based lookup, repeated prompts are not merged: each surviving entry
            // adds one element.
            List<String> resultList = Lists.newArrayListWithExpectedSize(promptIdAndContent.size());
            for (DynamicObject entry : ruleEntry) {
                DynamicObject entryPrompt = entry.getDynamicObject("entryprompt");
                long promptId = entry.getLong("entryprompt.id");
                DynamicObject contentDy = promptIdAndContent.get(promptId);
                // true makes getContent read contenttext or syscontenttext and strip ③ and ④ tags
                // before resolving placeholders.
                String content = getContent(entryPrompt, contentDy, entityId, dataModel, true);
                resultList.add(content);
            }
            return resultList;
        }
        return Lists.newArrayListWithExpectedSize(16);
    }

    /**
     * @param controlMap key : billNum    value : controlKeySet
     * @param dataModelMap query参数的值
     * @return Map-key为billNo,value中Map内-key为控件的标识,value为当前控件的提示内容
     */
    public static Map<String, Map<String, Set<String>>> queryPromptForString(Map<String, Set<String>> controlMap,
                                                                             Map<String, DynamicObject> dataModelMap) {
        // Passing true returns plain-text content with ③ and ④ tags stripped.
        return queryContent(controlMap, dataModelMap, true);
    }

    /**
     * @param controlMap key : billNum    value : controlKeySet
     * @param dataModelMap query参数的值
     * @param isContentText 是否获取纯文本的提示内容
     * @return Map-key为billNo,value中Map内-key为控件的标识,value为当前控件的提示内容
     */
    private static Map<String, Map<String, Set<String>>> queryContent(Map<String, Set<String>> controlMap,
                                                                     Map<String, DynamicObject> dataModelMap,
                                                                     boolean isContentText) {
        LOGGER.info("PromptServiceHelper.queryPromptIdAndContent--controlMap:{}",controlMap);
        // Rules are already filtered per entity against that entity's data model from
        // dataModelMap.
        Map<String, Map<String, DynamicObjectCollection>> ruleEntryMap = queryRuleEntry(controlMap, dataModelMap);
        Map<String, Map<String, Set<String>>> resultMap = Maps.newHashMapWithExpectedSize(ruleEntryMap.size());

        // Prompt ids are gathered across all entities and controls so that a single content query
        // serves the whole batch.
        Set<Long> promptIdSet = Sets.newHashSetWithExpectedSize(16);
        Map<Long, String> selectContentMap = Maps.newHashMapWithExpectedSize(16);
        ruleEntryMap.forEach((key, value) -> value.values().forEach(ruleEntry -> {
            addPrompt(promptIdSet, selectContentMap, ruleEntry);
        }));

        DynamicObject[] contentDys = queryContentByPrompt(promptIdSet);
        // Keys are the prompt id as a string, which is why the lookup below converts the long id
        // with String.valueOf; a duplicate prompt id makes toMap throw IllegalStateException.
        Map<String, DynamicObject> promptIdAndContent = Arrays.stream(contentDys)
                .collect(Collectors.toMap(dy -> dy.getString("prompt"), dy -> dy));

        ruleEntryMap.forEach((key, value) -> {
            Map<String, Set<String>> contentMap = Maps.newHashMapWithExpectedSize(value.size());
            value.forEach((control, ruleEntry) -> {
                // A HashSet drops identical texts and does not keep rule-entry order, so a control
                // with two prompts resolving to the same text yields one element.
                Set<String> contentSet = Sets.newHashSetWithExpectedSize(ruleEntry.size());
                ruleEntry.forEach(row -> {
                    DynamicObject entryPrompt = row.getDynamicObject("entryprompt");
                    long promptId = row.getLong("entryprompt.id");
                    DynamicObject contentDy = promptIdAndContent.get(String.valueOf(promptId));
                    // Placeholders are resolved against the data model registered for this entity
                    // number.
                    String content = getContent(entryPrompt, contentDy, key, dataModelMap.get(key), isContentText);
                    contentSet.add(content);
                });
                contentMap.put(control, contentSet);
            });
            resultMap.put(key, contentMap);
        });

        return resultMap;
    }

    private static DynamicObjectCollection queryRuleEntry(String entityId, String controlKey, DynamicObject dataModel) {
        // Loads the enabled rule for the entity and control; the entry filters are applied
        // afterwards.
        DynamicObject ruleDys = queryPromptRules(entityId, controlKey);
        LOGGER.info("PromptServiceHelper.queryPromptIds -- ruleDys : {}",ruleDys);
        if(Objects.isNull(ruleDys)) {
            // A missing rule becomes an empty collection, so callers iterate without a null check.
            return new DynamicObjectCollection();
        }
        // judgeFilterRule removes failing entries from the rule's own entry collection and returns
        // that same collection.
        DynamicObjectCollection ruleEntryDys = judgeFilterRule(dataModel, ruleDys);
        LOGGER.info("PromptServiceHelper.queryPromptIds -- ruleEntryDys : {}",ruleEntryDys);
        return ruleEntryDys;
    }

    private static Map<String, Map<String, DynamicObjectCollection>> queryRuleEntry(Map<String, Set<String>> controlMap,
                                                                                    Map<String, DynamicObject> dataModelMap) {

        Map<String, Map<String, DynamicObjectCollection>> ruleEntryDysMap =
                Maps.newHashMapWithExpectedSize(controlMap.size());

        // Only entities and controls that have an enabled rule appear in this map, so they are the
        // only keys in the result.
        Map<String, Map<String, DynamicObject>> rulesMap = queryPromptRules(controlMap);
        LOGGER.info("PromptServiceHelper.queryPromptIds--ruleResults:{}", rulesMap);

        rulesMap.forEach((key, value) -> {
            // The data model is chosen per entity number, so each entity's rules are tested
            // against its own record.
            DynamicObject dataModel = dataModelMap.get(key);
            Map<String, DynamicObjectCollection> ruleEntryMap = Maps.newHashMapWithExpectedSize(value.size());
            value.forEach((control, ruleDy) -> {
                DynamicObjectCollection ruleEntryDys = judgeFilterRule(dataModel, ruleDy);
                ruleEntryMap.put(control, ruleEntryDys);
            });

            ruleEntryDysMap.put(key, ruleEntryMap);
        });
        LOGGER.info("PromptServiceHelper.queryPromptIds--ruleEntryDys:{}", ruleEntryDysMap);
        return ruleEntryDysMap;
    }

    public static boolean isExists(Long id) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_prompt");
        // Checks for a prompt record with this primary key in hrcs_prompt.
        return serviceHelper.isExists(id);
    }

    public static DynamicObject[] getPrompts(List<Long> pks) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_prompt");
        QFilter[] filters = new QFilter[] {new QFilter("id", "in", pks)};
        // Loads the fields that decide where a prompt's text comes from: selectcontent, langtype
        // and the two locale strings.
        return helper.query("id,number,name,selectcontent,syslangcontent,promptlangcontent,langtype", filters);
    }

    public static DynamicObject[] getPrompts(Set<String> numberSet) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_prompt");
        QFilter[] filters = new QFilter[] {new QFilter("number", "in", numberSet)};
        // Same field set as the id-based lookup, matched by prompt number.
        return helper.query("id,number,name,selectcontent,syslangcontent,promptlangcontent,langtype", filters);
    }

    public static String getContent(Long id) {
        // Wraps the single id in a list to reuse the id-based query; an unknown id leaves content
        // null.
        DynamicObject[] prompts = getPrompts(Lists.newArrayList(id));
        String content = null;
        if (prompts.length > 0) {
            // Content row for the current language, or null when that language has none.
            DynamicObject promptContent = getPromptContent(id);
            DynamicObject prompt = prompts[0];

            String selectContent = prompt.getString("selectcontent");
            ILocaleString promptLangContent = prompt.getLocaleString("promptlangcontent");
            ILocaleString sysLangContent = prompt.getLocaleString("syslangcontent");

            if("1".equals(selectContent)) {
                // System-referenced prompt: falls back to syscontent only when every locale of the
                // prompt's system string is blank and a content row exists; otherwise content
                // stays null.
                if(isMulLangEmpty(sysLangContent) && promptContent != null) {
                    content = promptContent.getString("syscontent");
                } else if(!isMulLangEmpty(sysLangContent)) {
                    content = sysLangContent.getLocaleValue();
                }
            } else {
                String langType = prompt.getString("langtype");
                // Unlike controlGetPromptContent, a langtype "1" prompt with no content row falls
                // back to the prompt's own locale string instead of staying null.
                if("1".equals(langType) && promptContent != null) {
                    content = promptContent.getString("promptcontent");
                } else {
                    content = promptLangContent.getLocaleValue();
                }
            }
        }
        return content;
    }

    public static Map<String, String> getContentAndHtml(Long id) {
        // The returned map holds "content" as plain text and "html" as the marked-up text; it
        // stays empty when the id matches no prompt.
        DynamicObject[] prompts = getPrompts(Lists.newArrayList(id));
        //返回结果
        Map<String, String> resultMap = Maps.newHashMapWithExpectedSize(16);
        if (prompts.length > 0) {
            DynamicObject promptContent = getPromptContent(id);
            DynamicObject prompt = prompts[0];

            String selectContent = prompt.getString("selectcontent");
            ILocaleString promptLangContent = prompt.getLocaleString("promptlangcontent");
            ILocaleString sysLangContent = prompt.getLocaleString("syslangcontent");
            String content = null;
            String html = null;

            if("1".equals(selectContent)) {
                if(isMulLangEmpty(sysLangContent) && promptContent != null) {
                    // Plain text comes from syscontenttext when the prompt's system locale string
                    // is blank everywhere; otherwise from that locale string.
                    content = promptContent.getString("syscontenttext");
                } else if(!isMulLangEmpty(sysLangContent)) {
                    content = sysLangContent.getLocaleValue();
                }

                // The marked-up text is always taken from the content row when one exists,
                // whatever the locale-string precedence chose for the plain text.
                if(promptContent != null){
                    html = promptContent.getString("syscontent");
                }
            } else {
                if(promptContent != null){
                    html = promptContent.getString("promptcontent");
                }

                String langType = prompt.getString("langtype");
                // Custom prompts read contenttext only for langtype "1" with a content row;
                // otherwise the prompt's locale string is used.
                if("1".equals(langType) && promptContent != null) {
                    content = promptContent.getString("contenttext");
                } else {
                    content = promptLangContent.getLocaleValue();
                }
            }

            resultMap.put("content", content);
            resultMap.put("html", html);
        }
        return resultMap;
    }

    /**
     * 根据提示标识集合查询出提示内容集合(带标签)
     */
    private static DynamicObject[] queryContentByPrompt(Set<Long> promptIds) {
        HRBaseServiceHelper contentHelper = new HRBaseServiceHelper("hrcs_promptcontent");
        // Loads both marked-up and plain-text columns for the current language, since getContent
        // may need either.
        return contentHelper.query("promptcontent,prompt,syscontent,contenttext,syscontenttext", new QFilter[]{
                (new QFilter("prompt", "in", promptIds)).and("locale.number", "=", Lang.get().name())
        });
    }

    /**
     * 根据提示标识集合查询出提示内容集合(不带标签)
     */
    private static DynamicObject[] queryStringContentByLanguageAndPrompt(Set<Long> promptIds) {
        HRBaseServiceHelper contentHelper = new HRBaseServiceHelper("hrcs_promptcontent");
        // Only the plain-text columns are loaded; callers must pass isContentText as true so that
        // getContent never reads the marked-up fields.
        return contentHelper.query("contenttext,prompt,syscontenttext", new QFilter[]{
                (new QFilter("prompt", "in", promptIds)).and("locale.number", "=", Lang.get().name())
        });
    }

    /**
     * 匹配规则条件
     */
    private static DynamicObjectCollection judgeFilterRule(DynamicObject dataModel, DynamicObject ruleDy) {
        DynamicObjectCollection ruleEntryColl = ruleDy.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection removeRuleDy = new DynamicObjectCollection();
        // A rule with no entries is returned unchanged.
        if (CollectionUtils.isEmpty(ruleEntryColl)) {// 规则未配置时不做任何处理
            return ruleEntryColl;
        } else {
            ruleEntryColl.forEach(ruleEntryDy -> {
                String filterConditionStr = ruleEntryDy.getString("entryrule");
                // An entry with a blank rule string is never removed, so its prompt always shows.
                if (HRStringUtils.isNotEmpty(filterConditionStr)) {
                    FilterCondition filterCondition = SerializationUtils
                            .fromJsonString(filterConditionStr, FilterCondition.class);
                    // A condition that parses to null or to no filter rows also leaves the entry
                    // in place.
                    if (Objects.nonNull(filterCondition) && !CollectionUtils
                            .isEmpty(filterCondition.getFilterRow())) {
                        // 判断不通过的规则,加入待删除集合
                        compareFilter(dataModel, removeRuleDy, ruleEntryDy, filterCondition,
                                ruleDy.getString("businessobject.number"));
                    }
                }
            });
        }

        // Failing entries are removed only after forEach ends, because removing them while
        // iterating the same collection would break the iteration.
        ruleEntryColl.removeAll(removeRuleDy);
        return ruleEntryColl;
    }

    /**
     * 比较规则条件
     */
    private static void compareFilter(DynamicObject dataModel, DynamicObjectCollection removeRuleDy, DynamicObject rule,
                                      FilterCondition filterCondition, String entityNum) {
        // The condition is compiled against the metadata of the rule's own business object, so its
        // field names must exist on that entity.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNum);
        FilterBuilder filterBuilder = new FilterBuilder(entityType, filterCondition);
        filterBuilder.setUserService(new UserService());

        // A condition that cannot be built is logged and treated as not matching, which removes
        // the entry instead of failing the whole lookup.
        try {
            filterBuilder.buildFilter();
        }catch (Exception e){
            LOGGER.error("filterBuilder build fail, this filterBuilder is :{}",filterCondition);
            removeRuleDy.add(rule);
            return;
        }

        QFilter filter = filterBuilder.getQFilter();

        // The compiled QFilter is evaluated in memory against the data model; no database query is
        // run here.
        if(!judgeFilter(dataModel, filter)) {
            removeRuleDy.add(rule);
        }
    }

    public static Boolean judgeFilter(DynamicObject dataModel, QFilter filter) {
        // Evaluates the root comparison first, then folds in each nested filter from left to right
        // with no operator precedence.
        boolean flag = compareFilter(dataModel, filter);
        List<QFilter.QFilterNest> nests = filter.getNests(false);
        if(CollectionUtils.isNotEmpty(nests)) {
            for(QFilter.QFilterNest nest : nests) {
                // Example: root true with nests [AND false, OR true] gives (true && false) =
                // false, then false || true = true. Short-circuiting skips the recursion when the
                // flag already settles the result.
                flag = nest.isAnd() ? (flag && judgeFilter(dataModel, nest.getFilter()))
                        : (flag || judgeFilter(dataModel, nest.getFilter()));
            }
        }
        return flag;
    }

    private static boolean compareFilter(DynamicObject dataModel, QFilter filter) {
        boolean ruleFlag = false;
        // An express value names another property of the same data model, so the right side is
        // that property's value; otherwise it is the literal stored in the filter.
        Object rightValue = filter.isExpressValue() ? dataModel.get((String)filter.getValue()) : filter.getValue();
        //左边属性的值
        Object leftValue = dataModel.get(filter.getProperty());
        // If either side is null, the condition is false for every operator but "is null" and
        // "is not null". For example, a "!=" rule on an empty field does not match.
        if (!Objects.isNull(leftValue) && !Objects.isNull(rightValue) || filter.getCP().toLowerCase(Locale.ROOT).startsWith("is ")) {
            // Operators are lower-cased with Locale.ROOT, so "LIKE" and "like" match the same case
            // regardless of the server locale.
            switch (filter.getCP().toLowerCase(Locale.ROOT)) {
                case "=":
                    ruleFlag = CompareUtils.compareEquals(leftValue, rightValue);
                    break;
                case ">":
                    ruleFlag = CompareUtils.compareLargeThan(leftValue, rightValue);
                    break;
                case ">=":
                    // ">=" is computed as "not less than", which is true when the values compare
                    // as equal.
                    ruleFlag = !CompareUtils.compareLessThan(leftValue, rightValue);
                    break;
                case "<":
                    ruleFlag = CompareUtils.compareLessThan(leftValue, rightValue);
                    break;
                case "<=":
                    // "<=" is computed as "not greater than", by the same reasoning.
                    ruleFlag = !CompareUtils.compareLargeThan(leftValue, rightValue);
                    break;
                case "!=":
                case "<>":
                    ruleFlag = !CompareUtils.compareEquals(leftValue, rightValue);
                    break;
                case "like":
                // ftlike is evaluated the same way as like, through CompareUtils.compareLike.
                case "ftlike":
                    ruleFlag = CompareUtils.compareLike(leftValue, rightValue);
                    break;
                case "not like":
                    ruleFlag = !CompareUtils.compareLike(leftValue, rightValue);
                    break;
                case "in":
                    ruleFlag = CompareUtils.compareIn(leftValue, rightValue);
                    break;
                case "not in":
                    ruleFlag = !CompareUtils.compareIn(leftValue, rightValue);
                    break;
                // Reached even when a side is null, because the guard above lets any operator
                // starting with "is " through.
                case "is null":
                    ruleFlag = Objects.isNull(dataModel.get(filter.getProperty()));
                    break;
                case "is not null":
                    ruleFlag = Objects.nonNull(dataModel.get(filter.getProperty()));
                    break;
                // An unrecognised operator leaves ruleFlag false, so the entry is treated as not
                // matching.
                default:
                    break;
            }
            return ruleFlag;
        }
        return false;
    }

    /**
     * 拼装提示内容
     */
    public static String parsePromptContent(String entityName,String content,DynamicObject dyn){
        //提示变量
        if(Objects.isNull(content)){
            // Null content stays null so that callers can pass a missing content row straight
            // through.
            return null;
        }
        // Captures the field path between "①#{" and "}#", for example "Dept: ①#{org.name}#" maps
        // the whole tag to "org.name".
        String regex = "①#\\{([^}]*)\\}#" ;
        Pattern pattern = Pattern.compile(regex);
        Matcher m = pattern.matcher(content);
        //匹配结果
        HashMap<String,String> map=new HashMap<>();
        while (m.find()) {
            // Keys are the full tag text, so a tag repeated in the content is stored once, and the
            // later String.replace substitutes every occurrence at once.
            map.put(m.group(0),m.group(1));
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("before content::::::" + content);
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("hintmap::::::" + map);
        }
        // The entity metadata resolves top-level property types; dotted paths are handled
        // separately inside propBaseDadta.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityName);
        content = propBaseDadta(content, dyn, map, mainType);

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("after content::::::" + content);
        }
        return content;
    }

    /**
     * 解析自定义变量
     */
    public static String parseDiyVariable(String content){
        // A null content is passed through as null.
        if(Objects.isNull(content)) {
            return null;
        }

        // The reluctant match ends each tag at the first "}#", so adjacent tags are matched
        // separately. The group must look like prefix|json|suffix.
        Pattern pattern = Pattern.compile("②#\\{([\\s\\S]*?)}#");
        Matcher matcher = pattern.matcher(content);
        // The matcher keeps scanning the original string while content is rewritten, and replace
        // removes every identical tag at once, so a repeated tag is resolved on its first match.
        while(matcher.find()){
            String group = matcher.group(1);
            int firstIndex = group.indexOf('|');
            int lastIndex = group.lastIndexOf('|');

            if(firstIndex == -1 || firstIndex == lastIndex){
                // 若字符串不存在 | 或者 | 只有一个则该标签全部不符合格式，要求都删除
                content = content.replace(matcher.group(), "");
                continue;
            }

            // The JSON service description lies between the first and last bars, for example "Hi
            // |{...}| end" gives "{...}".
            String diyVar = group.substring(firstIndex + 1, lastIndex);
            if(StringUtils.isEmpty(diyVar)) {
                content = content.replace(matcher.group(), "");
                continue;
            }

            Map<String,String> map;
            try{
                // The description must parse to a string map; a parse failure is logged and the
                // tag is removed.
                map = kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(diyVar, Map.class);
            }catch (RuntimeException ex){
                LOGGER.error(ex.getMessage());
                content = content.replace(matcher.group(), "");
                continue;
            }
            if(StringUtils.isEmpty(map.get("cloudId")) || StringUtils.isEmpty(map.get("appId")) || StringUtils.isEmpty(map.get("serviceName")) || StringUtils.isEmpty(map.get("methodName"))){ // 如果缺少Java服务的必要属性，则该标签全部删除
                content = content.replace(matcher.group(), "");
                continue;
            }

            String result;
            try{
                // The service is called with the single "param" value, which may be absent; only
                // KDException is handled here, and any other exception, including a non-String
                // result failing the cast, propagates.
                result = (String) HRMServiceHelper.invokeBizService(map.get("cloudId"), map.get("appId"), map.get("serviceName"), map.get("methodName"), new Object[]{ map.get("param") });
            }catch (KDException ex){
                // 如果当前的Java服务调用失败，删除标签
                content = content.replace(matcher.group(), "");
                continue;
            }

            if(StringUtils.isEmpty(result)){
                // 如果反回值不存在，则删除
                content = content.replace(matcher.group(), "");
                continue;
            }

            // Text after the last bar becomes the suffix; a bar at the very end gives an empty
            // suffix.
            String behindText = lastIndex == group.length() - 1 ? "" : group.substring(lastIndex + 1);
            // Example: group "Hi |{...}| end" with service result "X" becomes "Hi X end".
            String parsedVir = group.substring(0, firstIndex) + result + behindText;
            content = content.replace(matcher.group(), parsedVir);
        }

        return content;
    }

    public static DynamicObject getPromptContent(Long promptId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_promptcontent");
        // Both filters must hold, so this returns the content row of the prompt in the current
        // language, or null if there is none.
        return serviceHelper.queryOne("prompt,promptcontent,contenttext,syscontent,syscontenttext"
                ,new QFilter[]{
                        new QFilter("prompt","=",promptId),
                        new QFilter("locale.number","=", Lang.get().name())
                }
        );
    }

    public static DynamicObject getPrompt(String number) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_prompt");
        // Loads the prompt by number with queryOriginalOne, reading only id, number, name and
        // selectcontent.
        return serviceHelper.queryOriginalOne("id,number,name,selectcontent", new QFilter("number", "=", number));
    }

    public static DynamicObject[] getExtForms(String originId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_formmeta");
        // Finds form metadata rows whose masterid is the given id, which includes every extension
        // of that form.
        return serviceHelper.query("id,masterid,inheritpath", new QFilter[]{new QFilter("masterid", "=", originId)});
    }

    /**
     * 获取扩展实体标识，如果不存在则返回原始实体标识
     */
    public static String getExtEntityId(String originId) {
        // Every form row whose masterid is the given id is a candidate.
        DynamicObject[] extForms = getExtForms(originId);
        // The longest inheritpath is taken as the deepest extension, and its id is returned.
        Optional<DynamicObject> lastExtForm = Arrays.stream(extForms)
                .max(Comparator.comparingInt(x -> x.getString("inheritpath").length()));

        String entityId;
        if (lastExtForm.isPresent()) {
            entityId = lastExtForm.get().getString("id");
        } else {
            // With no row for the master id, the original id is returned unchanged.
            entityId = originId;
        }

        return entityId;
    }

    public static DynamicObject[] getExtApps(String originId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
        // Same lookup as getExtForms, over business application records.
        return serviceHelper.query("id,masterid,inheritpath", new QFilter[]{new QFilter("masterid", "=", originId)});
    }

    public static void setFieldVisible(IFormView view, DynamicObject busObj) {
        if (busObj != null) {
            String number = busObj.getString("number");
            // The entity type is resolved from the business object's number.
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(number);
            String alias = dataEntityType.getAlias();
            // The field is shown only when the entity type has a non-empty alias, and it is hidden
            // when no business object is selected.
            view.setVisible(HRStringUtils.isNotEmpty(alias), "selectfield");
        } else {
            view.setVisible(false, "selectfield");
        }
    }

    public static boolean isMulLangEmpty(ILocaleString localeString) {
        // A null string or one whose locales are all blank counts as empty; a single non-blank
        // locale makes it non-empty.
        boolean isEmpty = true;
        if(localeString != null) {
            for (Map.Entry<String, String> entry : localeString.entrySet()) {
                if (!HRStringUtils.isEmpty(entry.getValue())) {
                    isEmpty = false;
                }
            }
        }
        return isEmpty;
    }

    private static String propBaseDadta(String content, DynamicObject dyn, HashMap<String, String> map, MainEntityType mainType) {
        for (Map.Entry<String, String> resultEntry : map.entrySet()) {
            Object prop = null;
            // The whole path is looked up as a top-level property, so a dotted path such as
            // "org.name" misses here and goes to the last branch.
            prop = mainType.getProperties().get(resultEntry.getValue());
            if (!Objects.isNull(prop)) {
                //替换提示变量
                content = replaceProp(content, resultEntry, prop, dyn);
            } else if (!resultEntry.getValue().contains(".")) {
                // An unknown top-level name has no value to show, so its tag is removed.
                content = content.replace(resultEntry.getKey(), "");
            } else {
                try {
                    String fieldStr = resultEntry.getValue();
                    String[] fieldStrs = fieldStr.split("\\.");
                    String value = "";
                    // For a two-segment path the property is read from the referenced object's own
                    // metadata so that a combo field can show its caption instead of its stored
                    // value.
                    if (fieldStrs.length == 2) {
                        IDataEntityProperty property = dyn.getDynamicObject(fieldStrs[0]).getDataEntityType()
                                .getProperties().get(fieldStrs[1]);
                        if (property instanceof ComboProp) {
                            value = ((ComboProp) property).getItemByName(dyn.getString(resultEntry.getValue()));
                            content = content.replace(resultEntry.getKey(), value);
                            continue;
                        }
                    }
                    // Other dotted paths use the raw string value, and null becomes empty text.
                    value = dyn.getString(resultEntry.getValue()) == null ? "" : dyn.getString(resultEntry.getValue());
                    content = content.replace(resultEntry.getKey(), value);
                } catch (RuntimeException exception) {
                    LOGGER.error("getContent:", exception);
                    content = content.replace(resultEntry.getKey(), "");
                }
            }
        }
        return content;
    }

    private static String replaceProp(String content, Map.Entry<String, String> resultEntry, Object prop, DynamicObject dyn) {
        // Reads the value by the same field name that matched the property.
        Object value = dyn.get(resultEntry.getValue());
        // A null value removes the tag whatever the property type.
        if(Objects.isNull(value)){
            content = content.replace(resultEntry.getKey(), "");
            return content;
        }
        // The first matching instanceof branch wins, so reordering these checks changes the
        // formatting for a property that matches several of them.
        if (prop instanceof BillStatusProp) {
            String statusVar = getStatusCaption((BillStatusProp) prop, value.toString());
            content = content.replace(resultEntry.getKey(), statusVar);
        } else if (prop instanceof DateTimeProp) {
            content = setContentByDateTime(content, resultEntry, (DateTimeProp) prop,value);
        } else if (prop instanceof MulComboProp) {
            // An empty multi-select value leaves the tag in place rather than removing it.
            if (StringUtils.isEmpty(value.toString())) {
                return content;
            }
            String valueStr = value.toString();
            // The stored value has a delimiter at both ends, which is stripped before splitting;
            // for example ",A,B," gives the set {A, B}.
            String newValue = valueStr.substring(1, valueStr.length() - 1);
            Set<String> valueSet = Sets.newHashSet(newValue.split(","));
            List<ValueMapItem> comboItemList = ((MulComboProp) prop).getComboItems();
            StringBuilder stringBuilder = new StringBuilder();
            comboItemList.stream()
                    .filter(comboItem -> valueSet.contains(comboItem.getValue()))
                    .forEach(comboItem -> stringBuilder.append(comboItem.getName()).append(';'));
            // Matching captions are joined with ';' and the trailing one is dropped; when no item
            // matches, the tag is left unchanged.
            if(stringBuilder.length() != 0) {
                content = content.replace(resultEntry.getKey(), stringBuilder.substring(0, stringBuilder.length() - 1));
            }
        } else if (prop instanceof MulBasedataProp) {
            // Each row's fbasedataid object provides a name, and the names are joined with commas.
            DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) value;
            List<String> nameList = dynamicObjectCollection.stream()
                    .map(dy -> ((DynamicObject) dy.get("fbasedataid")).getString("name"))
                    .collect(Collectors.toList());
            String name = String.join(",", nameList);
            content = content.replace(resultEntry.getKey(), name);
        } else if (prop instanceof TimeProp) {
            // The value is a count of seconds that setContentByTime turns into hh:mm:ss.
            content = setContentByTime(content, resultEntry,(Integer) value);
        } else if (prop instanceof BasedataProp) {
            DynamicObject dy = (DynamicObject) value;
            // A single basedata reference is shown by its name field.
            content = content.replace(resultEntry.getKey(), dy.getString("name"));
        } else if (prop instanceof PictureProp) {
            // The stored image path is expanded to a full URL and wrapped in img tags.
            content = content.replace(resultEntry.getKey(), "<img>" + UrlService.getImageFullUrl((String) value) + "</img>");
        } else if (prop instanceof ComboProp) {
            List<ValueMapItem> comboItemList = ((ComboProp) prop).getComboItems();
            // The stored value is matched against the item values, and the first matching item's
            // caption is used, or empty text when none matches.
            ValueMapItem valueMapItem = comboItemList.stream()
                    .filter(comboItem -> Objects.equals(value, comboItem.getValue()))
                    .findFirst().orElse(null);
            content = content.replace(resultEntry.getKey(), valueMapItem == null ? "" :
                    valueMapItem.getName().toString());
        } else if (prop instanceof BigIntProp) {
            content = content.replace(resultEntry.getKey(), Objects.equals(String.valueOf(0L), value.toString()) ? "0" : value.toString());
        } else if (prop instanceof IntegerProp) {
            content = content.replace(resultEntry.getKey(), value.toString());
        } else if (prop instanceof DecimalProp) {
            // A decimal equal to zero in any scale prints as "0", for example 0.00 becomes "0",
            // while other values keep their scale, such as "12.50".
            content = content.replace(resultEntry.getKey(), BigDecimal.ZERO.compareTo(new BigDecimal(value.toString())) == 0 ? "0"
                    : value.toString());
        } else {
            content = content.replace(resultEntry.getKey(), value.toString() == null ? "" : value.toString());
        }
        return content;
    }

    private static String setContentByTime(String content, Map.Entry<String, String> resultEntry, Integer value) {
        int hour;
        int min;
        int sec;
        StringBuilder timeStr = new StringBuilder();
        // -1 means no time, which replaces the tag with empty text.
        if(value != -1) {
            hour = value / 3600;
            min = (value % 3600) / 60;
            // Example: 3725 seconds gives 1 hour, 2 minutes and 5 seconds, printed as "01:02:05";
            // hours are not wrapped at 24.
            sec = (value % 60);
            timeStr.append(unitFormat(hour)).append(':').append(unitFormat(min)).append(':').append(unitFormat(sec));
        }

        content = content.replace(resultEntry.getKey(), timeStr.toString());
        return content;
    }

    private static String setContentByDateTime(String content, Map.Entry<String, String> resultEntry, DateTimeProp prop,
                                        Object value) {
        // The property's own date format is used both to parse a string value and to print the
        // result.
        DateFormat dateFormat = prop.getDateFormat();
        try {
            Date date=null;
            if(value instanceof Date){
                date = (Date) value;
            }else{
                date =dateFormat.parse(value.toString());
            }
            String dateStr = dateFormat.format(date);
            content = content.replace(resultEntry.getKey(), dateStr);
        } catch (ParseException e) {
            LOGGER.error(e);
        }
        return content;
    }

    private static String getStatusCaption(BillStatusProp statusProp, String status) {
        // Returns the localized caption of the first item whose value equals the status; an
        // unmatched status gives empty text.
        for (ValueMapItem item : statusProp.getComboItems()) {
            if (status.equals(item.getValue())) {
                return item.getName().getLocaleValue();
            }
        }
        return "";
    }

    private static String unitFormat(int var) {
        String retStr = null;
        // Pads 0 to 9 to two digits; negative numbers and values of 10 or more are printed as they
        // are.
        if (var >= 0 && var < 10) {
            retStr = "0" + Integer.toString(var);
        } else {
            retStr = "" + var;
        }
        return retStr;
    }

    private static String replaceByPattern(Pattern pattern, String content) {
        Matcher matcher = pattern.matcher(content);
        // Every match is deleted; the matcher keeps scanning the original string while content is
        // rewritten.
        while(matcher.find()) {
            String group = matcher.group(0);
            content = content.replace(group, "");
        }
        return content;
    }

    /**
     * 获取提示标识集合和quequery参数的控件select参数
     */
    private static void addPrompt(Set<Long> promptIdSet, Map<Long, String> selectContentMap, DynamicObjectCollection entry) {
        // Adds each entry's prompt id to the set; for a repeated id, the map keeps the last row's
        // selectcontent.
        entry.forEach(row -> {
            long promptId = row.getLong("entryprompt.id");
            promptIdSet.add(promptId);
            selectContentMap.put(promptId, row.getString("entryprompt.selectcontent"));
        });
    }

    /**
     * Picks the text source for one prompt: system-referenced prompts prefer a non-blank locale
     * string, and custom prompts prefer the content row when langtype is "1". Only the content-row
     * path resolves placeholders.
     */
    private static String getContent(DynamicObject prompt, DynamicObject contentDyn, String entityId, DynamicObject dataModel
            , boolean isContentText) {
        String selContent = prompt.getString("selectcontent");
        String langType = prompt.getString("langtype");
        ILocaleString promptLangContent = prompt.getLocaleString("promptlangcontent");
        ILocaleString sysLangContent = prompt.getLocaleString("syslangcontent");

        String content;
        if("1".equals(selContent)) {
            if(isMulLangEmpty(sysLangContent)) {
                // Here isSys true makes the helper read the system columns of the content row.
                content = getContent(contentDyn, entityId, dataModel, isContentText, true);
            } else {
                content = sysLangContent.getLocaleValue();
            }
        } else {
            if("1".equals(langType)) {
                content = getContent(contentDyn, entityId, dataModel, isContentText, false);
            } else {
                content = promptLangContent.getLocaleValue();
            }
        }
        return content;
    }

    private static String getContent(DynamicObject contentDyn, String entityId, DynamicObject dataModel, boolean isContentText, boolean isSys) {
        String content = null;
        // With no content row for the current language, the result is null.
        if(contentDyn != null) {
            if(isContentText) {
                content = isSys ? contentDyn.getString("syscontenttext") : contentDyn.getString("contenttext");
                // Plain-text mode deletes ③ and ④ tags with their whole body, so they never appear
                // in the text output.
                content = replaceByPattern(Pattern.compile("③#\\{([\\s\\S]*?)}#"), content);
                content = replaceByPattern(Pattern.compile("④#\\{([\\s\\S]*?)}#"), content);
            } else {
                content = isSys ? contentDyn.getString("syscontent") : contentDyn.getString("promptcontent");
            }
            // ② service tags are resolved before ① field tags, so a service result that contains ①
            // tags is then filled from the data model.
            content = parseDiyVariable(content);
            content = parsePromptContent(entityId, content, dataModel);
        }
        return content;
    }
}
