/*
 * Runs one of its own subtasks, chosen by matching variantCaller against the subtask names without
 * regard to case, and then waits for it to finish. The task throws ExecutionException before
 * running anything if variantCaller is unset or names no subtask. The chosen subtask runs through
 * the injected task runner with this task's configuration.
 */
package org.cyrelin.workflow.ampliconseq;

import java.util.HashMap;
import java.util.Map;

import org.cyrelin.workflow.execution.Dependable;
import org.cyrelin.workflow.execution.ExecutionException;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.execution.TaskRunner;
import org.cyrelin.workflow.tasks.AbstractJavaTask;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.springframework.beans.factory.annotation.Autowired;

public class VariantCallerSelectionTask extends AbstractJavaTask
{
  /**
   * Injected by Spring. It must be present, since execute runs the chosen subtask through it.
   */
  @Autowired(required=true)
  private TaskRunner taskRunner;
  
  private String variantCaller;
  
  
  public String getVariantCaller()
  {
    return variantCaller;
  }

  public void setVariantCaller(String variantCaller)
  {
    this.variantCaller = variantCaller;
  }


  @Override
  public void execute(TaskMonitor taskMonitor) throws Throwable
  {
    Task subtask;
    
    if (variantCaller == null)
    {
      logger.error("variantCaller variable unset");
      throw new ExecutionException(task, "variantCaller variable unset");
    }

    Map<String, Task> subtaskLookup = new HashMap<String, Task>();

    for (Task candidate : task.getSubtasks())
    {
      // Names are lowercased as keys. If two subtasks differ only in case, the later one in the
      // list replaces the earlier.
      subtaskLookup.put(candidate.getName().toLowerCase(), candidate);
    }
    
    subtask = subtaskLookup.get(variantCaller.toLowerCase());
    
    if (subtask == null)
    {
      logger.error("No subtask matching variantCaller variable: " + variantCaller);
      throw new ExecutionException(task, "No subtask matching variantCaller variable: " + variantCaller);
    }
    
    // Passing this task's configuration gives the subtask the same pipeline variables.
    TaskMonitor monitor = taskRunner.runTask(configuration, subtask);
    
    String errorMessage = variantCaller + " task failed";
    // Waits on the subtask's monitor, and the message names the chosen caller, for example "GATK
    // task failed".
    waitForMonitorsAndThrow(errorMessage, new Dependable[]{ monitor });
  }
}
