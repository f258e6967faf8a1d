package org.cyrelin.pixie.sv;

import htsjdk.samtools.util.SortingCollection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Codec for encoding <code>ReadPair</code> objects.
 *
 */
public class ReadPairCodec implements SortingCollection.Codec<ReadPair>
{
    /**
     * All stream state lives in this inner codec; this class adds no framing of its own, and the
     * two getters expose that codec's streams.
     */
    private ReadCodec readCodec = new ReadCodec();

    /**
     * Sets the stream to be used for writing data.
     */
    @Override 
    public void setOutputStream(final OutputStream os) 
    { 
        readCodec.setOutputStream(os); 
    }

    /**
     * Gets the stream being used for writing data.
     * @return The data output stream being used.
     */
    public DataOutputStream getOutputStream() 
    { 
        return readCodec.getOutputStream(); 
    }
    

    /**
     * Sets the stream to be used for reading data.
     */
    @Override 
    public void setInputStream(final InputStream is) 
    { 
        readCodec.setInputStream(is);
    }

    /**
     * Gets the stream being used for reading data.
     * @return The data input stream being used.
     */
    public DataInputStream getInputStream()
    {
        return readCodec.getInputStream();
    }


    /**
     * Write the specified readPair to the data stream.
     * @param readPair The readPair to be written.
     */
    @Override
    public void encode(final ReadPair readPair)
    {
        // A pair is written as two read records back to back with no separator, so decode must
        // read them in the same order.
        readCodec.encode(readPair.getRead1());
        readCodec.encode(readPair.getRead2());
    }

    /**
     * Reads the next read PAIR object, if possible.
     * @return <code>null</code> if no more readPairs available, or the decoded read pair.
     */
    @Override
    public ReadPair decode()
    {
        final Read read1 = readCodec.decode();
        if (read1 == null)
            return null;
        // A lone trailing read with no partner is dropped and reported as end of data.
        final Read read2 = readCodec.decode();
        if (read2 == null)
            return null;
        return new ReadPair(read1, read2);
    }

    /**
     * Returns a new codec with no streams attached, so the caller must set them before use.
     */
    @Override
    public SortingCollection.Codec<ReadPair> clone() 
    { 
        return new ReadPairCodec(); 
    }
}
