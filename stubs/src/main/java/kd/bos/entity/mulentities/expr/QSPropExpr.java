// Stand-in for the host platform: a property path in a query entity's condition ("entity.field").
package kd.bos.entity.mulentities.expr;

public class QSPropExpr {

    private final String path;

    public QSPropExpr(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return path;
    }
}
