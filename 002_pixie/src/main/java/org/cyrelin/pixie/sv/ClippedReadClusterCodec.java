/*
 * Serialises clusters for htsjdk's SortingCollection as fixed 32-byte records: three ints (id,
 * size, reference index), two longs (start, end) and one int (mapping-quality sum). Decoding reads
 * the fields back in the same order. Hitting end of stream yields null, which marks the end of the
 * stored records. The streams must be attached with the setters before encode or decode is called.
 */
package org.cyrelin.pixie.sv;

import htsjdk.samtools.util.RuntimeIOException;
import htsjdk.samtools.util.SortingCollection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ClippedReadClusterCodec implements SortingCollection.Codec<ClippedReadCluster>
{
    /**
     * Each wraps whatever stream was last set, so one codec instance serves one stream in each
     * direction.
     */
    private DataInputStream in;
    private DataOutputStream out;
    
    @Override
    public void setOutputStream(final OutputStream os)
    {
        this.out = new DataOutputStream(os);
    }

    public DataOutputStream getOutputStream()
    {
        return out;
    }
    
    @Override
    public void setInputStream(final InputStream is)
    {
        this.in = new DataInputStream(is);
    }

    public DataInputStream getInputStream()
    {
        return in;
    }
    
    @Override
    public void encode(final ClippedReadCluster clippedReadCluster)
    {
        try
        {
            // The field order here must match decode exactly, or every field after the first
            // mismatch is read from the wrong bytes.
            out.writeInt(clippedReadCluster.getId());
            out.writeInt(clippedReadCluster.getSize());
            out.writeInt(clippedReadCluster.getReferenceIndex());
            out.writeLong(clippedReadCluster.getStart());
            out.writeLong(clippedReadCluster.getEnd());
            out.writeInt(clippedReadCluster.getMappingQualitySum());
        }
        catch (final IOException e)
        {
            // Wrapped as an unchecked exception because encode cannot throw IOException.
            throw new RuntimeIOException(e);
        }
    }
    
    @Override
    public ClippedReadCluster decode()
    {
        try
        {
            final int id = in.readInt();
            final int size = in.readInt();
            final int referenceIndex = in.readInt();
            final long start = in.readLong();
            final long end = in.readLong();
            final int mappingQualitySum = in.readInt();
            
            return new ClippedReadCluster(id, size, referenceIndex, start, end, mappingQualitySum);
        }
        catch (final EOFException e)
        {
            // Any EOF, including one in the middle of a record, ends decoding with null instead of
            // failing.
            return null;
        }
        catch (final IOException e)
        {
            throw new RuntimeIOException(e);
        }
    }
    
    @Override
    public SortingCollection.Codec<ClippedReadCluster> clone()
    {
        // Returns a codec with no streams attached, which must be set before it is used.
        return new ClippedReadClusterCodec();
    }
}
