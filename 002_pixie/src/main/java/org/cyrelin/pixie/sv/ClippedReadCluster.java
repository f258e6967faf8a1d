/*
 * Accumulates reads that share one cluster id and one reference into a count, a span of clipped
 * positions and a summed mapping quality. Clusters are built either with addClippedRead or, when
 * read back by ClippedReadClusterCodec, from the six stored values. They order by reference index,
 * start, then end.
 */
package org.cyrelin.pixie.sv;

public class ClippedReadCluster implements Comparable<ClippedReadCluster>
{
    private int id;
    private int size = 0;
    private int referenceIndex;
    private long start;
    private long end;
    private int mappingQualitySum = 0;
    
    public ClippedReadCluster()
    {
    }
    
    public ClippedReadCluster(int id, int size, int referenceIndex, long start, long end, int mappingQualitySum)
    {
        this.id = id;
        this.size = size;
        this.referenceIndex = referenceIndex;
        this.start = start;
        this.end = end;
        this.mappingQualitySum = mappingQualitySum;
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
    
    public int getMappingQualitySum()
    {
        return mappingQualitySum;
    }
    
    public double getAverageMappingQuality()
    {
        // An empty cluster reports 0 rather than dividing by zero; a sum of 120 over 3 reads gives
        // 40.0.
        return size == 0 ? 0 : (double) mappingQualitySum / size;
    }
    
    /**
     * The first read fixes the id, the reference and a one-point span; each later read must match
     * both and widens the span. For example, positions 500, 480 and 510 give start 480 and end
     * 510.
     */
    public void addClippedRead(ClippedRead read)
    {
        if (size == 0)
        {
            id = read.getClusterId();
            referenceIndex = read.getReferenceIndex();
            start = read.getClippedPosition();
            end = read.getClippedPosition();
        }
        else
        {
            if (id != read.getClusterId()) throw new IllegalStateException("Cluster cannot contain reads with different cluster IDs");
            if (referenceIndex != read.getReferenceIndex()) throw new IllegalStateException("Cluster cannot contain reads on different reference sequence");
            start = Math.min(start, read.getClippedPosition());
            end = Math.max(end, read.getClippedPosition());
        }
        // The count and quality sum change only after both checks pass, so a rejected read leaves
        // the cluster unchanged.
        size++;
        mappingQualitySum += read.getMappingQuality();
    }
    
    @Override
    public int compareTo(ClippedReadCluster other)
    {
        int returnValue = getReferenceIndex() - other.getReferenceIndex();
        if (returnValue != 0) return returnValue;
        if (getStart() != other.getStart()) return (getStart() < other.getStart() ? -1 : 1);
        if (getEnd() != other.getEnd()) return (getEnd() < other.getEnd() ? -1 : 1);
        return 0;
    }
}
