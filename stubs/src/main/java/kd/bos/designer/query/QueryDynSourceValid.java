// Stand-in for the host's query-entity designer: the checks of a design before it is saved, each
// giving its messages (none when the design passes).
package kd.bos.designer.query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.hr.hbp.common.util.HRDBUtil;

public class QueryDynSourceValid {

    /** Every joined entity has an alias, none the same as another or as the main entity's. */
    public static List<String> entityAliasChecker(IDataModel dataModel) {
        List<String> res = new ArrayList<>();
        Set<String> aliases = new HashSet<>();
        aliases.add((String) dataModel.getValue("mainentityalias"));
        for (DynamicObject row : dataModel.getEntryEntity("queryentityentry")) {
            String alias = row.getString("entityalias");
            if (alias == null || alias.trim().isEmpty()) {
                res.add(String.format("%s 未设置别名", row.getString("entitynumber")));
            } else if (!aliases.add(alias)) {
                res.add(String.format("别名 %s 重复", alias));
            }
        }
        return res;
    }

    /** The brackets of each relation condition row are balanced. */
    public static List<String> checkAllEntityBrackets(IDataModel dataModel) {
        List<String> res = new ArrayList<>();
        int row = 0;
        for (DynamicObject condition : dataModel.getEntryEntity("queryrelaconditionentry")) {
            row++;
            String text = String.valueOf(condition.getString("relaparententityprop")) + condition.getString("relachildentityprop");
            if (text.chars().filter(c -> c == '(').count() != text.chars().filter(c -> c == ')').count()) {
                res.add(String.format("实体关联条件第%s行：括号不匹配", row));
            }
        }
        return res;
    }

    /** A main entity is chosen. */
    public static List<String> checkEntityFields(IDataModel dataModel) {
        List<String> res = new ArrayList<>();
        if (dataModel.getValue("mainentityname") == null) {
            res.add("请选择主实体");
        }
        return res;
    }

    /** Each plug-in row of the design names a class. */
    public static List<String> pluginChecker(IDataModel dataModel) {
        List<String> res = new ArrayList<>();
        if (dataModel.getDataEntityType().getProperties().get("pluginentry") == null) {
            return res;
        }
        for (DynamicObject row : dataModel.getEntryEntity("pluginentry")) {
            String className = row.getString("classname");
            if (className == null || className.trim().isEmpty()) {
                res.add("插件类名不能为空");
            }
        }
        return res;
    }

    /** The number is given, made of lower-case letters, digits and "_" starting with a letter, and no other design has it. */
    public static List<String> numberChecker(String number, IDataModel dataModel) {
        List<String> res = new ArrayList<>();
        if (number == null || number.trim().isEmpty()) {
            res.add("编码不能为空");
            return res;
        }
        if (!number.matches("[a-z][a-z0-9_]*")) {
            res.add("编码只能由小写字母、数字和下划线组成，且以字母开头");
        }
        Object id = dataModel.getValue("id");
        Integer others = HRDBUtil.query(DBRoute.meta, "select count(1) from t_meta_entitydesign where fnumber = ? and fid <> ?",
                new Object[] {number, id == null ? "" : id.toString()}, rs -> rs.next() ? rs.getInt(1) : 0);
        if (others > 0) {
            res.add(String.format("编码 %s 已存在", number));
        }
        return res;
    }
}
