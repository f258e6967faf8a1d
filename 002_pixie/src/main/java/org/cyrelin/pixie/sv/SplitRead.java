package org.cyrelin.pixie.sv;

/**
 * Class representing a paired split read record.
 *
 */
public class SplitRead implements Comparable<SplitRead>
{
    private ClippedRead read1;
    private ClippedRead read2;
    
    /**
     * Constructs a split read consisting of two clipped reads that must
     * have the same read name and read group.
     */
    public SplitRead(final ClippedRead read1, final ClippedRead read2)
    {
        // Both halves must share read name and read group. The sample is not compared, and
        // getSample takes it from read1 alone.
        if (!read1.getReadName().equals(read2.getReadName()) || !read1.getReadGroup().equals(read2.getReadGroup()))
            throw new IllegalStateException("Reads in pair must have same name and read group");
        this.read1 = read1;
        this.read2 = read2;
    }
    
    /**
     * Gets the clipped paired read name.
     */
    public String getReadName()
    {
        return read1.getReadName();
    }
    
    /**
     * Gets the clipped paired read read group.
     */
    public String getReadGroup()
    {
        return read1.getReadGroup();
    }
    
    /**
     * Gets the sample name of the read pair.
     */
    public String getSample()
    {
        return read1.getSample();
    }
    
    /**
     * Gets the first read in the clipped pair.
     */
    public ClippedRead getRead1()
    {
        return read1;
    }

    /**
     * Gets the second read in the clipped pair.
     */
    public ClippedRead getRead2()
    {
        return read2;
    }

    /**
     * Compare this split read pair with the specified clipped pair.
     */
    @Override
    public int compareTo(final SplitRead other)
    {
        // Orders by the first clipped read and then the second, so pairs sharing read1 sort by
        // read2.
        int returnValue = read1.compareTo(other.read1);
        if (returnValue == 0)
            returnValue = read2.compareTo(other.read2);
        return returnValue;
    }
}
