/*
 * Holds one read's name, read group, library, unclipped span, strand and mate position, taken
 * either from an htsjdk SAMRecord or from stored field values as ReadCodec.decode rebuilds them.
 * The SAMRecord constructor also fills a static read-group-to-sample map that getSample reads
 * later, so a decoded read only gets a sample if a SAMRecord with its read group was seen earlier
 * in the same JVM. Cluster id and size start at zero from a SAMRecord and are filled in through
 * the setters once clustering is done.
 */
package org.cyrelin.pixie.sv;

import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SAMRecord;

import java.util.HashMap;
import java.util.Map;

/**
 * A mapped, primary read from a discordant read pair whose mate is also mapped. Start and end are
 * the unclipped coordinates. Natural order is reference index, then start, then end.
 */
public class Read implements Comparable<Read>
{
    /**
     * Maps read group to sample and is shared by every instance in the JVM, as for ClippedRead.
     */
    private static Map<String, String> sampleMapping = new HashMap<String, String>();
    
    private long index;
    private String readName;
    private String readGroup;
    private String library;
    private int referenceIndex;
    private int start;
    private int end;
    private int alignmentStart;
    private int readLength;
    private boolean negativeStrand;
    private int mateReferenceIndex;
    private int mateAlignmentStart;
    private boolean mateNegativeStrand;
    /**
     * Both stay 0 until set; ReadCluster.addRead treats a cluster size of 0 as an empty cluster,
     * so these must be set before reads are added to one.
     */
    private int clusterId;
    private int clusterSize;
    
    public Read(SAMRecord record, long index)
    {
        this.index = index;
        this.readName = record.getReadName();
        
        // Empty strings rather than null, so fromSameReadPair can call equals and ReadCodec can
        // pass these to writeUTF, which cannot take null.
        this.readGroup = "";
        this.library = "";
        SAMReadGroupRecord readGroupRecord = record.getReadGroup();
        if (readGroupRecord != null)
        {
            readGroup = readGroupRecord.getReadGroupId();
            if (readGroupRecord.getLibrary() != null) library = readGroupRecord.getLibrary();
            String sample = readGroupRecord.getSample();
            // The first read of a group that carries a sample fixes the mapping; a group whose
            // reads have no sample gets no entry, so a later read with a sample can still set it.
            String existingSample = sampleMapping.get(readGroup);
            if (existingSample == null)
            {
                if (sample != null) sampleMapping.put(readGroup, sample);
            }
            else
            {
                // A later read must name the same sample: if rg1 maps to S1, a record in rg1 with
                // sample S2 throws, and so does one with no sample, since equals(null) is false.
                if (!existingSample.equals(sample))
                {
                    throw new IllegalStateException("Inconsistent sample names for read group " +readGroup+ " (" +existingSample+ ", " +sample+ ")");
                }
            }
        }
        
        this.referenceIndex = record.getReferenceIndex();
        // Unclipped coordinates include clipped bases: an alignment starting at 100 with 5 clipped
        // bases in front gives start 95, while alignmentStart keeps 100.
        this.start = record.getUnclippedStart();
        this.end = record.getUnclippedEnd();
        this.alignmentStart = record.getAlignmentStart();
        this.readLength = record.getReadLength();
        this.negativeStrand = record.getReadNegativeStrandFlag();
        this.mateReferenceIndex = record.getMateReferenceIndex();
        this.mateAlignmentStart = record.getMateAlignmentStart();
        this.mateNegativeStrand = record.getMateNegativeStrandFlag();
    }
    
    /**
     * Takes every field, cluster id and size included, and leaves the sample map untouched; null
     * read group or library becomes an empty string.
     */
    public Read(long index, String readName, String readGroup, String library, int referenceIndex, int start, int end,
                int alignmentStart, int readLength, boolean negativeStrand, int mateReferenceIndex,
                int mateAlignmentStart, boolean mateNegativeStrand, int clusterId, int clusterSize)
    {
        this.index = index;
        this.readName = readName;
        this.readGroup = readGroup == null ? "" : readGroup;
        this.library = library == null ? "" : library;
        this.referenceIndex = referenceIndex;
        this.start = start;
        this.end = end;
        this.alignmentStart = alignmentStart;
        this.readLength = readLength;
        this.negativeStrand = negativeStrand;
        this.mateReferenceIndex = mateReferenceIndex;
        this.mateAlignmentStart = mateAlignmentStart;
        this.mateNegativeStrand = mateNegativeStrand;
        this.clusterId = clusterId;
        this.clusterSize = clusterSize;
    }
    
    public long getIndex()
    {
        return index;
    }
    
    public String getReadName()
    {
        return readName;
    }
    
    public String getReadGroup()
    {
        return readGroup;
    }
    
    public String getSample()
    {
        // Returns an empty string when the read had no read group or no sample was ever recorded
        // for it; ReadPairCluster skips empty sample names when counting.
        String sample = sampleMapping.get(readGroup);
        return sample == null ? "" : sample;
    }
    
    public String getLibrary()
    {
        return library;
    }
    
    public int getReferenceIndex()
    {
        return referenceIndex;
    }
    
    public int getStart()
    {
        return start;
    }
    
    public int getEnd()
    {
        return end;
    }
    
    public int getAlignmentStart()
    {
        return alignmentStart;
    }
    
    public int getReadLength()
    {
        return readLength;
    }
    
    public boolean isNegativeStrand()
    {
        return negativeStrand;
    }
    
    public int getMateReferenceIndex()
    {
        return mateReferenceIndex;
    }
    
    public int getMateAlignmentStart()
    {
        return mateAlignmentStart;
    }
    
    public boolean isMateNegativeStrand()
    {
        return mateNegativeStrand;
    }
    
    public int getClusterId()
    {
        return clusterId;
    }
    
    public void setClusterId(int clusterId)
    {
        this.clusterId = clusterId;
    }
    
    public int getClusterSize()
    {
        return clusterSize;
    }
    
    public void setClusterSize(int clusterSize)
    {
        this.clusterSize = clusterSize;
    }
    
    /**
     * Matches on read name and read group, so the two reads of a pair match.
     */
    public boolean fromSameReadPair(Read other)
    {
        return readName.equals(other.getReadName()) &&
               readGroup.equals(other.getReadGroup());
    }
    
    @Override
    public int compareTo(Read other)
    {
        // Two reads on reference 1, both at start 50, with ends 120 and 150 compare as -1; reads
        // with the same reference, start and end compare 0 even when their names differ.
        int returnValue = getReferenceIndex() - other.getReferenceIndex();
        if (returnValue != 0) return returnValue;
        if (getStart() != other.getStart()) return (getStart() < other.getStart() ? -1 : 1);
        if (getEnd() != other.getEnd()) return (getEnd() < other.getEnd() ? -1 : 1);
        return 0;
    }
}
