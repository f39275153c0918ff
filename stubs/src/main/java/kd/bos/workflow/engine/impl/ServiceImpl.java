// Stand-in for the host's workflow engine: a service run through the engine's command executor.
package kd.bos.workflow.engine.impl;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

public class ServiceImpl {

    protected final ProcessEngineConfigurationImpl configuration;
    protected Object commandExecutor;

    public ServiceImpl(ProcessEngineConfigurationImpl configuration) {
        this.configuration = configuration;
    }

    public void setCommandExecutor(Object commandExecutor) {
        this.commandExecutor = commandExecutor;
    }
}
