/*
 * Builds an Elasticsearch index and its field mapping from a query entity (data set).
 * createMapping drops any existing index of that name, creates a new one, and adds a t_data
 * mapping built by buildMappingPropertys. That method has parseSelectField sort the selected
 * fields into main-entity and join-entity paths and add id and foreign-key fields. Each join
 * entity is then mapped as an object or a nested property according to the AI search
 * configuration, and the remaining main fields are mapped at top level. buildProperty turns each
 * path into mapping properties, adding keyword copies for encrypted fields and per-language text
 * fields for multilingual ones.
 */
package kd.hr.hrcs.bussiness.service.multientity.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.QueryEntity;
import kd.hr.hbp.business.service.query.es.EsDataType;
import kd.hr.hbp.business.service.query.es.EsMappingProperty;
import kd.hr.hbp.business.service.query.es.EsTokenizerType;
import kd.hr.hbp.business.service.query.es.storage.EsStorage;
import kd.hr.hbp.business.service.query.util.QFilterUtilHR;
import kd.hr.hbp.common.util.QueryEntityUtil;
import kd.hr.hrcs.bussiness.service.aisearch.AISearchEsConfigService;
import kd.hr.hrcs.bussiness.service.multientity.EsStrageBaseHelper;
import kd.hr.hrcs.bussiness.service.multientity.IEsCreateMapping;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.ElasticsearchStatusException;

/**
 * AI搜索ES创建Mapping实现类
 */
public class AiSearchEsCreateMapping implements IEsCreateMapping {

    private static final Log logger = LogFactory.getLog(AiSearchEsCreateMapping.class);

    /**
     * Source of the enabled languages read by getEnableLangNums.
     */
    private InteServiceImpl inteService = new InteServiceImpl();

    /**
     * Lazily filled by getEnableLangNums the first time a multilingual field is mapped, then
     * reused for later fields on this instance.
     */
    private Set<String> enableLangNums;

    /**
     * 获取启用的语言编码
     */
    public Set<String> getEnableLangNums() {
        // The cache is reused only when non-empty, so an empty language list is fetched again on
        // every call.
        if (this.enableLangNums != null && enableLangNums.size() > 0) {
            return this.enableLangNums;
        }
        List<EnabledLang> enabledLang = inteService.getEnabledLang();
        this.enableLangNums = enabledLang.stream().map(EnabledLang::getNumber).collect(Collectors.toSet());
        return this.enableLangNums;

    }

    /**
     * 根据数据集创建ES Mapping
     * @param esStorage ES存储
     * @param queryEntity 数据集
     * @param indexName 索引名称
     * @throws KDBizException 业务异常
     */
    @Override
    public void createMapping(EsStorage esStorage, QueryEntity queryEntity, String indexName) throws KDBizException {
        // Any existing index of this name is deleted first, so recreating the mapping also
        // discards the data already indexed there.
        if (esStorage.isIndexExist(indexName)) {
            esStorage.deleteIndex(indexName);
        }

        try {
            // An Elasticsearch error here is logged with its stack trace and rethrown as a
            // business exception with a localized message; by then any previous index has already
            // been deleted.
            esStorage.createIndex("hr", indexName, null);
        } catch (ElasticsearchStatusException e) {
            logger.error("AIQ create es mapping exception: {}", CommonUtil.getStackTrace(e));
            throw new KDBizException(ResManager.loadKDString("创建ES索引报错,请联系管理员!", "AiSearchEsCreateMapping_0", "hrmp-hrcs-business", new Object[0]));
        }

        List<EsMappingProperty> propertys = this.buildMappingPropertys(queryEntity);
        // The mapping is added only after the index exists, under the type name t_data.
        esStorage.addMappingIndex(indexName, "t_data", propertys.toArray(new EsMappingProperty[0]));
    }

