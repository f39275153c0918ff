/*
 * Describes the version-control columns that a history-model entity offers for version comparison.
 * getEntityVerCpCol checks the entity's metadata for each known column in display order and tags
 * bsed and bsled as timeline columns. chkEntityIsCtrl decides whether the entity inherits a
 * timeline template. isShowCol combines the two to decide whether a column shows by default.
 * buildHisF7Filter delegates the entity picker filter to HisEntityService.
 */
package kd.hr.hrcs.bussiness.servicehelper.hismodel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hrcs.bussiness.domain.repository.hismodel.EventEntityRepository;
import kd.hr.hrcs.bussiness.domain.service.impl.HisEntityService;
import kd.hr.hrcs.bussiness.service.hismodel.model.constant.HisSystemConstants;

/**
 * 实体历史版本对比列配置：历史模型实体有哪些版本控制列、哪些默认显示。
 */
public class HisVerCpColCfgServiceHelper implements HisSystemConstants {

    /** 时序列（生效、失效日期），只在时序性历史模型中默认显示 */
    public static final String COLTYPE_TIMELINE = "1";

    /** 其他版本控制列 */
    public static final String COLTYPE_COMMON = "0";

    /** 历史模型的版本控制列，按显示顺序 */
    private static final List<String> VER_CP_COLS = Arrays.asList("hisversion", "bsed", "bsled", "datastatus",
        "changedescription", "modifier", "modifytime");

    /**
     * The effective and expiry columns, which get COLTYPE_TIMELINE; both are also listed in
     * VER_CP_COLS.
     */
    private static final List<String> TIMELINE_COLS = Arrays.asList("bsed", "bsled");

    private HisVerCpColCfgServiceHelper() {
    }

    /** 历史模型实体的 F7 过滤（dentityid in 可变列表），同 HisEntityService.setF7QFilter。 */
    public static QFilter buildHisF7Filter() {
        return HisEntityService.getInstance().setF7QFilter();
    }

    /** 实体具有的版本控制列：colflag → {colname: 字段名称(LocaleString), coltype}，按显示顺序。 */
    public static Map<String, Map<String, Object>> getEntityVerCpCol(String entity) {
        // LinkedHashMap keeps the VER_CP_COLS order, so iteration starts at hisversion and ends at
        // modifytime. Columns the entity lacks are left out, not added as empty entries.
        Map<String, Map<String, Object>> cols = new LinkedHashMap<>(16);
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
        for (String colFlag : VER_CP_COLS) {
            IDataEntityProperty property = type.findProperty(colFlag);
            if (property != null) {
                Map<String, Object> col = new HashMap<>(2);
                // The display name is stored as the property returns it, not converted to text.
                col.put("colname", property.getDisplayName());
                col.put("coltype", TIMELINE_COLS.contains(colFlag) ? COLTYPE_TIMELINE : COLTYPE_COMMON);
                cols.put(colFlag, col);
            }
        }
        return cols;
    }

    /** 实体是否时序性历史模型：其实体设计继承时序性模板。 */
    public static boolean chkEntityIsCtrl(String entity) {
        DynamicObject meta = EventEntityRepository.getOriginalDynamicObject("bos_entitymeta",
            new QFilter("number", "=", entity), "id,inheritpath");
        if (meta == null || meta.getString("inheritpath") == null) {
            return false;
        }
        DynamicObject[] templates = EventEntityRepository.getOriginalDynamicObjects("bos_entitymeta",
            new QFilter("number", "in", Arrays.asList(LINE_TIME_TPL)), "id");
        // inheritpath is a comma-separated list of ancestor ids. The entity counts as timeline
        // only when one of those ids equals the id of a LINE_TIME_TPL template.
        List<String> parents = Arrays.asList(meta.getString("inheritpath").split(","));
        return Arrays.stream(templates).anyMatch(tpl -> parents.contains(tpl.getString("id")));
    }

    /** 列是否默认显示：时序列只在时序性实体中显示，其他列都显示。 */
    public static boolean isShowCol(String colFlag, boolean ctrl, String colType) {
        if (COLTYPE_TIMELINE.equals(colType)) {
            return ctrl;
        }
        // A non-timeline column shows only if it is a known column, so an unknown colFlag of type
        // "0" gives false.
        return VER_CP_COLS.contains(colFlag);
    }
}
