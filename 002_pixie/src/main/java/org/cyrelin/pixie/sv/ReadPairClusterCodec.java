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
 * Codec for encoding <code>ReadPairCluster</code> objects.
 *
 */
public class ReadPairClusterCodec implements SortingCollection.Codec<ReadPairCluster>
{
    private DataInputStream in;
    private DataOutputStream out;

    /**
     * Set the stream to be used for writing data to.
     */
    @Override
    public void setOutputStream(final OutputStream os)
    {
        out = new DataOutputStream(os);
    }

    /**
     * Set the input stream to be used for reading data from.
     */
    @Override
    public void setInputStream(final InputStream is)
    {
        in = new DataInputStream(is);
    }

    /**
     * Write the specified read pair cluster to the output stream.
     */
    @Override
    public void encode(final ReadPairCluster readPairCluster)
    {
        // Record layout: read cluster 1, read cluster 2, id, size, sample count n, then n pairs
        // of sample name and count. decode reads in exactly this order.
        try
        {
            encode(readPairCluster.getReadCluster1());
            encode(readPairCluster.getReadCluster2());
            out.writeInt(readPairCluster.getId());
            out.writeInt(readPairCluster.getSize());
            
            final Set<String> samples = readPairCluster.getSamples();
            out.writeInt(samples.size());
            for (String sample: samples)
            {
                out.writeUTF(sample);
                out.writeInt(readPairCluster.getSampleCount(sample));
            }
        }
        catch (IOException e)
        {
            throw new RuntimeIOException(e);
        }
    }

    private void encode(final ReadCluster readCluster) throws IOException
    {
        out.writeInt(readCluster.getId());
        out.writeInt(readCluster.getSize());
        out.writeInt(readCluster.getReferenceIndex());
        out.writeLong(readCluster.getStart());
        out.writeLong(readCluster.getEnd());
        out.writeBoolean(readCluster.isNegativeStrand());
    }

    /**
     * Reads the next read pair cluster object, if possible.
     * @return <code>null</code> if no more read pair clusters are available, or the decoded read pair cluster.
     * @throws RuntimeIOException if there is a problem reading the underlying read pair cluster stream.
     */
    @Override
    public ReadPairCluster decode()
    {
        try
        {
            final ReadCluster readCluster1 = decodeReadCluster();
            final ReadCluster readCluster2 = decodeReadCluster();
            final int id = in.readInt();
            final int size = in.readInt();
            
            final Map<String,Integer> sampleCounts = new TreeMap<>();
            final int n = in.readInt();
            for (int i = 0; i < n; ++i)
            {
                final String sample = in.readUTF();
                final int count = in.readInt();
                sampleCounts.put(sample, count);
            }

            return new ReadPairCluster(id, readCluster1, readCluster2, size, sampleCounts);
        }
        catch (EOFException e)
        {
            return null;
        }
        catch (IOException e)
        {
            throw new RuntimeIOException(e);
        }
    }

    private ReadCluster decodeReadCluster() throws IOException
    {
        final int id = in.readInt();
        final int size = in.readInt();
        final int referenceIndex = in.readInt();
        final long start = in.readLong();
        final long end = in.readLong();
        final boolean negativeStrand = in.readBoolean();
        return new ReadCluster(id, size, referenceIndex, start, end, negativeStrand);
    }

    /**
     * Creates another instance of this codec.
     */
    @Override
    public SortingCollection.Codec<ReadPairCluster> clone()
    {
        return new ReadPairClusterCodec();
    }
}
