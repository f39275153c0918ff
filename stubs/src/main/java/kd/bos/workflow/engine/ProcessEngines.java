// Stand-in for the host's workflow engine: the one engine of the host.
package kd.bos.workflow.engine;

public final class ProcessEngines {

    private static final ProcessEngine ENGINE = new ProcessEngine();

    private ProcessEngines() {
    }

    public static ProcessEngine getDefaultProcessEngine() {
        return ENGINE;
    }
}
