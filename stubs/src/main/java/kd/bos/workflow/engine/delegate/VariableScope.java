// Stand-in for the host's workflow engine: the variables a content template is filled from.
package kd.bos.workflow.engine.delegate;

public interface VariableScope {

    /** The value of a variable (a field path of the business data), or null. */
    Object getVariable(String name);
}
