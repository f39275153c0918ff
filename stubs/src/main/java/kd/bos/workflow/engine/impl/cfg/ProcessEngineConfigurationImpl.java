// Stand-in for the host's workflow engine: its configuration, holding the command executor.
package kd.bos.workflow.engine.impl.cfg;

public class ProcessEngineConfigurationImpl {

    private final Object commandExecutor = new Object();

    public Object getCommandExecutor() {
        return commandExecutor;
    }
}
