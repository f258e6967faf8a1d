/*
 * Writes each Read as a fixed sequence of binary fields and reads them back in the same order, for
 * htsjdk's SortingCollection. SortingCollection gives the codec a stream through setOutputStream
 * before calling encode and through setInputStream before calling decode. decode returns null on
 * end of stream, which tells the collection that no records remain. clone hands out a fresh codec
 * with no streams, so each copy reads or writes its own stream.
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

/**
 * Serializes Read records to and from the temporary files that SortingCollection spills to disk.
 * The sample is not written; it is looked up again from the read group.
 */
public class ReadCodec implements SortingCollection.Codec<Read>
{
    private DataInputStream in;
    private DataOutputStream out;

    @Override
    public void setOutputStream(OutputStream os) {
        // Each call replaces the writer, so encode always writes to the stream set last.
        out = new DataOutputStream(os);
    }

    public DataOutputStream getOutputStream() {
        return out;
    }

    @Override
    public void setInputStream(InputStream is) {
        in = new DataInputStream(is);
    }

    public DataInputStream getInputStream() {
        return in;
    }

    @Override
    public void encode(Read read) {
        try {
            // Field order here must match decode exactly; changing or inserting one field shifts
            // every later field and corrupts every record read back.
            out.writeLong(read.getIndex());
            // writeUTF prefixes the string with its length and throws UTFDataFormatException for
            // strings over 65535 encoded bytes.
            out.writeUTF(read.getReadName());
            out.writeUTF(read.getReadGroup());
            out.writeUTF(read.getLibrary());
            out.writeInt(read.getReferenceIndex());
            out.writeInt(read.getStart());
            out.writeInt(read.getEnd());
            out.writeInt(read.getAlignmentStart());
            out.writeInt(read.getReadLength());
            out.writeBoolean(read.isNegativeStrand());
            out.writeInt(read.getMateReferenceIndex());
            out.writeInt(read.getMateAlignmentStart());
            out.writeBoolean(read.isMateNegativeStrand());
            out.writeInt(read.getClusterId());
            out.writeInt(read.getClusterSize());
        }
        catch(IOException iox) {
            // Codec methods cannot throw checked exceptions, so IO failures are rethrown as
            // htsjdk's unchecked RuntimeIOException.
            throw new RuntimeIOException(iox);
        }
    }

    @Override
    public Read decode()
    {
        try {
            long index = in.readLong();
            String readName = in.readUTF();
            String readGroup = in.readUTF();
            String library = in.readUTF();
            int referenceIndex = in.readInt();
            int start = in.readInt();
            int end = in.readInt();
            int alignmentStart = in.readInt();
            int readLength = in.readInt();
            boolean negativeStrand = in.readBoolean();
            int mateReferenceIndex = in.readInt();
            int mateAlignmentStart = in.readInt();
            boolean mateNegativeStrand = in.readBoolean();
            int clusterId = in.readInt();
            int clusterSize = in.readInt();

            return new Read(index, readName, readGroup, library, referenceIndex, start, end,
                            alignmentStart, readLength, negativeStrand, mateReferenceIndex,
                            mateAlignmentStart, mateNegativeStrand, clusterId, clusterSize);
        }
        catch (EOFException ex) {
            // An EOFException ends decoding with null, which SortingCollection reads as no more
            // records.
            return null; // We are at EOF
        }
        catch (IOException ex) {
            throw new RuntimeIOException(ex);
        }
    }

    @Override
    public SortingCollection.Codec<Read> clone() {
        // Returns a new codec rather than sharing this one, so its streams are not shared.
        return new ReadCodec();
    }
}
