package org.cyrelin.workflow.seqbase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.assembly.MetaDataException;
import org.cyrelin.workflow.xml2.metadata.MetaDefinitionRefinement;

/**
 * Generic pipeline meta data validator. It checks that the id is available
 * (so that it can be used in the job naming), makes sure a work directory is defined and provides
 * convenience methods for getting variables that are required and for setting default values.
 */
public class MetaDataValidator implements org.cyrelin.workflow.assembly.MetaDataValidator
{
    /**
     * Uses getClass(), so subclasses log under their own class name.
     */
    protected Log logger = LogFactory.getLog(this.getClass()) ;

    protected String id = null ;
    /**
     * These hold the values read by the last validateMetaData call. work keeps the raw value (null
     * or "."), even when the pipeline variable is replaced.
     */
    protected String work = null ;


    /**
     * Validate the generic pipeline meta data.
     */
    public void validateMetaData(PipelineConfig pipelineConfig, Object origin)
        throws MetaDataException
    {
        // Errors are collected and thrown together at the end, so the work and outputSuffix
        // defaults are still applied when id is missing.
        MetaDataException metaException = new MetaDataException("Problems with pipeline metadata.") ;

        // Check for all variables that are required for any pipeline.
        id = (String) pipelineConfig.getVariable(Variables.ID) ;

        if (id == null)
        {
            metaException.addVariable(Variables.ID, "Missing 'id' variable used in job naming, output file names, etc.");
        }


        // The work directory must always be defined, if not default it to the current working directory.
        String currentDir = System.getProperty("user.dir", ".") ;

        // A non-String value throws ClassCastException here, and likewise for the other casts.
        work = (String) pipelineConfig.getVariable(Variables.WORK) ;
        if (work == null)
        {
            logger.warn("The 'work' variable hasn't been set. Defaulting to the current directory " + currentDir) ;
            // currentDir falls back to "." only if the user.dir property is absent.
            pipelineConfig.setVariable(Variables.WORK, currentDir) ;
        }
        else if (work.equals("."))
        {
            // Convert to the equivalent absolute path.
            pipelineConfig.setVariable(Variables.WORK, currentDir) ;
        }


        // If the type of the output file has been specified but not the specific suffix,
        // set one so it is available as a variable used to construct file names.
        String outputType = (String) pipelineConfig.getVariable(Variables.OUTPUT_TYPE) ;
        // An outputSuffix that is already set is never replaced. compressedfastq maps to
        // "fastq.gz".
        String outputSuffix = (String) pipelineConfig.getVariable(Variables.OUTPUT_SUFFIX) ;

        if (outputSuffix == null && outputType != null)
        {
            if (outputType.equals("bam"))
            {
                outputSuffix = "bam" ;
            }
            else if (outputType.equals("fastq"))
            {
                outputSuffix = "fastq" ;
            }
            else if (outputType.equals("compressedfastq"))
            {
                outputSuffix = "fastq.gz" ;
            }

            // An unrecognised outputType leaves outputSuffix unset rather than setting it to null.
            if (outputSuffix != null)
            {
                pipelineConfig.setVariable(Variables.OUTPUT_SUFFIX, outputSuffix) ;
            }
        }


        // Now throw any errors so far.
        if (metaException.hasErrors())
        {
            throw metaException ;
        }
    }


    /**
     * Fetches the value of a pipeline variable that is required for this specialisation,
     * and records an error if it is missing.
     */
    protected Object getRequiredVariable(
            PipelineConfig pipelineConfig,
            MetaDefinitionRefinement meta,
            String name,
            String displayName,
            MetaDataException metaException)
    {
        Object value = pipelineConfig.getVariable(name);

        // The value is null in both branches, so callers must handle null. The error only takes
        // effect when the caller throws metaException.
        if (value == null)
        {
            if (meta.isActive())
            {
                metaException.addVariable(name, "The " + displayName + " is required.");
            }
            // Only warn if it's an inactive specialisation.
            else
            {
                logger.warn("The " + displayName + " is not specified for the inactive specialisation " +
                        meta.getIdentifier());
            }
        }

        return value;
    }


    /**
     * Fetches the value of a pipeline variable, or if it is missing records the default value
     * as a transient variable and returns it.
     */
    protected Object getOrSetVariable(
            PipelineConfig pipelineConfig,
            MetaDefinitionRefinement meta,
            String name,
            String defaultValue)
    {
        Object value = pipelineConfig.getVariable(name);

        if (value == null)
        {
            value = defaultValue;
            // The default is recorded on meta, not on pipelineConfig. A null default returns null.
            meta.setTransientVariable(name, defaultValue);
        }

        return value ;
    }
}
