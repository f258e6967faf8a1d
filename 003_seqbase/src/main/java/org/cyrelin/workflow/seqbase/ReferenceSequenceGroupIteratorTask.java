package org.cyrelin.workflow.seqbase;

import htsjdk.samtools.AbstractBAMFileIndex;
import htsjdk.samtools.BAMIndexMetaData;
import htsjdk.samtools.SAMFileReader;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.ValidationStringency;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.cyrelin.workflow.execution.MonitorSet;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.tasks.AbstractJavaTask;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Task that runs a subtask for each group of reference sequences in a set of BAM files.
 * When constructing sub-tasks the variable <code>referenceSequenceGroup</code> gets set to a comma-separated list of
 * chromosome names and <code>referenceSequenceGroupId</code> to a sequential number starting with 1.
 */
public class ReferenceSequenceGroupIteratorTask extends AbstractJavaTask
{
    private File[] bamFiles;
    private String referenceSequencePattern = ".*";
    private boolean includeUnmapped = false;
    private int numberOfGroups = 10;
    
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

    public boolean isIncludeUnmapped() 
    {
        return includeUnmapped;
    }

    public void setIncludeUnmapped( boolean includeUnmapped )
    {
        this.includeUnmapped = includeUnmapped;
    }

    public int getNumberOfGroups()
    {
        return numberOfGroups;
    }

    public void setNumberOfGroups( int numberOfGroups )
    {
        this.numberOfGroups = numberOfGroups;
    }

    @Override
    public void execute( TaskMonitor taskMonitor ) throws Throwable
    {
        List<MonitorSet> monitorSets = new ArrayList<MonitorSet>();
        
        int id = 0;
        // The group variables are set on the shared configuration before each afterCreation call,
        // and the next pass overwrites them.
        for (ReferenceSequenceGroup group : getReferenceSequenceGroups())
        {
            id++;
            String referenceSequences = StringUtils.join(group.getReferenceSequences(), ",");
            
            configuration.setVariable(Variables.REFERENCE_SEQUENCE_GROUP_ID, id);
            configuration.setVariable(Variables.REFERENCE_SEQUENCE_GROUP, referenceSequences);
            
            MonitorSet monitorSet = monitorSetFactory.getObject();
            monitorSet.afterCreation(configuration, task);
            // Subtasks are started one after another without waiting. All of them are awaited
            // together below.
            monitorSet.run();
            
            monitorSets.add(monitorSet);
        }
        
        // Wait for all subtasks to be completed.
        waitForMonitorsAndThrow("One or more subtasks of the "
                + getClass().getName() + " task failed", monitorSets);
    }
    
