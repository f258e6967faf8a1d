/*
 * Stand-in for the workflow engine's API (org.cyrelin.workflow), which is not in this repository:
 * a specialisation of a pipeline's metadata, active or not, that can hold transient variables.
 */
package org.cyrelin.workflow.xml2.metadata;

import java.util.HashMap;
import java.util.Map;

public class MetaDefinitionRefinement {

    private final String identifier;

    private final boolean active;

    private final Map<String, Object> transientVariables = new HashMap<String, Object>();

    public MetaDefinitionRefinement(String identifier, boolean active) {
        this.identifier = identifier;
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setTransientVariable(String name, Object value) {
        transientVariables.put(name, value);
    }

    public Object getTransientVariable(String name) {
        return transientVariables.get(name);
    }
}
