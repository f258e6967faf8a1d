package org.cyrelin.pixie.sv;

import htsjdk.samtools.util.RuntimeIOException;
import htsjdk.samtools.util.SortingCollection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Codec for encoding <code>SplitReadCluster</code> objects.
 *
 */
public class SplitReadClusterCodec implements SortingCollection.Codec<SplitReadCluster>
{
    /**
     * This codec owns the streams, and the cluster fields below are written to the same stream
     * after the two clipped read clusters.
     */
    private ClippedReadClusterCodec clippedReadClusterCodec = new ClippedReadClusterCodec();

    /**
     * Set the stream to be used for writing data to.
     */
    @Override
    public void setOutputStream(final OutputStream os)
    {
        clippedReadClusterCodec.setOutputStream(os);
    }

    /**
     * Set the input stream to be used for reading data from.
     */
    @Override
    public void setInputStream(final InputStream is)
    {
        clippedReadClusterCodec.setInputStream(is);
    }

    /**
     * Write the specified split read cluster to the output stream.
     */
    @Override
    public void encode(final SplitReadCluster splitReadCluster)
    {
        // Record layout: cluster 1, cluster 2, id, size, sample count n, then n pairs of sample
        // name and count. decode reads in exactly this order.
        clippedReadClusterCodec.encode(splitReadCluster.getReadCluster1());
        clippedReadClusterCodec.encode(splitReadCluster.getReadCluster2());
        try
        {
            final DataOutputStream out = clippedReadClusterCodec.getOutputStream();
            out.writeInt(splitReadCluster.getId());
            out.writeInt(splitReadCluster.getSize());
            
            // Names follow the map's iteration order, which is sorted for a TreeMap, so equal
            // clusters produce identical bytes.
            final Set<String> samples = splitReadCluster.getSamples();
            out.writeInt(samples.size());
            for (String sample: samples)
            {
                // writeUTF throws for names longer than 65535 bytes once encoded.
                out.writeUTF(sample);
                out.writeInt(splitReadCluster.getSampleCount(sample));
            }
        }
        catch (IOException e)
        {
            throw new RuntimeIOException(e);
        }
    }

    /**
     * Reads the next split read cluster object, if possible.
     * @return <code>null</code> if no more split read clusters are available, or the decoded split read cluster.
     * @throws RuntimeIOException if there is a problem reading the underlying split read cluster stream.
     */
    @Override
    public SplitReadCluster decode()
    {
        final ClippedReadCluster readCluster1 = clippedReadClusterCodec.decode();
        if (readCluster1 == null)
            return null;
        final ClippedReadCluster readCluster2 = clippedReadClusterCodec.decode();
        // A record cut off after its first cluster is treated as end of data.
        if (readCluster2 == null)
            return null;

        try
        {
            final DataInputStream in = clippedReadClusterCodec.getInputStream();

            final int id = in.readInt();
            final int size = in.readInt();
            
            // Rebuilt as a TreeMap so getSamples iterates in sorted order, as for clusters built
            // by the default constructor.
            final Map<String,Integer> sampleCounts = new TreeMap<>();
            final int n = in.readInt();
            for (int i = 0; i < n; ++i)
            {
                final String sample = in.readUTF();
                final int count = in.readInt();
                sampleCounts.put(sample, count);
            }

            return new SplitReadCluster(id, readCluster1, readCluster2, size, sampleCounts);
        }
        catch (EOFException e)
        {
        	// A stream ending inside the trailing fields also counts as end of data rather than an
        	// error.
        	return null;
        }
        catch (IOException e)
        {
        	throw new RuntimeIOException(e);
        }
    }

    /**
     * Creates another instance of this codec.
     */
    @Override
    public SortingCollection.Codec<SplitReadCluster> clone()
    {
        return new SplitReadClusterCodec();
    }
}
