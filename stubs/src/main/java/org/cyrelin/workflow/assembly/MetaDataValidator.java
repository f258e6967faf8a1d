/*
 * Stand-in for the workflow engine's API (org.cyrelin.workflow), which is not in this repository:
 * checks and completes a pipeline's variables before it runs.
 */
package org.cyrelin.workflow.assembly;

import org.cyrelin.workflow.PipelineConfig;

public interface MetaDataValidator {

    void validateMetaData(PipelineConfig pipelineConfig, Object origin) throws MetaDataException;
}
