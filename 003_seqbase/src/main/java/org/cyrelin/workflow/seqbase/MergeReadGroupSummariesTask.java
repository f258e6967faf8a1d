/*
 * Combines per-read-group read counts from several tab-separated summary files into one file. The
 * first line of each input is skipped as a header. Each remaining line adds its included and
 * rejected counts to a running total keyed by the read group id, so an id seen in several files is
 * summed. The totals are sorted by id and written under a new header. Both file properties must be
 * set before execution.
 */
package org.cyrelin.workflow.seqbase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.tasks.AbstractJavaTask;

/**
 * Java task that reads one or more files of read group summaries of included
 * and rejected reads and merges them to generate a final merged summary file.
 */

public class MergeReadGroupSummariesTask extends AbstractJavaTask
{
    /**
     * Each input needs a header line, followed by tab-separated read group id, included and
     * rejected columns.
     */
    private File [] readGroupSummaryFiles ;
    private File mergedReadGroupSummaryFile ;



    public File[] getReadGroupSummaryFiles()
    {
        return readGroupSummaryFiles ;
    }


    public void setReadGroupSummaryFiles(File[] readGroupSummaryFiles)
    {
        this.readGroupSummaryFiles = readGroupSummaryFiles ;
    }


    public File getMergedReadGroupSummaryFile()
    {
        return mergedReadGroupSummaryFile ;
    }


    public void setMergedReadGroupSummaryFile(File mergedReadGroupSummaryFile)
    {
        this.mergedReadGroupSummaryFile = mergedReadGroupSummaryFile ;
    }


    @Override
    public void execute(TaskMonitor taskMonitor) throws Throwable
    {
        List<ReadGroupSummary> readGroupSummaries = mergeReadGroupSummaries(readGroupSummaryFiles) ;
        writeMergedReadGroupSummary(readGroupSummaries, mergedReadGroupSummaryFile) ;

    }



    private List<ReadGroupSummary> mergeReadGroupSummaries(File[] files)
        throws IOException
    {
        Map<String,ReadGroupSummary> readGroupSummaryLookup = new HashMap<String,ReadGroupSummary>() ;

        // A null files array fails here with NullPointerException, and an empty array produces a
        // file with only the header.
        for (File file : files)
        {
            BufferedReader reader = new BufferedReader(new FileReader(file));

            String line = null ;
            // This is reset for each file, so every input loses its own header, and an empty file
            // contributes nothing.
            boolean first = true ;
            try
            {
                while ((line = reader.readLine()) != null)
                {
                    // Ignore the header line in the file.
                    if (first)
                    {
                        first = false ;
                        continue ;
                    }

                    // A line with fewer than three fields throws ArrayIndexOutOfBoundsException,
                    // and a non-integer count throws NumberFormatException; either one stops the
                    // merge.
                    String fields[] = line.split("\t") ;

                    String readGroupId = fields[0] ;

                    ReadGroupSummary readGroupSummary = readGroupSummaryLookup.get(readGroupId) ;
                    if (readGroupSummary == null)
                    {
                        readGroupSummary = new ReadGroupSummary(readGroupId) ;
                        readGroupSummaryLookup.put(readGroupId, readGroupSummary) ;
                    }

                    // For example, "RG1 200 4" and "RG1 30 1" from two files give RG1 230 included
                    // and 5 rejected.
                    readGroupSummary.addToIncludedCount(Integer.parseInt(fields[1])) ;
                    readGroupSummary.addToRejectedCount(Integer.parseInt(fields[2])) ;
                }
            }
            finally
            {
                reader.close();
            }
        }

        List<ReadGroupSummary> readGroupSummaries = new ArrayList<ReadGroupSummary>(readGroupSummaryLookup.values()) ;
        // Ids sort as plain strings, so "RG10" comes before "RG2".
        Collections.sort(readGroupSummaries) ;

        return readGroupSummaries ;
    }



    private void writeMergedReadGroupSummary(List<ReadGroupSummary> readGroupSummaries, File file)
    	throws IOException
    {
        PrintWriter writer = new PrintWriter(new FileWriter(file)) ;

        writer.println("read_group\tincluded_reads\trejected_reads") ;

        for (ReadGroupSummary readGroupSummary : readGroupSummaries)
        {
            writer.print(readGroupSummary.getReadGroupId()) ;
            writer.print("\t") ;
            writer.print(readGroupSummary.getIncludedCount()) ;
            writer.print("\t") ;
            writer.print(readGroupSummary.getRejectedCount()) ;
            writer.println() ;
        }

        // The writer is closed before checkError so that errors raised while flushing on close are
        // reported too.
        writer.close();

        // PrintWriter keeps write errors to itself, e.g. a full disk, so they are checked here.
        if (writer.checkError())
        {
            throw new IOException("Failed to write the merged read group summary file: " + file.getAbsolutePath()) ;
        }
    }




    /**
     * Holds the running totals for one read group, and its id serves as both the map key and the
     * output order.
     */
    private class ReadGroupSummary implements Comparable<ReadGroupSummary>
    {
        private String readGroupId ;
        private int includedCount = 0 ;
        private int rejectedCount = 0 ;

        public ReadGroupSummary(String readGroupId)
        {
            this.readGroupId = readGroupId ;
        }

        public String getReadGroupId()
        {
            return readGroupId ;
        }


        public int getIncludedCount()
        {
            return includedCount ;
        }


        public int getRejectedCount()
        {
            return rejectedCount ;
        }


        public void addToIncludedCount(int count)
        {
            includedCount += count ;
        }


        public void addToRejectedCount(int count)
        {
            rejectedCount += count ;
        }


        @Override
        public int compareTo(ReadGroupSummary other)
        {
            // This is a case-sensitive lexicographic order by String.compareTo, so uppercase ids
            // sort before lowercase ones.
            return readGroupId.compareTo(other.readGroupId) ;
        }
    }
}
