/*
 * Builds one cluster of discordant read pairs. Each addReadPair call adds one to size and widens
 * the two ReadCluster summaries, read1 into the first and read2 into the second. It also counts
 * pairs per non-empty sample name in a map. The five-argument constructor rebuilds a stored
 * cluster from its parts, as ReadPairClusterCodec.decode does.
 */
package org.cyrelin.pixie.sv;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stores information about a cluster of discordant read pairs linking the same two read clusters.
 *
 */
public class ReadPairCluster
{
    private int id;
    private ReadCluster readCluster1;
    private ReadCluster readCluster2;
    private int size;
    /**
     * Pairs per sample name. The default constructor uses a TreeMap, so sample names iterate in
     * sorted order.
     */
    private Map<String,Integer> sampleCounts;
    
    /**
     * Starts as an empty cluster with id 0 and size 0, to be filled through addReadPair.
     */
    public ReadPairCluster()
    {
        readCluster1 = new ReadCluster();
        readCluster2 = new ReadCluster();
        sampleCounts = new TreeMap<>();
    }
    
    public ReadPairCluster(final int id, final ReadCluster readCluster1, final ReadCluster readCluster2, final int size, final Map<String,Integer> sampleCounts)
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
    
    public ReadCluster getReadCluster1()
    {
        return readCluster1;
    }

    public ReadCluster getReadCluster2()
    {
        return readCluster2;
    }

    public int getSize()
    {
        return size;
    }
    
    public void addReadPair(final ReadPair readPair)
    {
        // Size counts every read pair, including those with an empty sample name.
        ++size;
        
        // ReadCluster.addRead throws IllegalStateException if a read's cluster ID or reference
        // index differs from the reads already added to that side.
        readCluster1.addRead(readPair.getRead1());
        readCluster2.addRead(readPair.getRead2());
        
        final String sample = readPair.getSample();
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
        // Returns the map's live key view, not a copy.
        return sampleCounts.keySet();
    }
    
    public int getSampleCount(final String sample)
    {
        final Integer count = sampleCounts.get(sample);
        return count == null ? 0 : count;
    }
    
    /**
     * Duplicate names are counted again, so ["T","T"] with T at 3 gives 6.
     */
    public int getSampleCount(final Collection<String> samples)
    {
        int count = 0;
        for (String sample: samples)
            count += getSampleCount(sample);
        return count;
    }
}
