// Stand-in for the host platform: one condition of a query entity's join: two sides and the
// comparison. A side written as "entity.field" is a property expression, a bare name an identifier.
package kd.bos.entity.mulentities;

import kd.bos.entity.mulentities.expr.QSIdentifierExpr;
import kd.bos.entity.mulentities.expr.QSPropExpr;

public class QSConditionRow {

    private Object leftItem;
    private Object rightItem;
    private String compareOp;

    private static Object expr(String text) {
        return text == null ? null : text.contains(".") ? new QSPropExpr(text) : new QSIdentifierExpr(text);
    }

    public Object getLeftItem() {
        return leftItem;
    }

    public void setLeft(String left) {
        this.leftItem = expr(left);
    }

    public Object getRightItem() {
        return rightItem;
    }

    public void setRight(String right) {
        this.rightItem = expr(right);
    }

    public String getCompareOp() {
        return compareOp;
    }

    public void setCompareOp(String compareOp) {
        this.compareOp = compareOp;
    }
}
