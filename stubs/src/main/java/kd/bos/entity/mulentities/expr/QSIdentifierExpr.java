// Stand-in for the host platform: a bare name in a query entity's condition.
package kd.bos.entity.mulentities.expr;

public class QSIdentifierExpr {

    private final String expr;

    public QSIdentifierExpr(String expr) {
        this.expr = expr;
    }

    public String getExpr() {
        return expr;
    }
}
