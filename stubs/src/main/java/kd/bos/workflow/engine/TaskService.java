// Stand-in for the host's workflow engine: the task service's content parser.
package kd.bos.workflow.engine;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.delegate.VariableScope;

public interface TaskService {

    /** The text with each ${variable} replaced by the scope's value ("" when it has none). */
    String contentParser(String content, DynamicObject data, VariableScope scope, boolean escape);
}
