/*
 * Rewrites the sample metadata as a two-column, tab-separated file with an ID/SAMPLE header and
 * rows sorted by ID. execute loads the metadata from the samples file and passes it straight to
 * the writer.
 */
package org.cyrelin.workflow.ampliconseq;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cyrelin.ampliconseq.SampleMetadata;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.tasks.AbstractJavaTask;

public class StandardizeSamplesFile extends AbstractJavaTask
{
  private File samplesFile;

  private File standardizedSamplesFile;
  
  public File getSamplesFile()
  {
    return samplesFile;
  }

  public void setSamplesFile(File samplesFile)
  {
    this.samplesFile = samplesFile;
  }

  public File getStandardizedSamplesFile()
  {
    return standardizedSamplesFile;
  }

  public void setStandardizedSamplesFile(File standardizedSamplesFile)
  {
    this.standardizedSamplesFile = standardizedSamplesFile;
  }

  @Override
  public void execute(TaskMonitor taskMonitor) throws Throwable
  {
    SampleMetadata sampleMetadata = new SampleMetadata(samplesFile);
    writeStandardizedSamplesFile(standardizedSamplesFile, sampleMetadata);
  }

  private void writeStandardizedSamplesFile(File file, SampleMetadata sampleMetadata) throws IOException
  {
    PrintWriter writer = new PrintWriter(new FileWriter(file));
    
    writer.println("ID\tSAMPLE");
    
    List<String> ids = new ArrayList<String>();

    ids.addAll(sampleMetadata.getKeys());

    // IDs are sorted as strings, so the output order is fixed regardless of the order in which
    // SampleMetadata returns its keys.
    Collections.sort(ids);

    for (String id : ids)
    {
      // Each row pairs a metadata key with that key's Sample field.
      writer.println(id + "\t" + sampleMetadata.getValue(id, "Sample"));
    }
    
    // The writer is closed only on this path, and closing it is what flushes the rows to the file.
    writer.close();
  }
}
