// Stand-in for the host's workflow engine: fills ${...} placeholders of a message text.
package kd.bos.workflow.engine.impl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

public class TaskServiceImpl extends ServiceImpl implements TaskService {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]*)}");

    public TaskServiceImpl(ProcessEngineConfigurationImpl configuration) {
        super(configuration);
    }

    @Override
    public String contentParser(String content, DynamicObject data, VariableScope scope, boolean escape) {
        if (commandExecutor == null) {
            throw new IllegalStateException("No command executor");
        }
        Matcher matcher = PLACEHOLDER.matcher(content);
        StringBuilder text = new StringBuilder();
        while (matcher.find()) {
            Object value = scope.getVariable(matcher.group(1).trim());
            matcher.appendReplacement(text, Matcher.quoteReplacement(value == null ? "" : value.toString()));
        }
        matcher.appendTail(text);
        return text.toString();
    }
}
