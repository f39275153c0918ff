// Stand-in for the host's workflow engine: the variables of one business data row, read by
// field path ("number", "puber.name"); a path may start with the row's entity number.
package kd.bos.workflow.engine.impl.cmd.startup;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.delegate.VariableScope;

public class BusinessModelVariableScope implements VariableScope {

    private final DynamicObject data;

    public BusinessModelVariableScope(DynamicObject data) {
        this.data = data;
    }

    @Override
    public Object getVariable(String name) {
        String prefix = data.getDataEntityType().getName() + ".";
        String path = name.startsWith(prefix) ? name.substring(prefix.length()) : name;
        try {
            return data.get(path);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
