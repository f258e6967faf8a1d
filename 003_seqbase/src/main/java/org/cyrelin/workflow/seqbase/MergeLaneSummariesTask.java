/*
 * Combines per-flowcell, per-lane read counts from several tab-separated summary files into one
 * file. The first line of each input is skipped as a header. Every later line is keyed by its
 * flowcell and lane, and its included and rejected counts are added to a running total for that
 * key, so a lane that appears in several files is summed. The totals are sorted by flowcell and
 * then lane, and written under a new header. Both file properties must be set before execution.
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
 * Java task that reads one or more files of flowcell and lane summaries of included
 * and rejected reads and merges them to generate a final merged lane summary file.
 */
public class MergeLaneSummariesTask extends AbstractJavaTask
{
    /**
     * Inputs are read in array order, and each needs a header line followed by flowcell, lane,
     * included and rejected columns.
     */
    private File[] laneSummaryFiles ;
    private File mergedLaneSummaryFile ;



    public File[] getLaneSummaryFiles()
    {
        return laneSummaryFiles ;
    }


    public void setLaneSummaryFiles(File[] laneSummaryFiles)
    {
        this.laneSummaryFiles = laneSummaryFiles ;
    }


    public File getMergedLaneSummaryFile()
    {
        return mergedLaneSummaryFile ;
    }


    public void setMergedLaneSummaryFile(File mergedLaneSummaryFile)
    {
        this.mergedLaneSummaryFile = mergedLaneSummaryFile ;
    }


    @Override
    public void execute(TaskMonitor taskMonitor) throws Throwable
    {
        List<LaneSummary> laneSummaries = mergeLaneSummaries(laneSummaryFiles) ;
        writeMergedLaneSummary(laneSummaries, mergedLaneSummaryFile) ;
    }


    private List<LaneSummary> mergeLaneSummaries(File[] files)
        throws IOException
    {
        // Lane implements equals and hashCode over flowcell and lane, which is what makes repeated
        // lanes land in a single summary.
        Map<Lane,LaneSummary> laneSummaryLookup = new HashMap<Lane,LaneSummary>() ;

        for (File file : files)
        {
            BufferedReader reader = new BufferedReader(new FileReader(file)) ;

            String line = null ;
            // This is reset for each file, so every input has its own header dropped, and an empty
            // file adds nothing.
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

                    // A line with fewer than four fields throws ArrayIndexOutOfBoundsException,
                    // and a non-integer lane or count throws NumberFormatException; either one
                    // ends the merge.
                    String fields[] = line.split("\t") ;

                    Lane lane = new Lane(fields[0], Integer.parseInt(fields[1])) ;

                    LaneSummary laneSummary = laneSummaryLookup.get(lane) ;
                    if (laneSummary == null)
                    {
                        laneSummary = new LaneSummary(lane) ;
                        laneSummaryLookup.put(lane, laneSummary) ;
                    }

                    // For example, "FC1 3 100 5" in one file and "FC1 3 50 2" in another merge to
                    // 150 included and 7 rejected for FC1 lane 3.
                    laneSummary.addToIncludedCount(Integer.parseInt(fields[2])) ;
                    laneSummary.addToRejectedCount(Integer.parseInt(fields[3])) ;
                }
            }
            finally
            {
                reader.close() ;
            }
        }

        List<LaneSummary> laneSummaries = new ArrayList<LaneSummary>(laneSummaryLookup.values()) ;
        // The sort uses LaneSummary.compareTo, which orders by flowcell text first and lane number
        // second.
        Collections.sort(laneSummaries) ;

        return laneSummaries ;
    }


    private void writeMergedLaneSummary(List<LaneSummary> laneSummaries, File file)
        throws IOException
    {
        PrintWriter writer = new PrintWriter(new FileWriter(file)) ;

        writer.println("flowcell\tlane\tincluded reads\trejected reads") ;

        for (LaneSummary laneSummary : laneSummaries)
        {
            Lane lane = laneSummary.getLane() ;

            writer.print(lane.getFlowcell()) ;
            writer.print("\t") ;
            writer.print(lane.getLane()) ;
            writer.print("\t") ;
            writer.print(laneSummary.getIncludedCount()) ;
            writer.print("\t") ;
            writer.print(laneSummary.getRejectedCount()) ;
            writer.println() ;
        }

        // The writer is closed before checkError so that a failure while flushing on close is also
        // caught.
        writer.close() ;

        // PrintWriter keeps write errors to itself, e.g. a full disk, so they are checked here.
        if (writer.checkError())
        {
            throw new IOException("Failed to write the merged lane summary file: " + file.getAbsolutePath()) ;
        }
    }



    /**
     * Serves as the key of the merge map, and equal flowcell and lane values give equal hash
     * codes, as HashMap requires.
     */
    private class Lane implements Comparable<Lane>
    {
        private String flowcell ;
        private int lane ;


        public Lane(String flowcell, int lane)
        {
            this.flowcell = flowcell ;
            this.lane = lane ;
        }


        public String getFlowcell()
        {
            return flowcell ;
        }


        public int getLane()
        {
            return lane ;
        }


        @Override
        public int hashCode()
        {
            // This stays consistent with equals, because equal flowcell strings and lane numbers
            // always give the same sum.
            return flowcell.hashCode() + lane ;
        }


        @Override
        public boolean equals(Object other)
        {
            if (other instanceof Lane)
            {
                Lane otherLane = (Lane) other ;

                return flowcell.equals(otherLane.flowcell) && lane == otherLane.lane ;
            }
            else
            {
                return false ;
            }
        }


        @Override
        public int compareTo(Lane other)
        {
            int returnValue = flowcell.compareTo(other.flowcell) ;
            if (returnValue == 0)
            {
                // Lane numbers sort numerically within a flowcell: lanes 2 and 10 give -8, so lane
                // 2 comes first.
                returnValue = lane - other.lane ;
            }

            return returnValue ;
        }
    }



    /**
     * Holds the running totals for one lane, and its ordering is delegated entirely to its Lane.
     */
    private class LaneSummary implements Comparable<LaneSummary>
    {
        private Lane lane ;
        private int includedCount = 0 ;
        private int rejectedCount = 0 ;

        public LaneSummary(Lane lane)
        {
            this.lane = lane ;
        }

        public Lane getLane()
        {
            return lane ;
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
        public int compareTo(LaneSummary laneSummary)
        {
            return lane.compareTo(laneSummary.lane) ;
        }
    }
}
