/*
 * Stand-in for the workflow engine's API (org.cyrelin.workflow), which is not in this repository:
 * the definition of a task in a pipeline, with its subtasks.
 */
package org.cyrelin.workflow.xml2.pipeline;

import java.util.Arrays;
import java.util.List;

public class Task {

    private final String name;

    private final List<Task> subtasks;

    public Task(String name, Task... subtasks) {
        this.name = name;
        this.subtasks = Arrays.asList(subtasks);
    }

    public String getName() {
        return name;
    }

    public List<Task> getSubtasks() {
        return subtasks;
    }
}