    /**
     * 解析数据集中的字段
     * - 数据集中的字段将会存到 mainPropertys、joinPropertys 集合中
     * - 基础资料字段转为其 id 字段
     *
     * @param queryEntity   数据集
     * @param mainPropertys 主实体字段
     * @param joinPropertys 子查询实体字段
     */
    private void parseSelectField(QueryEntity queryEntity, Set<String> mainPropertys, Set<String> joinPropertys) {
        for (QuerySelectField selectField : queryEntity.getSelectFields()) {
            String fieldName = selectField.getAlias();
            // Fields without an alias get no mapping.
            if (StringUtils.isBlank(fieldName)) {
                continue;
            }

            // 判断是否为主实体
            boolean mainFlags = false;

            // 判断是否为子查询实体字段
            String entityName = QFilterUtilHR.getSubEntityName(fieldName, queryEntity);
            // A null sub-entity name means the field belongs to the main entity, so it goes to
            // mainPropertys.
            if (entityName == null) {
                entityName = queryEntity.getEntityName();
                mainFlags = true;
            }

            // 获取实体 MetaData 信息
            MainEntityType relationEntityType;
            try {
                // A metadata lookup failure is turned into a business exception naming the entity.
                relationEntityType = EntityMetadataCache.getDataEntityType(entityName);
            } catch (Exception ex) {
                throw new KDBizException("Read entity meta data from cache error! entity name: " + entityName);
            }

            // 基础资料命名转化
            IDataEntityProperty joinProperty = this.transBaseDataToId(relationEntityType, fieldName);
            // transBaseDataToId resolves the last segment of the path, so a main field "org" that
            // is basedata becomes "org.id", while "org.name" stays unchanged because name is not
            // basedata.
            if (joinProperty instanceof BasedataProp) {
                // 基础资料字段加上 .id 命名
                fieldName = fieldName + ".id";
            }

            // 填充字段名称到对应的集合中
            if (mainFlags) {
                // 主实体字段
                mainPropertys.add(fieldName);
            } else {
                // 子查询实体字段
                if (!fieldName.contains(entityName)) {
                    // Join paths take the form entity.field; contains is a substring test, so a
                    // field name that already includes the entity name anywhere is left without
                    // the prefix.
                    fieldName = entityName + "." + fieldName;
                }
                joinPropertys.add(fieldName);
            }
        }

        // 移除无效字段
        mainPropertys.remove(null);
        // Each join entity's primary key is also added, so every mapped join object carries an id.
        joinPropertys.remove(null);

        // 添加主实体的 id 字段
        mainPropertys.add("id");

        // 添加join子查询的主键 id 字段
        for (JoinEntity joinEntity : queryEntity.getJoinEntitys()) {
            joinPropertys.add(joinEntity.getEntityName() + ".id");
        }

        // 解析主实体和子实体的外键字段
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(queryEntity.getEntityName());

        // 实体外键字段处理
        for (JoinEntity joinEntity : queryEntity.getJoinEntitys()) {
            // 基础资料字段处理
            String fieldName = transferBaseData(mainEntityType, joinEntity.getFKProperty(), true);

            // 主实体添加关联主键字段
            mainPropertys.add(fieldName);

            // 子实体添加id字段
            joinPropertys.add(joinEntity.getEntityName() + ".id");
        }
    }

    /**
     * 基础资料命名转化
     * 复杂类型字段转为 field.id（isMapping 为 true）或 field_id，其他字段保持不变
     *
     * @param dataEntityType MainEntityType
     * @param property       id/ field/ field.field1
     */
    public static String transferBaseData(MainEntityType dataEntityType, String property, boolean isMapping) {
        // IComplexProperty 复杂类型字段（基础资料、单据头）
        IDataEntityProperty joinProperty = QueryEntityUtil.findProperty(dataEntityType, property);

        // E.g. a basedata foreign key company becomes "company.id" when isMapping is true and
        // "company_id" otherwise; any property that is not complex is returned exactly as passed.
        if (joinProperty instanceof IComplexProperty) {
            // 主实体外键为引用类型字段，然后转换字段命名，例如，如果外键字段为 company，则转换为 company_id
            property = joinProperty.getName() + (isMapping ? ".id" : "_id");
        }
        return property;
    }

    /**
     * 查找字段对应的属性，多级字段沿基础资料逐级解析
     *
     * @param dataEntityType MainEntityType
     * @param property       id/ field/ field.field1
     */
    private IDataEntityProperty transBaseDataToId(MainEntityType dataEntityType, String property) {
        String entityNumber = dataEntityType.getName();
        // Strips the entity prefix; e.g. for entity "a", "a.b" becomes "b". replace removes every
        // occurrence of the prefix, not only the leading one.
        if (property.startsWith(entityNumber + ".")) {
            property = property.replace(entityNumber + ".", StringUtils.EMPTY);
        }

        String[] split = property.split("\\.");
        // Paths of one to four segments are resolved; longer paths return null, and the caller
        // then treats the field as not being basedata.
        if (1 <= split.length && split.length <= 4) {
            if (split.length == 1) {
                return dataEntityType.getProperty(split[0]);
            }

            DynamicProperty bdProp = dataEntityType.getProperty(split[0]);

            // For basedata, the walk continues in the referenced entity with the first segment
            // removed; e.g. "org.parent.name" resolves org here, then "parent.name" in org's base
            // entity, then "name" one level deeper. Any other type of first segment is returned as
            // it is.
            if (bdProp instanceof BasedataProp) {
                BasedataProp basedataProp = (BasedataProp) bdProp;
                String newProp = property.replace(split[0] + ".", StringUtils.EMPTY);

                return this.transBaseDataToId(EntityMetadataCache.getDataEntityType(basedataProp.getBaseEntityId()), newProp);
            }
            return bdProp;
        }
        return null;
    }

