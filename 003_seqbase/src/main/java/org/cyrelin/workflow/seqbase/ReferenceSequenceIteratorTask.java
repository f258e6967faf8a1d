/*
 * Runs one subtask per reference sequence whose name fully matches a regular expression, with the
 * names taken from the sequence dictionary of a single merged header built over all the BAM files.
 * execute asks getReferenceSequences for the names, then for each one writes an id and the name
 * into the shared configuration before handing that configuration to a new MonitorSet, so the
 * variables must be set before afterCreation is called. Every subtask is started without waiting,
 * and the failure check happens only once all have been launched.
 */
package org.cyrelin.workflow.seqbase;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileReader;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.ValidationStringency;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cyrelin.pixie.sam.MergingSAMFileReader;
import org.cyrelin.workflow.execution.MonitorSet;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.tasks.AbstractJavaTask;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Task that runs a subtask for each of the reference sequences in a set of BAM files.
 * When constructing sub-tasks the variable <code>referenceSequence</code> gets set to a chromosome name
 * and <code>referenceSequenceId</code> to a sequential number starting with 1.
 */
public class ReferenceSequenceIteratorTask extends AbstractJavaTask
{
    private File[] bamFiles;
    /**
     * String.matches needs the whole name to match, so the default ".*" keeps every sequence,
     * while "chr[0-9XY]+" keeps "chr1" and "chrX" but drops "chrM" and "chr1_random".
     */
    private String referenceSequencePattern = ".*";
    
    @Autowired
    @Qualifier("monitorSet")
    private ObjectFactory<MonitorSet> monitorSetFactory;
    
    public File[] getBamFiles()
    {
        return bamFiles;
    }

    public void setBamFiles( File[] bamFiles )
    {
        this.bamFiles = bamFiles;
    }

    public String getReferenceSequencePattern()
    {
        return referenceSequencePattern;
    }

    public void setReferenceSequencePattern(String referenceSequencePattern)
    {
        this.referenceSequencePattern = referenceSequencePattern;
    }

    
    @Override
    public void execute( TaskMonitor taskMonitor ) throws Throwable
    {
        List<MonitorSet> monitorSets = new ArrayList<MonitorSet>();
        
        int id = 0;
        for (String referenceSequence : getReferenceSequences())
        {
            // The counter is raised before it is used, so the first subtask sees id 1.
            id++;
            
            configuration.setVariable(Variables.REFERENCE_SEQUENCE_ID, id);
            configuration.setVariable(Variables.REFERENCE_SEQUENCE, referenceSequence);
            
            // The factory gives a fresh MonitorSet on each pass, so every subtask has its own
            // monitors.
            MonitorSet monitorSet = monitorSetFactory.getObject();
            monitorSet.afterCreation(configuration, task);
            monitorSet.run();
            
            // run is not awaited here; the sets are gathered so that all can be waited on together
            // after the loop.
            monitorSets.add(monitorSet);
        }
        
        // Wait for all subtasks to be completed.
        waitForMonitorsAndThrow("One or more subtasks of the "
                + getClass().getName() + " task failed", monitorSets);
    }

    private List<String> getReferenceSequences()
    {
        // This check runs before any reader is opened, so a missing or empty file array fails
        // without touching the disk.
        if (bamFiles == null || bamFiles.length == 0)
        {
            throw new IllegalStateException
                (getClass().getName() + " expects at least one BAM file");
        }

        List<File> bamFileList = Arrays.asList(bamFiles);
        List<String> referenceSequences = new ArrayList<String>();
        
        // This is a static htsjdk setting, so it changes the default for every SAMFileReader
        // created afterwards in the JVM, not only the ones made here.
        SAMFileReader.setDefaultValidationStringency( ValidationStringency.SILENT );

        MergingSAMFileReader reader = null;
        
        try
        {
            // Create single merging reader
            reader = new MergingSAMFileReader( bamFileList );
            // The names come out in the order of the merged header's dictionary, and that order
            // fixes the ids assigned in execute.
            SAMFileHeader header = reader.getMergedHeader();
            
            for (SAMSequenceRecord record : header.getSequenceDictionary().getSequences())
            {
                String referenceSequence = record.getSequenceName();
                
                // Exclude sequences not matching given pattern
                if ( referenceSequence.matches( referenceSequencePattern ))
                {
                    referenceSequences.add( referenceSequence );
                }
            }
            
            return referenceSequences;
        }
        finally
        {
            // reader stays null if the constructor throws, and then there is nothing to close.
            if (reader != null)
            {
                reader.close();
            }
        }
    }
    
    public static void main( String[] args ) throws Exception
    {
        ReferenceSequenceIteratorTask task = new ReferenceSequenceIteratorTask();
        
        task.setBamFiles( new File[] { new File("test.bam") } );
        task.setReferenceSequencePattern("chr[0-9XY]+");
        // The private method is called directly, so this only prints the names, without a
        // configuration or subtasks.
        for (String referenceSequence : task.getReferenceSequences())
        {
            System.out.println(referenceSequence);
        }
    }
}