    /**
     * Get a list of groups of chromosomes that we want to process separately.
     * This method reads the headers and indexes of all of the BAM files to find all of the
     * chromosomes then uses a greedy algorithm to combine them into groups of
     * roughly equal number of records. If {@link #isIncludeUnmapped()} is
     * a true value then a group for the unmapped reads is also included.
     * @return The list of groups which each have a comma-separated list of chromosome
     * names and a total count of all reads in the BAM files mapping to those 
     * chromosomes.
     */
    private List<ReferenceSequenceGroup> getReferenceSequenceGroups()
    {
        if (bamFiles == null || bamFiles.length == 0)
        {
            throw new IllegalStateException
                (getClass().getName() + " expects at least one BAM file");
        }

        // A map from reference sequence to current group; value is in the groups list.
        Map<String, ReferenceSequenceGroup> groupLookup =
            new HashMap<String, ReferenceSequenceGroup>();
        // List of reference sequence groups
        List<ReferenceSequenceGroup> groups = new ArrayList<ReferenceSequenceGroup>();
        
        // This sets the default for every SAMFileReader created afterwards in the JVM, not just
        // this one. SILENT keeps header or record validation problems from stopping the count.
        SAMFileReader.setDefaultValidationStringency( ValidationStringency.SILENT );

        // Count reads for each chromosome
        for (File bamFile : bamFiles)
        {
            if (bamFile == null) continue;
            
            SAMFileReader reader = null;
            
            try
            {
                // Create reader
                reader = new SAMFileReader( bamFile );
                
                SAMSequenceDictionary dict = reader.getFileHeader().getSequenceDictionary();
    
                // Per-sequence record counts come from the BAM index metadata, so no reads are
                // scanned. The file must therefore have an index of this type.
                AbstractBAMFileIndex index = (AbstractBAMFileIndex) reader.getIndex();
                
                // Count sequences in index
                int n = index.getNumberOfReferences();
                
                // Index entries are fetched by dictionary position i below, so the header and the
                // index must list the same number of sequences.
                if (n != dict.getSequences().size())
                {
                    throw new IllegalStateException("Different numbers of reference sequences in BAM header and index for " + bamFile.getAbsolutePath());
                }
                
                for ( int i = 0; i < n; ++i )
                {
                    String referenceSequence = dict.getSequence(i).getSequenceName();
                    
                    // Exclude sequences not matching given pattern
                    if ( referenceSequence.matches( referenceSequencePattern ))
                    {
                        // Count reads for this sequence in the BAM file
                        BAMIndexMetaData metaData = index.getMetaData(i);
                        // Both counts go into the total, so records placed on this sequence but
                        // flagged unaligned still add weight to its group.
                        int readCount = metaData.getAlignedRecordCount() + metaData.getUnalignedRecordCount();
                        
                        // A sequence with no records in this file creates nothing here. Groups
                        // appear in the order the sequences are first seen with reads across the
                        // files. Merging only joins adjacent groups, so this order decides which
                        // sequences can share a group.
                        if (readCount > 0)
                        {
                            // The same name in several files maps to one group, so each count is a
                            // total across all files.
                            ReferenceSequenceGroup group = groupLookup.get(referenceSequence);
                            
                            if (group == null)
                            {
                                group = new ReferenceSequenceGroup( referenceSequence );
                                groups.add(group);
                                groupLookup.put(referenceSequence, group);
                            }
                            
                            group.incrementReadCount( readCount );
                        }
                    }
                }
                
                if (includeUnmapped)
                {
                    // Count reads without coordinates in the file.
                    String referenceSequence = "unmapped";
                    // Reads without coordinates are counted from the index, not the dictionary, so
                    // the pattern does not apply to them. The "unmapped" group is created even
                    // when its count is zero. It sits after the first file's sequences, and
                    // sequences first seen in later files come after it.
                    long readCount = index.getNoCoordinateCount();
                    
                    ReferenceSequenceGroup group = groupLookup.get(referenceSequence);
                    
                    if (group == null)
                    {
                        group = new ReferenceSequenceGroup( referenceSequence );
                        groups.add(group);
                        groupLookup.put(referenceSequence, group);
                    }
                    
                    group.incrementReadCount( readCount );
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
        
        // This is reached when no matching sequence has reads and includeUnmapped is false, or
        // when every entry in bamFiles is null.
        if (groups.isEmpty())
        {
            throw new IllegalStateException
                (getClass().getName() + " expects at least one reference sequence");
        }
        
        // Group the reference sequences into groups ready for distribution.
        
        // Starting with a group for each sequence is likely to end up with sub-optimally
        // sized groups but is consistent.
        
        // A simple greedy algorithm is used: repeatedly find the smallest group
        // and merge it with its smaller neighbour (or with the group after if
        // it's the first in the list, the group before if it's the last).
        
        int targetNumberOfGroups = Math.max(1, numberOfGroups);
        
        // A numberOfGroups of zero or less acts as 1. If there are already no more groups than the
        // target, nothing is merged and fewer groups are returned. Each pass removes one group, so
        // the loop ends.
        while (groups.size() > targetNumberOfGroups)
        {
            // Find smallest group
            int smallestIndex = -1;
            // The -1 start makes the first group the initial minimum. Because the comparison is
            // strict, a tie keeps the earliest group.
            long smallestReadCount = 0L;
            
            for (int i = 0; i < groups.size(); ++i)
            {
                ReferenceSequenceGroup group = groups.get(i);
                long readCount = group.getReadCount(); 
                
                if (smallestIndex == -1 || readCount < smallestReadCount)
                {
                    smallestIndex = i;
                    smallestReadCount = readCount;
                }
            }
            
            // Decide which neighbour to merge into
            int mergeIndex;
            
            // The group at mergeIndex absorbs the group at mergeIndex + 1. In the middle of the
            // list the smallest group joins its smaller neighbour, and on a tie it joins the
            // following group. Example: counts [5, 2, 8] with a target of 2 find index 1; since 5
            // < 8, mergeIndex is 0, giving [7, 8].
            if (smallestIndex == 0)
                mergeIndex = smallestIndex;
            else if (smallestIndex + 1 == groups.size())
                mergeIndex = smallestIndex - 1;
            else if (groups.get(smallestIndex - 1).getReadCount() < groups.get(smallestIndex + 1).getReadCount())
                mergeIndex = smallestIndex - 1;
            else
                mergeIndex = smallestIndex;
            
            // Merge the group after mergeIndex into the group at mergeIndex and remove it
            ReferenceSequenceGroup keepGroup = groups.get(mergeIndex);
            // Removing the later group of the pair keeps mergeIndex valid and preserves the list
            // order.
            ReferenceSequenceGroup mergeGroup = groups.remove(mergeIndex + 1);
            keepGroup.merge(mergeGroup);
        }
        
        return groups;
    }

    /**
     * Holds an ordered list of sequence names and the total read count for them across all BAM
     * files.
     */
    private class ReferenceSequenceGroup
    {
        private List<String> referenceSequences = new ArrayList<String>();
        private long readCount = 0;
 
        public ReferenceSequenceGroup( String referenceSequence )
        {
            referenceSequences.add(referenceSequence);
        }
        
        /**
         * Appends the other group's names after this group's names and adds its count. The other
         * group is left unchanged; the caller drops it from the list.
         */
        public void merge( ReferenceSequenceGroup group )
        {
            for (String referenceSequence : group.referenceSequences)
            {
                referenceSequences.add(referenceSequence);
            }
            readCount = readCount + group.readCount;
        }
        
        public List<String> getReferenceSequences()
        {
            return referenceSequences;
        }
        public long getReadCount()
        {
            return readCount;
        }
        public void incrementReadCount( long count )
        {
            this.readCount = this.readCount + count;
        }
        
    }

    /**
     * Prints the id, read count and comma-joined sequences of each group for test.bam.
     */
    public static void main( String[] args ) throws Exception
    {
        ReferenceSequenceGroupIteratorTask task = new ReferenceSequenceGroupIteratorTask();
        
        task.setBamFiles( new File[] { new File("test.bam") } );
        task.setReferenceSequencePattern("chr[0-9XY]+");
        task.setIncludeUnmapped(true);
        task.setNumberOfGroups(3);
        
        int i = 0;
        
        for (ReferenceSequenceGroup group : task.getReferenceSequenceGroups())
        {
            i++;
            String referenceSequences = StringUtils.join(group.getReferenceSequences(), ",");
            System.out.println(i + "\t" + group.getReadCount() + "\t" + referenceSequences);
        }
    }
}
