/*
 * Merges the variant records of several VCF files into one minimal VCF with duplicates removed.
 * execute first reads every file into a sorted list of tab-joined CHROM, POS, REF and ALT keys,
 * then writes one record per key with placeholder columns. The set used in reading is what removes
 * the duplicates; the sort fixes the output order.
 */
package org.cyrelin.workflow.ampliconseq;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.tasks.AbstractJavaTask;

public class MergeVcfFilesTask extends AbstractJavaTask
{
  /**
   * Each file in the array is read in turn. An empty array yields a file holding only the two
   * header lines.
   */
  private File[] vcfFiles;
  
  private File mergedVcfFile;
  
  public File[] getVcfFiles()
  {
    return vcfFiles;
  }

  public void setVcfFiles(File[] vcfFiles)
  {
    this.vcfFiles = vcfFiles;
  }

  public File getMergedVcfFile()
  {
    return mergedVcfFile;
  }

  public void setMergedVcfFile(File mergedVcfFile)
  {
    this.mergedVcfFile = mergedVcfFile;
  }

  @Override
  public void execute(TaskMonitor taskMonitor) throws Throwable
  {
    List<String> variants = readVariants(vcfFiles);
    
    writeVcf(mergedVcfFile, variants);
  }

  
  
  public static void main(String[] args) throws Throwable
  {
    MergeVcfFilesTask task = new MergeVcfFilesTask();
    
    File dir = new File("/home/user/dev/pipelines/ampliconseq/20140904_Example_AmpliconSeq/SLX-8837" + 
                        "/ampliconseq/output");
    File[] vcfFiles = dir.listFiles(new FilenameFilter()
                                    { public boolean accept(File dir, String name) { return name.endsWith(".vcf"); }});
    
    task.setVcfFiles(vcfFiles);
    task.setMergedVcfFile(new File("merged.vcf"));

    task.execute(null);
  }
  
  private List<String> readVariants(File[] vcfFiles) throws IOException
  {
    Set<String> variantSet = new HashSet<String>();

    BufferedReader reader = null;

    for (File vcfFile : vcfFiles)
    {
      try
      {
        // The reader is reassigned for each file and closed in that iteration's finally block, so
        // one file's reader never stays open while the next is read.
        reader = new BufferedReader(new FileReader(vcfFile));

        String line = null;

        while (( line = reader.readLine()) != null)
        {
          if (! line.startsWith("#"))
          {
            // The key ignores ID, QUAL, FILTER and INFO, so two records differing only in those
            // fields merge into one. A data line with fewer than five fields makes the index
            // lookup throw.
            String[] fields = line.split("\t");
            // Use the chromosome location, reference base pairs and measured base pairs
            // as the variant identifier, and add to a set so that we get duplicate removal.
            variantSet.add(fields[0] + "\t" + fields[1] + "\t" + fields[3] + "\t" + fields[4]);
          }
        }
      }
      finally
      {
        if (reader != null)
        {
          reader.close();
        }
      }
    }

    List<String> variantList = new ArrayList<String>();
    variantList.addAll(variantSet);

    // Sort the variants before output.
    Collections.sort(variantList);

    return variantList;
  }

  private void writeVcf(File vcfFile, List<String> variants) throws IOException
  {
    PrintWriter writer = new PrintWriter(new FileWriter(vcfFile));
    
    writer.println("##fileformat=VCFv4.1");
    writer.println("#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO");
    
    try
    {
      for (String variant : variants)
      {
        // Replicate the variant values into a minimal VCF file.
        String[] fields = variant.split("\t");
        // Only CHROM, POS, REF and ALT are carried over. ID, QUAL, FILTER and INFO are each
        // written as ".".
        writer.println(fields[0] + "\t" + fields[1] + "\t.\t" + fields[2] + "\t" + fields[3] + "\t.\t.\t.");
      }
    }
    finally
    {
      writer.close();
    }
  }
}
