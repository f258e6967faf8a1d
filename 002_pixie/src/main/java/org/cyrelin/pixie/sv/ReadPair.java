package org.cyrelin.pixie.sv;

/**
 * Class representing a pair of discordant reads.
 *
 */
public class ReadPair implements Comparable<ReadPair>
{
    private Read read1;
    private Read read2;
    
    /**
     * Constructs a read pair from two reads that must have the same read name and read group.
     */
    public ReadPair(final Read read1, final Read read2)
    {
        if (!read1.getReadName().equals(read2.getReadName()) || !read1.getReadGroup().equals(read2.getReadGroup()))
            throw new IllegalStateException("Reads in pair must have same name and read group");
        this.read1 = read1;
        this.read2 = read2;
    }
    
    /**
     * Gets the sample name of the read pair.
     */
    public String getSample()
    {
        return read1.getSample();
    }
    
    /**
     * Gets the first read in the pair.
     */
    public Read getRead1()
    {
        return read1;
    }

    /**
     * Gets the second read in the pair.
     */
    public Read getRead2()
    {
        return read2;
    }

    /**
     * Compare this read pair with the specified read pair.
     */
    @Override
    public int compareTo(final ReadPair other)
    {
        int returnValue = read1.compareTo(other.read1);
        if (returnValue == 0)
            returnValue = read2.compareTo(other.read2);
        return returnValue;
    }
}
