/*
 * Builds a cluster of split reads by sending each read's first and second clipped halves to two
 * separate clipped-read clusters, counting every added read in size and tallying reads per
 * non-empty sample name in a sorted map. The no-argument constructor starts an empty cluster to
 * grow with addSplitRead, while the five-argument one rebuilds a cluster from stored parts, as
 * SplitReadClusterCodec.decode does. Clusters order by their first clipped cluster, then by their
 * second.
 */
package org.cyrelin.pixie.sv;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stores information about a cluster of split reads.
 *
 */
public class SplitReadCluster implements Comparable<SplitReadCluster>
{
    /**
     * Stays 0 from the no-argument constructor until setId is called, because adding reads never
     * changes it.
     */
    private int id;
    private ClippedReadCluster readCluster1;
    private ClippedReadCluster readCluster2;
    /**
     * Counts every added split read, including ones whose sample is empty, so it can exceed the
     * sum of the per-sample counts.
     */
    private int size;
    /**
     * A TreeMap in the no-argument constructor, so getSamples returns names in ascending order.
     */
    private Map<String,Integer> sampleCounts;
    
    public SplitReadCluster()
    {
        readCluster1 = new ClippedReadCluster();
        readCluster2 = new ClippedReadCluster();
        sampleCounts = new TreeMap<>();
    }
    
    /**
     * Keeps the given clusters and map as they are, and does not check size against them, so later
     * addSplitRead calls change the caller's map.
     */
    public SplitReadCluster(final int id, final ClippedReadCluster readCluster1, final ClippedReadCluster readCluster2, final int size, final Map<String,Integer> sampleCounts)
    {
        this.id = id;
        this.readCluster1 = readCluster1;
        this.readCluster2 = readCluster2;
        this.size = size;
        this.sampleCounts = sampleCounts;
    }
    
    public int getId()
    {
        return id;
    }
    
    public void setId(final int id)
    {
        this.id = id;
    }
    
    public ClippedReadCluster getReadCluster1()
    {
        return readCluster1;
    }

    public ClippedReadCluster getReadCluster2()
    {
        return readCluster2;
    }

    public int getSize()
    {
        return size;
    }
    
    public void addSplitRead(final SplitRead splitRead)
    {
        ++size;
        
        readCluster1.addClippedRead(splitRead.getRead1());
        readCluster2.addClippedRead(splitRead.getRead2());
        
        final String sample = splitRead.getSample();
        // Reads with an empty sample name still raise size and feed both clipped clusters but get
        // no sample tally.
        if (!sample.isEmpty())
        {
	        if (sampleCounts.containsKey(sample))
	            sampleCounts.put(sample, sampleCounts.get(sample) + 1);
	        else
	            sampleCounts.put(sample, 1);
        }
    }
    
    public Set<String> getSamples()
    {
        // Returns the map's live key view, so it changes when more reads are added.
        return sampleCounts.keySet();
    }
    
    public int getSampleCount(final String sample)
    {
        final Integer count = sampleCounts.get(sample);
        return count == null ? 0 : count;
    }
    
    /**
     * Sums per name with no de-duplication, so ["A", "A"] with A counted 3 gives 6, and unknown
     * names add 0.
     */
    public int getSampleCount(final Collection<String> samples)
    {
        int count = 0;
        for (String sample: samples)
            count += getSampleCount(sample);
        return count;
    }
    
    /**
     * Compare this split read cluster with the specified cluster.
     */
    @Override
    public int compareTo(final SplitReadCluster other)
    {
        // Ignores id, size and sample counts, so clusters with equal clipped clusters compare as
        // 0.
        int returnValue = readCluster1.compareTo(other.readCluster1);
        if (returnValue == 0)
            returnValue = readCluster2.compareTo(other.readCluster2);
        return returnValue;
    }
}
