package org.cyrelin.workflow.seqbase;

/**
 * Common shared global variable names
 */
public final class Variables
{
    /**
     * Not exactly a variable, but a common prefix of a variable name.
     */
    public static final String ID = "id";
    /**
     * Variable to mark iteration work areas.
     */
    public static final String WORK = "work";
    /** Region being processed */
    public static final String REGION = "region";
    /** Region ID being processed */
    public static final String REGION_ID = "regionId";
    /** Chunk ID being processed */
    public static final String CHUNK_ID = "chunkId";
    /** Reference sequence being processed */
    public static final String REFERENCE_SEQUENCE = "referenceSequence";
    /** Reference sequence ID being processed */
    public static final String REFERENCE_SEQUENCE_ID = "referenceSequenceId";
    /** Reference sequence group being processed */
    public static final String REFERENCE_SEQUENCE_GROUP = "referenceSequenceGroup";
    /** Reference sequence group ID being processed */
    public static final String REFERENCE_SEQUENCE_GROUP_ID = "referenceSequenceGroupId";
    /** Flowcell ID being processed */
    public static final String FLOWCELL = "flowcell";
    /** Lane number being processed */
    public static final String LANE = "lane";
    /** Type of output file */
    public static final String OUTPUT_TYPE = "outputType";
    /** Suffix for output */
    public static final String OUTPUT_SUFFIX = "outputSuffix";

}
