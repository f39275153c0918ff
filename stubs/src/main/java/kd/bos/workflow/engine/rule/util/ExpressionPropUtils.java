// Stand-in for the host platform's workflow engine: the properties an expression may reference,
// level by level. The roots are the form's data ("model", the entity given as "entityNumber"), the
// process ("proc": its initiator and start time) and, for event rules, the event ("event"); a
// property that refers to an entity opens onto that entity's fields (read from the metadata), a
// base-data field onto its entity's fields. Functions: ABSENUM, the display value of a combo field.
package kd.bos.workflow.engine.rule.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.workflow.engine.rule.expression.property.ExpressionProperty;

public final class ExpressionPropUtils {

    private ExpressionPropUtils() {
    }

    public static List<ExpressionProperty> getDefaultProps(Map<String, Object> params, Object plugin) {
        List<ExpressionProperty> props = new ArrayList<>();
        Object entityNumber = params.get("entityNumber");
        if (entityNumber != null && !entityNumber.toString().isEmpty()) {
            props.add(prop("model", "单据", "model", "", "model", entityNumber.toString(), null));
        }
        props.add(prop("proc", "流程", "proc", "", "proc", "wf_processinstance", null));
        if ("EventConfig".equals(String.valueOf(params.get("ruleType")))) {
            props.add(prop("event", "事件", "event", "", "event", null, null));
        }
        return props;
    }

    public static List<ExpressionProperty> getNextProps(ExpressionProperty parent, Object plugin, String nodeId) {
        List<ExpressionProperty> props = new ArrayList<>();
        if (parent == null) {
            return props;
        }
        if ("proc".equals(parent.getNumber()) && "proc".equals(parent.getPrefix())) {
            props.add(child(parent, "initiator", "发起人", "bos_user", "DynamicObject", "BasedataField"));
            props.add(child(parent, "starttime", "发起时间", null, "Date", "DateField"));
            return props;
        }
        if (parent.getEntityNumber() == null || kd.bos.host.FormMeta.find(parent.getEntityNumber()) == null) {
            return props;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(parent.getEntityNumber());
        for (IDataEntityProperty field : type.getProperties()) {
            if (field instanceof EntryProp || field instanceof MulBasedataProp) {
                continue;
            }
            String entity = field instanceof BasedataProp ? ((BasedataProp) field).getBaseEntityId() : null;
            String control = field instanceof BasedataProp ? "BasedataField" : field instanceof ComboProp ? "ComboField" : "TextField";
            props.add(child(parent, field.getName(), field.getDisplayName().getLocaleValue(), entity,
                field.getPropertyType() == null ? null : field.getPropertyType().getSimpleName(), control));
        }
        return props;
    }

    public static List<ExpressionProperty> getFunctionProps() {
        List<ExpressionProperty> functions = new ArrayList<>();
        functions.add(prop("ABSENUM", "枚举显示值", "function", "", null, "ComboField", null));
        return functions;
    }

    private static ExpressionProperty child(ExpressionProperty parent, String number, String name, String entity, String valueType,
            String control) {
        String parentName = parent.getFullName() == null ? parent.getName() : parent.getFullName();
        ExpressionProperty prop = prop(number, name, parent.getPrefix(), parent.getPath().isEmpty() ? number : parent.getPath() + "." + number,
            parent.getExpression() + "." + number, entity, valueType);
        prop.setFullName(parentName + "." + name);
        prop.setControlType(control);
        return prop;
    }

    private static ExpressionProperty prop(String number, String name, String prefix, String path, String expression, String entity,
            String valueType) {
        ExpressionProperty prop = new ExpressionProperty();
        prop.setNumber(number);
        prop.setName(name);
        prop.setPrefix(prefix);
        prop.setPath(path);
        prop.setExpression(expression);
        prop.setEntityNumber(entity);
        prop.setValuetype(valueType);
        return prop;
    }
}
