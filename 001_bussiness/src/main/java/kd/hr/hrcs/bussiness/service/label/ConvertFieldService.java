/*
 * Maps field control types to rule-engine parameter types and flattens field tree nodes into query
 * field objects. The recursive convertToBO walks the tree depth-first and appends a
 * QueryFieldCommonBo for each node flagged as a field into a list the caller supplies. The
 * one-argument overload copies only the given level. convertType picks a field record's parameter
 * type: base-data complex types on qualifying paths yield BASEDATA, otherwise the control type is
 * looked up in a static table, falling back to OTHER. The table is filled once in the static
 * initializer and only read afterwards.
 */
package kd.hr.hrcs.bussiness.service.label;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.hr.ruleengine.enums.ParamTypeEnum;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

/**
 * 画像配置字段转实体
 *
 **/
public class ConvertFieldService {
    //字段类型对应参数类型MAP
    private static final Map<String, String> typeMap = Maps.newHashMapWithExpectedSize(16);

    static{
        // The table is many-to-one: all three text controls become STRING parameters, and later
        // groups likewise collapse several controls into one type.
        typeMap.put(FieldControlType.TEXT.getValue(), ParamTypeEnum.STRING.getValue());
        typeMap.put(FieldControlType.MUL_LANG_TEXT.getValue(), ParamTypeEnum.STRING.getValue());
        typeMap.put(FieldControlType.LARGE_TEXT.getValue(), ParamTypeEnum.STRING.getValue());

        typeMap.put(FieldControlType.INTEGER.getValue(), ParamTypeEnum.NUMBER.getValue());
        typeMap.put(FieldControlType.BIGINT.getValue(), ParamTypeEnum.NUMBER.getValue());
        typeMap.put(FieldControlType.DECIMAL.getValue(), ParamTypeEnum.NUMBER.getValue());
        typeMap.put(FieldControlType.STEPPER.getValue(), ParamTypeEnum.NUMBER.getValue());

        typeMap.put(FieldControlType.DATE.getValue(), ParamTypeEnum.DATE.getValue());
        typeMap.put(FieldControlType.DATE_TIME.getValue(), ParamTypeEnum.DATE.getValue());

        typeMap.put(FieldControlType.COMBO.getValue(), ParamTypeEnum.ENUM.getValue());
        typeMap.put(FieldControlType.MUL_COMBO.getValue(), ParamTypeEnum.ENUM.getValue());

        // User and org pickers count as base data here, so rule parameters treat them like any
        // other base-data reference.
        typeMap.put(FieldControlType.BASE_DATA.getValue(), ParamTypeEnum.BASEDATA.getValue());
        typeMap.put(FieldControlType.USER.getValue(), ParamTypeEnum.BASEDATA.getValue());
        typeMap.put(FieldControlType.ORG.getValue(), ParamTypeEnum.BASEDATA.getValue());

        typeMap.put(FieldControlType.CHECKBOX.getValue(), ParamTypeEnum.BOOLEAN.getValue());

        typeMap.put(FieldControlType.HIS_BASE_DATA.getValue(), ParamTypeEnum.BASEDATA.getValue());
        typeMap.put(FieldControlType.HR_USER.getValue(), ParamTypeEnum.BASEDATA.getValue());
    }

    /**
     * Pre-order traversal: a node's own entry is added before its children's, so a parent field
     * precedes its descendants. Nodes not flagged as fields still have their children visited,
     * which lets grouping nodes contribute nested fields. The target list is only appended to,
     * never cleared, so repeated calls accumulate into it.
     */
    public static void convertToBO(List<QueryFieldCommonBo> queryFieldCommonBoList,
                                   List<FieldTreeNode> fieldTreeNodeList){
        for(FieldTreeNode fieldTreeNode : fieldTreeNodeList){
            if(fieldTreeNode.getField()){
                QueryFieldCommonBo queryFieldCommonBo = new QueryFieldCommonBo();
                queryFieldCommonBo.setFieldAlias(fieldTreeNode.getFieldAlias());
                queryFieldCommonBo.setComplexType(fieldTreeNode.getComplexType());
                queryFieldCommonBo.setEntityNumber(fieldTreeNode.getEntityNumber());
                queryFieldCommonBo.setFieldPath(fieldTreeNode.getFieldPath());
                queryFieldCommonBo.setFieldName(fieldTreeNode.getName());
                queryFieldCommonBo.setValueType(fieldTreeNode.getValueType());
                queryFieldCommonBo.setControlType(fieldTreeNode.getControlType());
                queryFieldCommonBo.setEntityName(fieldTreeNode.getEntityName());
                queryFieldCommonBoList.add(queryFieldCommonBo);
            }
            // Recursion stops at nodes whose children list is null or empty.
            if(!CollectionUtils.isEmpty(fieldTreeNode.getChildren())){
                convertToBO(queryFieldCommonBoList,fieldTreeNode.getChildren());
            }
        }
    }

    /**
     * Unlike the two-argument overload, children are never visited, so only fields on the given
     * level appear. The capacity matches the input size even though non-field nodes are skipped.
     */
    public static List<QueryFieldCommonBo> convertToBO(List<FieldTreeNode> fieldTreeNodeList){
        List<QueryFieldCommonBo> queryFieldCommonBoList = Lists.newArrayListWithCapacity(fieldTreeNodeList.size());
        for(FieldTreeNode fieldTreeNode : fieldTreeNodeList){
            if(fieldTreeNode.getField()){
                QueryFieldCommonBo queryFieldCommonBo = new QueryFieldCommonBo();
                queryFieldCommonBo.setFieldAlias(fieldTreeNode.getFieldAlias());
                queryFieldCommonBo.setComplexType(fieldTreeNode.getComplexType());
                queryFieldCommonBo.setEntityNumber(fieldTreeNode.getEntityNumber());
                queryFieldCommonBo.setFieldPath(fieldTreeNode.getFieldPath());
                queryFieldCommonBo.setFieldName(fieldTreeNode.getName());
                queryFieldCommonBo.setValueType(fieldTreeNode.getValueType());
                queryFieldCommonBo.setControlType(fieldTreeNode.getControlType());
                queryFieldCommonBo.setEntityName(fieldTreeNode.getEntityName());
                queryFieldCommonBoList.add(queryFieldCommonBo);
            }
        }
        return queryFieldCommonBoList;
    }

    /**
     * isLabel selects the stricter label rule. Example: for a base-data field with path "x.name",
     * a report gets BASEDATA, but a label falls through to the control-type lookup. fieldpath must
     * be non-null for base-data complex types, since endsWith is called on it.
     */
    public static String convertType(DynamicObject field, boolean isLabel){
        final String controlType = field.getString("controltype");

        final String fieldPath = field.getString("fieldpath");

        final String complexType = field.getString("complextype");
        if(AnalyseObjectUtil.isBaseDataType(complexType)){
            //标签只把 .id 路径当作基础资料；报告还包括 .number、.name 路径
            if(isLabel){
                if(fieldPath.endsWith(".id")){
                    return ParamTypeEnum.BASEDATA.getValue();
                }
            }else{
                if(fieldPath.endsWith(".id") ||
                        fieldPath.endsWith(".number") ||
                        fieldPath.endsWith(".name")){
                    return ParamTypeEnum.BASEDATA.getValue();
                }
            }
        }

        // Control types absent from the table, including a null controltype, resolve to OTHER.
        return typeMap.get(controlType) == null ? ParamTypeEnum.OTHER.getValue() : typeMap.get(controlType);
    }
}
