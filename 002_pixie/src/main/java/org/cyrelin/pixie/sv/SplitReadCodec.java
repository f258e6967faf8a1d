package org.cyrelin.pixie.sv;

import htsjdk.samtools.util.SortingCollection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Codec for encoding <code>SplitRead</code> objects.
 *
 */
public class SplitReadCodec implements SortingCollection.Codec<SplitRead>
{
    /**
     * Stream state lives in this inner codec. The getters expose it so an enclosing codec can add
     * fields to the same stream.
     */
    private ClippedReadCodec clippedReadCodec = new ClippedReadCodec();

    /**
     * Sets the stream to be used for writing data.
     */
    @Override 
    public void setOutputStream(final OutputStream os) 
    { 
        clippedReadCodec.setOutputStream(os); 
    }

    /**
     * Gets the stream being used for writing data.
     * @return The data output stream being used.
     */
    public DataOutputStream getOutputStream() 
    { 
        return clippedReadCodec.getOutputStream(); 
    }
    

    /**
     * Sets the stream to be used for reading data.
     */
    @Override 
    public void setInputStream(final InputStream is) 
    { 
        clippedReadCodec.setInputStream(is); 
    }

    /**
     * Gets the stream being used for reading data.
     * @return The data input stream being used.
     */
    public DataInputStream getInputStream()
    {
        return clippedReadCodec.getInputStream();
    }


    /**
     * Write the specified split read to the data stream.
     * @param splitRead The split read to be written.
     */
    @Override
    public void encode(final SplitRead splitRead)
    {
        // Two clipped read records are written back to back, and decode reads them in this order.
        clippedReadCodec.encode(splitRead.getRead1());
        clippedReadCodec.encode(splitRead.getRead2());
    }

    /**
     * Reads the next split read object, if possible.
     * @return <code>null</code> if no more reads are available, or the decoded split read.
     */
    @Override
    public SplitRead decode()
    {
        final ClippedRead read1 = clippedReadCodec.decode();
        if (read1 == null)
            return null;
        // A lone trailing clipped read is dropped and reported as end of data.
        final ClippedRead read2 = clippedReadCodec.decode();
        if (read2 == null)
            return null;
        // SplitRead throws if the two decoded reads differ in read name or read group.
        return new SplitRead(read1, read2);
    }

    /**
     * Returns a new codec with no streams attached.
     */
    @Override
    public SortingCollection.Codec<SplitRead> clone() 
    { 
        return new SplitReadCodec(); 
    }
}
