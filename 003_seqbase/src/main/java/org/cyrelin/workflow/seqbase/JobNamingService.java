package org.cyrelin.workflow.seqbase;

import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.xml2.pipeline.Task;

/**
 * Default implementation of the job naming service - it combines the pipeline id
 * with various other pipeline variables with the task name to generate a job name.
 */

public class JobNamingService implements org.cyrelin.workflow.execution.JobNamingService
{
    /**
     * Default job name is composed from the pipeline 'id' variable, other variables and the task name.
     * The pipeline id is always added.
     * The other pipeline variables are only added if they have been set.
     */
    public String getDefaultName(PipelineConfig config, Task task)
    {
        // The parts are joined with '.' in a fixed order: id, regionId, chunkId,
        // referenceSequenceId, referenceSequenceGroupId, flowcell, lane, task name. Example: id
        // "run1", lane 3, task "align" gives "run1.3.align".
        StringBuilder name = new StringBuilder() ;
        // If id is unset, StringBuilder appends the text "null" here.
        name.append(config.getVariable(Variables.ID)) ;

        Object regionId = config.getVariable(Variables.REGION_ID) ;
        if (regionId != null)
        {
            name.append('.').append(regionId) ;
        }

        Object chunkId = config.getVariable(Variables.CHUNK_ID) ;
        if (chunkId != null)
        {
            name.append('.').append(chunkId) ;
        }

        Object referenceSequenceId = config.getVariable(Variables.REFERENCE_SEQUENCE_ID) ;
        if (referenceSequenceId != null)
        {
            name.append('.').append(referenceSequenceId) ;
        }

        Object referenceSequenceGroupId = config.getVariable(Variables.REFERENCE_SEQUENCE_GROUP_ID) ;
        if (referenceSequenceGroupId != null)
        {
            name.append('.').append(referenceSequenceGroupId) ;
        }

        Object flowcell = config.getVariable(Variables.FLOWCELL) ;
        if (flowcell != null)
        {
            name.append('.').append(flowcell) ;
        }

        Object lane = config.getVariable(Variables.LANE) ;
        if (lane != null)
        {
            name.append('.').append(lane) ;
        }

        // The task name is always the last part, whichever variables are set.
        name.append('.').append(task.getName()) ;

        return name.toString() ;
    }
}
