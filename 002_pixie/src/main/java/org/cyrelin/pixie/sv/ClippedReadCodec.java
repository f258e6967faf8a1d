/*
 * Serializes ClippedRead records to and from binary streams so a SortingCollection can spill them
 * to temporary files and read them back. The collection attaches a stream through a setter, then
 * calls encode or decode on it once per record, with both methods using the same field order.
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

public class ClippedReadCodec implements SortingCollection.Codec<ClippedRead>
{
    /**
     * Null until the matching setter runs, so encode and decode must not be called before it.
     */
    private DataInputStream in;
    private DataOutputStream out;

    @Override
    public void setOutputStream(OutputStream os) {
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
    public void encode(ClippedRead read) {
        // This write order is the record layout that decode reads back. writeUTF puts a two-byte
        // length before each string, so a name whose encoded form is over 65535 bytes fails with
        // an IOException.
        try {
            out.writeLong(read.getRecordNumber());
            out.writeUTF(read.getReadName());
            out.writeUTF(read.getReadGroup());
            out.writeBoolean(read.isFirstOfPair());
            out.writeInt(read.getReferenceIndex());
            out.writeInt(read.getAlignmentStart());
            out.writeInt(read.getClippedPosition());
            out.writeBoolean(read.isLeftClipped());
            out.writeInt(read.getMappingQuality());
            out.writeInt(read.getClusterId());
        }
        catch(IOException iox) {
            throw new RuntimeIOException(iox);
        }
    }

    @Override
    public ClippedRead decode()
    {
        try {
            long recordNumber = in.readLong();
            String readName = in.readUTF();
            String readGroup = in.readUTF();
            boolean firstOfPair = in.readBoolean();
            int referenceIndex = in.readInt();
            int alignmentStart = in.readInt();
            int clippedPosition = in.readInt();
            boolean leftClipped = in.readBoolean();
            int mappingQuality = in.readInt();
            int clusterId = in.readInt();

            return new ClippedRead(recordNumber, readName, readGroup, firstOfPair,
                                   referenceIndex, alignmentStart, clippedPosition,
                                   leftClipped, mappingQuality, clusterId);
        }
        catch (EOFException ex) {
            // Returning null tells the sorting collection that no more records remain.
            return null; // We are at EOF
        }
        catch (IOException ex) {
            throw new RuntimeIOException(ex);
        }
    }

    @Override
    public SortingCollection.Codec<ClippedRead> clone() {
        // The new codec copies neither stream, so each clone needs its own stream set before use.
        return new ClippedReadCodec();
    }
}
