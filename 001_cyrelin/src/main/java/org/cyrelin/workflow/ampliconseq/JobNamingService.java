/*
 * Builds a job name by joining the pipeline ID, the optional dataset and amplicon set IDs, and the
 * task name with dots.
 */
package org.cyrelin.workflow.ampliconseq;

import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.xml2.pipeline.Task;

public class JobNamingService implements org.cyrelin.workflow.execution.JobNamingService
{
  /**
   * Generates the following type of job name:
   * 
   * <code>id.datasetId.ampliconSetId.taskName</code>
   */
  @Override
  public String getDefaultName(PipelineConfig config, Task task)
  {
    StringBuilder name = new StringBuilder();
    
    // An unset ID is written as "null".
    name.append(config.getVariable(Variables.ID));
    
    // Absent variables add no segment. For example, ID "run1", dataset "D1", no amplicon set and
    // task "align" give "run1.D1.align".
    Object datasetId = config.getVariable(Variables.DATASET_ID);
    if (datasetId != null)
    {
      name.append('.').append(datasetId);
    }
    
    Object ampliconSetId = config.getVariable(Variables.AMPLICON_SET_ID); 
    if (ampliconSetId != null)
    {
      name.append('.').append(ampliconSetId);
    }
    
    name.append('.').append(task.getName());
    
    return name.toString();
  }
}
