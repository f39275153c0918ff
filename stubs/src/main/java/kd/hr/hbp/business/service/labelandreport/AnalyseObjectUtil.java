// Stand-in for the host's HR layer: helpers of the analysis objects (labels and reports): field
// types, control types from the entity metadata, multi-language names.
package kd.hr.hbp.business.service.labelandreport;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

public class AnalyseObjectUtil {

    private AnalyseObjectUtil() {
    }

    /** Whether a field's complex type is a reference to base data ("basedata", "mulbasedata", "hisbasedata"...). */
    public static boolean isBaseDataType(String complexType) {
        return complexType != null && complexType.toLowerCase().contains("basedata");
    }

    public static LocaleString getLocaleString(OrmLocaleValue value) {
        return value == null ? new LocaleString() : new LocaleString(value);
    }

    /** Fills a missing control type from the field's property in the entity metadata. */
    public static void setFieldControlType(List<QueryFieldCommonBo> fields) {
        for (QueryFieldCommonBo field : fields) {
            if (field.getControlType() == null || field.getControlType().isEmpty()) {
                IDataEntityProperty property = FieldDefineService.property(field.getEntityNumber(), field.getFieldPath());
                field.setControlType(property == null ? null : FieldDefineService.controlType(property));
            }
        }
    }

    /** The base-data entity that a field alias "<alias>.<reference>.<field>" goes through. */
    public static String parseFieldAliasGetBaseDataNum(String entityNumber, String fieldAlias, MainEntityTypeUtil util) {
        String[] parts = fieldAlias.split("\\.");
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        IDataEntityProperty property = type == null || parts.length < 2 ? null : type.findProperty(parts[1]);
        return property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId() : null;
    }
}
