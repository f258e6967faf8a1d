package org.cyrelin.workflow.seqbase;

import htsjdk.samtools.SAMFileReader;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.util.Interval;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.cyrelin.pixie.interval.IntervalUtils;
import org.cyrelin.pixie.sam.MergingSAMFileReader;
import org.cyrelin.workflow.execution.MonitorSet;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.tasks.AbstractJavaTask;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Task that runs a subtask for each of a given number of regions across
 * a set of BAM files.
 * <p>
 * When constructing sub-tasks the variable <code>region</code> will
 * be set to a comma-separated string of regions in the format <code>chr:start-end</code>
 * and <code>regionId</code> to a sequential number starting with 1.
 */
public class RegionIteratorTask extends AbstractJavaTask
{
    private File[] bamFiles;
    private int numberOfRegions;
    private boolean includeUnmapped = false;

    @Autowired
    @Qualifier("monitorSet")
    private ObjectFactory<MonitorSet> monitorSetFactory;

    /**
     * Get the list of input bam files.
     * @return The list of BAM files.
     */
    public File[] getBamFiles()
    {
        return bamFiles;
    }
    /**
     * Specify the list of input bam files.
     * @param bamFiles The list of BAM files.
     */
    public void setBamFiles( File[] bamFiles )
    {
        this.bamFiles = bamFiles;
    }

    /**
     * Get the number of regions to generate.
     * @return The number of regions.
     */
    public int getNumberOfRegions()
    {
        return numberOfRegions;
    }
    /**
     * Specify the number of regions.
     * @param numberOfRegions The number of regions.
     */
    public void setNumberOfRegions( int numberOfRegions )
    {
        this.numberOfRegions = numberOfRegions;
    }

    /**
     * Whether or not discovery of regions includes unmapped reads.
     * @return Whether or not unmapped regions are included.
     * @see #setIncludeUnmapped(boolean)
     */
    public boolean isIncludeUnmapped()
    {
        return includeUnmapped;
    }
    /**
     * Control whether or not discovery of regions includes unmapped reads.
     * @param includeUnmapped Whether or not any unmapped reads should be included in
     * one of the split regions (default is <code>false</code>).
     * @see #setNumberOfRegions(int)
     */
    public void setIncludeUnmapped( boolean includeUnmapped )
    {
        this.includeUnmapped = includeUnmapped;
    }

    @Override
    public void execute( TaskMonitor taskMonitor ) throws Throwable
    {
        List<MonitorSet> monitorSets = new ArrayList<MonitorSet>();
        // With the default numberOfRegions of 0 the list is empty and no subtasks are created.
        List<String> regions = getRegions(numberOfRegions, includeUnmapped);
        
        int id = 0;
        for (String region : regions)
        {
            id++;
            
            configuration.setVariable(Variables.REGION_ID, id);
            configuration.setVariable(Variables.REGION, region);
            
            MonitorSet monitorSet = monitorSetFactory.getObject();
            monitorSet.afterCreation(configuration, task);
            monitorSet.run();
            
            monitorSets.add(monitorSet);
        }
        
        // Wait for all subtasks to be completed.
        waitForMonitorsAndThrow("One or more subtasks of the "
                + getClass().getName() + " task failed", monitorSets);
    }

