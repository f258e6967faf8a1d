/*
 * Stand-in for the workflow engine's API (org.cyrelin.workflow), which is not in this repository:
 * something running that a task can wait for.
 */
package org.cyrelin.workflow.execution;

public interface Dependable {

    boolean isComplete();

    boolean isFailed();
}
