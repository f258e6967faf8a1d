package org.cyrelin.pixie.sv;

/**
 * Summarises the reads of one read cluster on one side of a read pair cluster; start and end are
 * the extreme unclipped coordinates of those reads and size is the read cluster's full size.
 */
public class ReadCluster implements Comparable<ReadCluster>
{
    private int id;
    private int size = 0;
    private int referenceIndex;
    private long start;
    private long end;
    private boolean negativeStrand;
    
    public ReadCluster()
    {
    }
    
    public ReadCluster(int id, int size, int referenceIndex, long start, long end, boolean negativeStrand)
    {
        this.id = id;
        this.size = size;
        this.referenceIndex = referenceIndex;
        this.start = start;
        this.end = end;
        this.negativeStrand = negativeStrand;
    }
    
    public int getId()
    {
        return id;
    }
    
    public int getSize()
    {
        return size;
    }
    
    public int getReferenceIndex()
    {
        return referenceIndex;
    }
    
    public long getStart()
    {
        return start;
    }
    
    public long getEnd()
    {
        return end;
    }
    
    public boolean isNegativeStrand()
    {
        return negativeStrand;
    }
    
    public void addRead(Read read)
    {
        // Reads reach here only after clustering, so their cluster size is at least 1 and a size
        // of 0 marks an empty cluster.
        if (size == 0)
        {
            id = read.getClusterId();
            size = read.getClusterSize();
            referenceIndex = read.getReferenceIndex();
            negativeStrand = read.isNegativeStrand();
            start = read.getStart();
            end = read.getEnd();
        }
        else
        {
            if (id != read.getClusterId()) throw new IllegalStateException("Cluster cannot contain reads with different cluster IDs");
            if (referenceIndex != read.getReferenceIndex()) throw new IllegalStateException("Cluster cannot contain reads on different reference sequence");
            start = Math.min(start, read.getStart());
            end = Math.max(end, read.getEnd());
        }
    }
    
    @Override
    public int compareTo(ReadCluster other)
    {
        int returnValue = getReferenceIndex() - other.getReferenceIndex();
        if (returnValue != 0) return returnValue;
        if (getStart() != other.getStart()) return (getStart() < other.getStart() ? -1 : 1);
        if (getEnd() != other.getEnd()) return (getEnd() < other.getEnd() ? -1 : 1);
        return 0;
    }
}
