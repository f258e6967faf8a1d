/*
 * Records a compact summary of one alignment: the read's identity, reference index, alignment
 * start, a clipped position with its side, mapping quality, and an assignable cluster id.
 * Instances order by reference index, then clipped position. Sample names are not stored per
 * instance: the SAMRecord constructor records each read group's sample in a static map shared by
 * all instances, and getSample looks the sample up there.
 */
package org.cyrelin.pixie.sv;

import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SAMRecord;

import java.util.HashMap;
import java.util.Map;

public class ClippedRead implements Comparable<ClippedRead>
{
    /**
     * Process-wide: the first non-null sample seen for a read group is kept, and any later record
     * of that group naming a different sample, or none, throws.
     */
    private static Map<String, String> sampleMapping = new HashMap<String, String>();
    
    /**
     * Identifies the source record; fromSameRecord compares only this value.
     */
    private long recordNumber;
    private String readName;
    private String readGroup;
    private boolean firstOfPair;
    private int referenceIndex;
    private int alignmentStart;
    private int clippedPosition;
    private boolean leftClipped;
    private int mappingQuality;
    /**
     * Stays 0 after the SAMRecord constructor until setClusterId is called.
     */
    private int clusterId;
    
    public ClippedRead(SAMRecord record, long recordNumber, int clippedPosition, boolean leftClipped)
    {
        this.recordNumber = recordNumber;
        this.readName = record.getReadName();
        
        // Defaults to the empty string so fromSameRead can call equals without a null check.
        this.readGroup = "";
        SAMReadGroupRecord readGroupRecord = record.getReadGroup();
        if (readGroupRecord != null)
        {
            readGroup = readGroupRecord.getReadGroupId();
            String sample = readGroupRecord.getSample();
            String existingSample = sampleMapping.get(readGroup);
            if (existingSample == null)
            {
                // A group whose sample is null is not registered, so a later record of that group
                // naming a sample becomes the first entry.
                if (sample != null) sampleMapping.put(readGroup, sample);
            }
            else
            {
                if (!existingSample.equals(sample))
                {
                    throw new IllegalStateException("Inconsistent sample names for read group " +readGroup+ " (" +existingSample+ ", " +sample+ ")");
                }
            }
        }
        
        this.firstOfPair = record.getFirstOfPairFlag();
        this.referenceIndex = record.getReferenceIndex();
        this.alignmentStart = record.getAlignmentStart();
        this.mappingQuality = record.getMappingQuality();
        this.clippedPosition = clippedPosition;
        this.leftClipped = leftClipped;
    }
    
    public ClippedRead(long recordNumber, String readName, String readGroup, boolean firstOfPair, int referenceIndex,
                       int alignmentStart, int clippedPosition, boolean leftClipped, int mappingQuality, int clusterId)
    {
        this.recordNumber = recordNumber;
        this.readName = readName;
        // This constructor never touches sampleMapping, so getSample finds a sample only for read
        // groups already registered by the other constructor.
        this.readGroup = readGroup == null ? "" : readGroup;
        this.firstOfPair = firstOfPair;
        this.referenceIndex = referenceIndex;
        this.alignmentStart = alignmentStart;
        this.clippedPosition = clippedPosition;
        this.leftClipped = leftClipped;
        this.mappingQuality = mappingQuality;
        this.clusterId = clusterId;
    }
    
    public long getRecordNumber()
    {
        return recordNumber;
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
        String sample = sampleMapping.get(readGroup);
        return sample == null ? "" : sample;
    }
    
    public boolean isFirstOfPair()
    {
        return firstOfPair;
    }
    
    public int getReferenceIndex()
    {
        return referenceIndex;
    }
    
    public int getAlignmentStart()
    {
        return alignmentStart;
    }
    
    public int getClippedPosition()
    {
        return clippedPosition;
    }
    
    public boolean isLeftClipped()
    {
        return leftClipped;
    }
    
    public int getMappingQuality()
    {
        return mappingQuality;
    }
    
    public int getClusterId()
    {
        return clusterId;
    }
    
    public void setClusterId(int clusterId)
    {
        this.clusterId = clusterId;
    }
    
    public boolean fromSameRecord(ClippedRead other)
    {
        return recordNumber == other.getRecordNumber();
    }
    
    /**
     * Matches on read name, read group and mate flag, so two records of one read with different
     * record numbers still count as the same read.
     */
    public boolean fromSameRead(ClippedRead other)
    {
        return readName.equals(other.getReadName()) &&
               readGroup.equals(other.getReadGroup()) &&
               firstOfPair == other.isFirstOfPair();
    }
    
    @Override
    public int hashCode()
    {
        // Hashes by name only, so both mates and every record of one read share a hash code.
        return readName.hashCode();
    }
    
    /**
     * Orders by reference index, then clipped position; two reads at the same place compare as 0
     * whatever their other fields. Example: (ref 1, 500) sorts before (ref 1, 520) and after (ref
     * 0, 900).
     */
    @Override
    public int compareTo(ClippedRead other)
    {
        int returnValue = getReferenceIndex() - other.getReferenceIndex();
        if (returnValue != 0) return returnValue;
        if (getClippedPosition() != other.getClippedPosition()) return (getClippedPosition() < other.getClippedPosition() ? -1 : 1);
        return 0;
    }
}
