/*
 * Stand-in for the workflow engine's API (org.cyrelin.workflow), which is not in this repository:
 * the state of one running task.
 */
package org.cyrelin.workflow.execution;

public class TaskMonitor implements Dependable {

    private volatile boolean complete;

    private volatile boolean failed;

    public void finish(boolean failed) {
        this.failed = failed;
        this.complete = true;
    }

    @Override
    public boolean isComplete() {
        return complete;
    }

    @Override
    public boolean isFailed() {
        return failed;
    }
}
