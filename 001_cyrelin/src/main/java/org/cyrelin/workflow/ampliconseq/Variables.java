/*
 * Names of the pipeline configuration variables that the job naming and task code of this package
 * read.
 */
package org.cyrelin.workflow.ampliconseq;

public final class Variables
{
  public static final String ID = "id";

  public static final String DATASET_ID = "datasetId";

  public static final String AMPLICON_SET_ID = "ampliconSetId";
  
  public static final String VARIANT_CALLER = "variantCaller";
}
