/*
 * Stand-in for the workflow engine's API (org.cyrelin.workflow), which is not in this repository:
 * the problems a MetaDataValidator found, one per variable.
 */
package org.cyrelin.workflow.assembly;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetaDataException extends Exception {

    private final Map<String, String> variableErrors = new LinkedHashMap<String, String>();

    public MetaDataException(String message) {
        super(message);
    }

    public void addVariable(String name, String problem) {
        variableErrors.put(name, problem);
    }

    public boolean hasErrors() {
        return !variableErrors.isEmpty();
    }

    public Map<String, String> getVariableErrors() {
        return variableErrors;
    }
}