    /**
     * Method to choose the regions based on the input bam files.
     * The sequence dictionary of the merged header of the bam files is
     * split into regions using {@link IntervalUtils}. Each region is a set
     * of one or more intervals.
     * @param numberOfRegions The number of subdivisions to create.
     * @param includeUnmapped Whether or not any unmapped reads should be included in
     * one of the split regions.
     * @return A list of regions, each of which is a comma-separated list of
     * intervals.
     */
    private List<String> getRegions(int numberOfRegions, boolean includeUnmapped)
    {
        if (bamFiles == null || bamFiles.length == 0)
        {
            throw new IllegalStateException
                (getClass().getName() + " expects at least one BAM file");
        }

        List<File> bamFileList = Arrays.asList(bamFiles);
        
        // This is checked before any file is opened. Zero or negative gives an empty list even
        // when includeUnmapped is set.
        if (numberOfRegions < 1) return new ArrayList<String>();
        
        // This sets the default for every SAMFileReader created afterwards in the JVM, not only
        // the merging reader below.
        SAMFileReader.setDefaultValidationStringency( ValidationStringency.SILENT );

        MergingSAMFileReader reader = null;
        
        try
        {
            // Create single merging reader
            reader = new MergingSAMFileReader( bamFileList );
            
            // With includeUnmapped and 4 regions, 3 genomic regions are requested and "unmapped"
            // becomes the 4th. With a single region nothing can be spared, so "unmapped" is
            // appended to that region below.
            int numberOfGenomicRegions = numberOfRegions;
            
            // Save one of the regions for the unmapped reads.
            if (includeUnmapped && numberOfRegions > 1)
            {
                numberOfGenomicRegions = numberOfGenomicRegions - 1;
            }
            
            // Use IntervalUtils class to create regions.
            List<List<Interval>> regions = IntervalUtils
                .getRegions(reader.getMergedHeader().getSequenceDictionary(),
                    numberOfGenomicRegions);
            
            // Convert to strings in the preferred format
            List<String> regionStrings = new ArrayList<String>(regions.size());
            for ( int i = 0; i < regions.size(); ++i )
            {
                List<Interval> region = regions.get(i);
                
                List<String> intervalStrings = new ArrayList<String>();
                for (Interval interval : region)
                {
                    // Each interval is written with the start and end Interval holds, e.g.
                    // "chr1:1-50000".
                    intervalStrings.add( interval.getSequence() + ":" + interval.getStart() + "-" + interval.getEnd() );
                }
                
                // Intervals in one region are comma-joined, e.g. "chr1:1-100,chr2:1-40".
                regionStrings.add( StringUtils.join( intervalStrings, "," ) );
            }
            
            if (includeUnmapped)
            {
                // This gives e.g. "chr1:1-...,chrY:1-...,unmapped". Consumers must recognise the
                // bare "unmapped" token as an entry in the list.
                if (numberOfRegions == 1)
                {
                    // One region, add "unmapped" after the comma
                    String regionString = regionStrings.get(0) + ",unmapped";
                    
                    regionStrings.set(0, regionString);
                }
                else
                {
                    // One more region than the rest.
                    regionStrings.add("unmapped");
                }
            }
            
            // Return the list
            return regionStrings;
        }
        finally
        {
            if (reader != null)
            {
                reader.close();
            }
        }
    }

    /**
     * Main method created for testing.
     * @param args
     * @throws Exception
     */
    public static void main( String[] args ) throws Exception
    {
        RegionIteratorTask task = new RegionIteratorTask();
        
        task.setBamFiles( new File[] { new File("test.bam") } );
        List<String> regions = task.getRegions(3, false);
        
        // This is the width for zero-padded ids: 12 regions give 2 digits, so ids print as
        // "01".."12".
        int digits = Integer.toString(regions.size()).length();
        
        System.out.println( regions.size() );
        
        int id = 0;
        long totalLength = 0;
        
        for (String region : regions)
        {
            long length = 0;
            for (String interval : region.split(","))
            {
                if (!interval.equals("unmapped"))
                {
                    String[] startEnd = interval.split(":")[1].split("-");
                    // Lengths are inclusive, so chr1:1-100 counts as 100 bases.
                    length += Integer.parseInt(startEnd[1]) - Integer.parseInt(startEnd[0]) + 1;
                }
            }
            id++;
            totalLength = totalLength + length;
            System.out.print(String.format("%0" + digits + "d", id));
            System.out.print("\t");
            System.out.print(length);
            System.out.print("\t");
            System.out.println(region);
        }
        
        System.out.print(totalLength);
    }
}
