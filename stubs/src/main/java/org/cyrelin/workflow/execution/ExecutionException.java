/*
 * Stand-in for the workflow engine's API (org.cyrelin.workflow), which is not in this repository:
 * a task failed.
 */
package org.cyrelin.workflow.execution;

import org.cyrelin.workflow.xml2.pipeline.Task;

public class ExecutionException extends Exception {

    public ExecutionException(Task task, String message) {
        super(message);
    }
}
