/*
 * Stand-in for the workflow engine's API (org.cyrelin.workflow), which is not in this repository:
 * gives the name of the job that runs a task.
 */
package org.cyrelin.workflow.execution;

import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.xml2.pipeline.Task;

public interface JobNamingService {

    String getDefaultName(PipelineConfig config, Task task);
}
