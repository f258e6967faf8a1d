/*
 * Stand-in for the workflow engine's API (org.cyrelin.workflow), which is not in this repository:
 * runs one task; here it prints the task with its variables and returns a completed monitor.
 */
package org.cyrelin.workflow.execution;

import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.xml2.pipeline.Task;

public class TaskRunner {

    public TaskMonitor runTask(PipelineConfig configuration, Task task) {
        System.out.println("run " + task.getName() + ": " + configuration);
        TaskMonitor monitor = new TaskMonitor();
        monitor.finish(false);
        return monitor;
    }
}
