/*
 * Stand-in for the workflow engine's API (org.cyrelin.workflow), which is not in this repository:
 * one child run of a task's subtasks. It keeps a copy of the variables it was created with; run()
 * prints one line per subtask with those variables, then completes.
 */
package org.cyrelin.workflow.execution;

import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.xml2.pipeline.Task;

public class MonitorSet implements Dependable {

    private PipelineConfig configuration;

    private Task task;

    private volatile boolean complete;

    public void afterCreation(PipelineConfig configuration, Task task) {
        this.configuration = new PipelineConfig(configuration);
        this.task = task;
    }

    public void run() {
        for (Task subtask : task.getSubtasks()) {
            System.out.println("run " + subtask.getName() + ": " + configuration);
        }
        complete = true;
    }

    @Override
    public boolean isComplete() {
        return complete;
    }

    @Override
    public boolean isFailed() {
        return false;
    }
}
