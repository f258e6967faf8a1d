/*
 * Stand-in for the workflow engine's API (org.cyrelin.workflow), which is not in this repository:
 * the variables of a pipeline run.
 */
package org.cyrelin.workflow;

import java.util.LinkedHashMap;
import java.util.Map;

public class PipelineConfig {

    private final Map<String, Object> variables = new LinkedHashMap<String, Object>();

    public PipelineConfig() {
    }

    /**
     * A copy of the other configuration's variables, as a child gets them.
     */
    public PipelineConfig(PipelineConfig other) {
        variables.putAll(other.variables);
    }

    public Object getVariable(String name) {
        return variables.get(name);
    }

    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }

    /**
     * The variables as "name=value" separated by spaces, in the order they were first set.
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Object> variable : variables.entrySet()) {
            text.append(text.length() == 0 ? "" : " ").append(variable.getKey()).append('=').append(variable.getValue());
        }
        return text.toString();
    }
}