    /**
     * 创建Mapping属性
     *
     * @param queryEntity  数据集
     * @return ES Mapping属性列表
     */
    private List<EsMappingProperty> buildMappingPropertys(QueryEntity queryEntity) throws KDBizException {
        Set<String> mainPropertys = new HashSet<>();
        Set<String> nestPropertySet = new HashSet<>();
        this.parseSelectField(queryEntity, mainPropertys, nestPropertySet);

        List<EsMappingProperty> esMappingPropertyList = new ArrayList<>();
        MainEntityType relationEntityType;
        for (JoinEntity joinEntity : queryEntity.getJoinEntitys()) {
            String joinEntityName = joinEntity.getEntityName();
            // Picks this join entity's paths from the nested set; a join entity with no selected
            // fields gets no mapping at all.
            List<String> joinSelectListNew = EsStrageBaseHelper.filterPropertys(nestPropertySet, joinEntityName);
            if (joinSelectListNew.size() <= 0) {
                continue;
            }
            // 判断实体在配置表中是否需要是个数组还是个对象
            DynamicObject aiSearchEsConfig = AISearchEsConfigService.queryAISearchEsConfig(queryEntity.getKey());
            // The configuration is looked up by the query entity's key once for each join entity
            // that has fields; arrayDisPlayProp is the property configured for display for this
            // join entity.
            String arrayDisPlayProp = AISearchEsConfigService.getArrayDisPlayProp(aiSearchEsConfig, joinEntityName);

            // Three layouts: with a display property, an OBJECT holding only id and that property,
            // ignoring the other selected fields; with object configuration, an OBJECT with all
            // selected fields; otherwise a NESTED array with all selected fields.
            if (StringUtils.isNotEmpty(arrayDisPlayProp)) {
                // 如果对象的某个字段需要配置成数组在页面展示
                EsMappingProperty nestPropertys = new EsMappingProperty(joinEntityName, EsDataType.OBJECT);
                relationEntityType = EntityMetadataCache.getDataEntityType(joinEntityName);
                this.buildProperty(relationEntityType, "id", nestPropertys.nests);
                String[] split = arrayDisPlayProp.split("\\.");
                if (split.length == 1) {
                    this.buildProperty(relationEntityType, arrayDisPlayProp, nestPropertys.nests);
                } else {
                    // For a dotted path such as "org.name", the key of the object owning the final
                    // property is also mapped, giving "org." followed by that key's name, so the
                    // display value keeps its id.
                    IDataEntityProperty simpleProperty = QueryEntityUtil.getSimpleProperty(relationEntityType, arrayDisPlayProp);
                    if (simpleProperty != null) {
                        ISimpleProperty primaryKey = simpleProperty.getParent()
                                .getPrimaryKey();
                        StringBuilder primaryKeyStr = new StringBuilder();
                        for (int i = 0; i < split.length - 1; i++) {
                            primaryKeyStr.append(split[i]);
                            primaryKeyStr.append(".");
                        }
                        primaryKeyStr.append(primaryKey.getName());
                        this.buildProperty(relationEntityType, primaryKeyStr.toString(), nestPropertys.nests);
                    }
                    this.buildProperty(relationEntityType, arrayDisPlayProp, nestPropertys.nests);
                }
                // The join property is added only when at least one sub-field resolved.
                if (nestPropertys.nests.size() > 0) {
                    esMappingPropertyList.add(nestPropertys);
                }
            } else if (AISearchEsConfigService.isObject(aiSearchEsConfig, joinEntityName)) {
                // 配置为对象时，按对象类型构建所选字段
                EsMappingProperty nestPropertys = new EsMappingProperty(joinEntityName, EsDataType.OBJECT);
                relationEntityType = EntityMetadataCache.getDataEntityType(joinEntityName);

                for (String select : joinSelectListNew) {
                    this.buildProperty(relationEntityType, select, nestPropertys.nests);
                }
                if (nestPropertys.nests.size() > 0) {
                    esMappingPropertyList.add(nestPropertys);
                }
            } else {
                // 构建数组属性
                EsMappingProperty nestPropertys = new EsMappingProperty(joinEntityName, EsDataType.NESTED);
                relationEntityType = EntityMetadataCache.getDataEntityType(joinEntityName);
                for (String select : joinSelectListNew) {
                    this.buildProperty(relationEntityType, select, nestPropertys.nests);
                }
                if (nestPropertys.nests.size() > 0) {
                    esMappingPropertyList.add(nestPropertys);
                }
            }
        }

        // 过滤出主实体字段
        mainPropertys.removeAll(nestPropertySet);
        // Main paths that also appear in the join set are removed first, so each path is mapped
        // once; main fields are added to the same top-level list as the join objects.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(queryEntity.getEntityName());
        for (String property : mainPropertys) {
            this.buildProperty(mainEntityType, property, esMappingPropertyList);
        }

        return esMappingPropertyList;
    }

