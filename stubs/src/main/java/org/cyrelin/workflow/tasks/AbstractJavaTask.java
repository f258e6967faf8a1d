/*
 * Stand-in for the workflow engine's API (org.cyrelin.workflow), which is not in this repository:
 * the base of the tasks written in Java, with the engine's logger, the task's definition and the
 * pipeline's variables, and waiting for child monitors.
 */
package org.cyrelin.workflow.tasks;

import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.execution.Dependable;
import org.cyrelin.workflow.execution.ExecutionException;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.xml2.pipeline.Task;

public abstract class AbstractJavaTask {

    protected Log logger = LogFactory.getLog(getClass());

    protected Task task;

    protected PipelineConfig configuration;

    /**
     * Called by the engine before execute.
     */
    public void afterCreation(PipelineConfig configuration, Task task) {
        this.configuration = configuration;
        this.task = task;
    }

    public abstract void execute(TaskMonitor taskMonitor) throws Throwable;

    protected void waitForMonitorsAndThrow(String errorMessage, Dependable[] monitors)
            throws ExecutionException, InterruptedException {
        waitForMonitorsAndThrow(errorMessage, Arrays.asList(monitors));
    }

    protected void waitForMonitorsAndThrow(String errorMessage, Collection<? extends Dependable> monitors)
            throws ExecutionException, InterruptedException {
        for (Dependable monitor : monitors) {
            while (!monitor.isComplete()) {
                Thread.sleep(100);
            }
        }
        checkMonitorsAndThrow(errorMessage, monitors);
    }

    protected void checkMonitorsAndThrow(String errorMessage, Collection<? extends Dependable> monitors)
            throws ExecutionException {
        for (Dependable monitor : monitors) {
            if (!monitor.isComplete() || monitor.isFailed()) {
                throw new ExecutionException(task, errorMessage);
            }
        }
    }
}