    /**
     * 根据属性名称，构建ES属性
     *
     * @param mainEntityType        实体Meta
     * @param property              属性名称
     * @param esMappingPropertyList ES Mapping属性列表
     */
    private void buildProperty(MainEntityType mainEntityType, String property, List<EsMappingProperty> esMappingPropertyList) throws KDBizException {
        // An entry-type property stops the whole mapping with an exception naming the entity; a
        // path that does not resolve is skipped without error because the null check comes after.
        IDataEntityProperty dataEntityProperty = QueryEntityUtil.getFieldProperty(mainEntityType, property);
        if (dataEntityProperty instanceof EntryProp) {
            String entityName = mainEntityType.getExtendName();
            throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("实体[%s]包含分录数据，目前不支持此类型实体同步ES数据!", "AiSearchEsCreateMapping_1", "hrmp-hrcs-business", new Object[0]), entityName));
        }

        if (null == dataEntityProperty) {
            return;
        }

        // 加密字段额外增加一个以 _enp 结尾的关键字映射
        if (dataEntityProperty instanceof DynamicSimpleProperty) {
            // An encrypted field gets an extra keyword field named property_enp, e.g. "phone_enp",
            // in addition to its normal mapping.
            DynamicSimpleProperty dynamicSimpleProperty = (DynamicSimpleProperty) dataEntityProperty;

            // 判断是否为加密字段
            boolean isEncrypt = dynamicSimpleProperty.isEncrypt();
            if (isEncrypt) {
                EsMappingProperty enpEsMappingProperty = this.genEsMapping(property + "_enp", EsDataType.KEYWORD);
                esMappingPropertyList.add(enpEsMappingProperty);
            }

            // 本地属性是否是多语言
            if (dataEntityProperty instanceof MuliLangTextProp) {
                // E.g. with zh_CN and en_US enabled, "name" yields "name_l.zh_CN" with IK
                // analyzers, "name_l.en_US" with no analyzer set, and "name_l.GLang" with IK, plus
                // "name" itself below.
                Set<String> enableLangNums = getEnableLangNums();
                for (String langNum : enableLangNums) {
                    // 简体中文或繁体中文使用IK分词器
                    boolean resetAnalyzer = langNum.equals(Lang.zh_CN.name()) || langNum.equals(Lang.zh_TW.name());
                    EsMappingProperty langMappingProperty = this.genEsMapping(property + "_l." + langNum,
                            EsDataType.TEXT, resetAnalyzer);
                    esMappingPropertyList.add(langMappingProperty);
                }

                EsMappingProperty langMappingProperty = this.genEsMapping(property + "_l.GLang", EsDataType.TEXT);
                esMappingPropertyList.add(langMappingProperty);
            }
        }

        // Every resolved property that is not an entry also gets its base mapping, with its type
        // chosen by EsStrageBaseHelper.convertPropertyType.
        EsMappingProperty esMappingProperty = this.genEsMapping(property, EsStrageBaseHelper.convertPropertyType(dataEntityProperty, property));
        esMappingPropertyList.add(esMappingProperty);
    }

    /**
     * 创建ES Mapping字段
     *
     * @param property   字段名称
     * @param esDataType ES数据类型
     */
    private EsMappingProperty genEsMapping(String property, EsDataType esDataType) {
        // By default the analyzer is applied; only the per-language fields in buildProperty pass
        // false.
        return this.genEsMapping(property, esDataType, true);
    }

    /**
     * 创建ES Mapping字段
     *
     * @param property      字段名称
     * @param esDataType    ES数据类型
     * @param resetAnalyzer 是否重置分词器
     */
    private EsMappingProperty genEsMapping(String property, EsDataType esDataType, boolean resetAnalyzer) {
        EsMappingProperty esMappingProperty = new EsMappingProperty(property, esDataType);
        if (resetAnalyzer) {
            this.fitAnalyzer(esMappingProperty);
        }

        return esMappingProperty;
    }

    /**
     * ES Mapping字段增加分词器
     *
     * @param esMappingProperty ES Mapping字段
     */
    private void fitAnalyzer(EsMappingProperty esMappingProperty) {
        // Only TEXT fields get analyzers, ik max word for indexing and ik smart for search, so
        // other types are unchanged even when resetAnalyzer is true.
        if (EsDataType.TEXT == esMappingProperty.getDataType()) {
            esMappingProperty.setTokenizerType(EsTokenizerType.IKMAXWORD);
            esMappingProperty.setSearchTokenizerType(EsTokenizerType.IKSMART);
        }
    }
}
