/*
 * Writes ReadEnds objects to a binary stream and reads them back, both for the SortingCollection
 * spill files and for the CodecWriter files written by the pairer and the sorter. encode and
 * decode walk the fields in the same fixed order: the three strings, then the mapping, mate and
 * score fields. A change to one method must be copied to the other, or every decoded field after
 * the change will be read from the wrong bytes. Each instance holds one input and one output
 * stream, and these must be set before decode or encode is called.
 */
package org.cyrelin.pixie.sam.dups;

import htsjdk.samtools.util.RuntimeIOException;
import htsjdk.samtools.util.SortingCollection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Codec for reading/writing {@link ReadEnds} objects when
 * they're being sorted.
 */
public class ReadEndsCodec
implements SortingCollection.Codec<ReadEnds>
{

    private DataInputStream in;
    private DataOutputStream out;


    @Override
    public void setOutputStream(OutputStream os)
    {
        out = new DataOutputStream(os);
    }

    @Override
    public void setInputStream(InputStream is)
    {
        in = new DataInputStream(is);
    }


    @Override
    public void encode(ReadEnds readEnds)
    {
        try
        {
            // writeUTF puts a two-byte length before each string, so a name, group or library
            // longer than 65535 encoded bytes raises UTFDataFormatException, which is rethrown
            // below as RuntimeIOException.
            out.writeUTF(readEnds.getReadName());
            out.writeUTF(readEnds.getReadGroup());
            out.writeUTF(readEnds.getLibrary());
            out.writeBoolean(readEnds.isUnmapped());
            out.writeInt(readEnds.getReferenceIndex());
            out.writeInt(readEnds.getCoordinate());
            out.writeInt(readEnds.getAlignmentStart());
            out.writeByte(readEnds.getOrientation());
            out.writeBoolean(readEnds.isMatchedWithMate());
            out.writeBoolean(readEnds.isFirstOfPair());
            out.writeBoolean(readEnds.isMateUnmapped());
            out.writeInt(readEnds.getMateReferenceIndex());
            out.writeInt(readEnds.getMateCoordinate());
            out.writeInt(readEnds.getMateAlignmentStart());
            out.writeByte(readEnds.getMateOrientation());
            out.writeInt(readEnds.getScore());
        }
        catch (IOException e)
        {
            throw new RuntimeIOException(e);
        }
    }


    @Override
    public ReadEnds decode()
    {
        try
        {
            ReadEnds readEnds = new ReadEnds();
            readEnds.setReadName(in.readUTF());
            readEnds.setReadGroup(in.readUTF());
            readEnds.setLibrary(in.readUTF());
            readEnds.setUnmapped(in.readBoolean());
            readEnds.setReferenceIndex(in.readInt());
            readEnds.setCoordinate(in.readInt());
            readEnds.setAlignmentStart(in.readInt());
            readEnds.setOrientation(in.readByte());
            readEnds.setMatchedWithMate(in.readBoolean());
            readEnds.setFirstOfPair(in.readBoolean());
            readEnds.setMateUnmapped(in.readBoolean());
            readEnds.setMateReferenceIndex(in.readInt());
            readEnds.setMateCoordinate(in.readInt());
            readEnds.setMateAlignmentStart(in.readInt());
            readEnds.setMateOrientation(in.readByte());
            readEnds.setScore(in.readInt());
            return readEnds;
        }
        catch (EOFException e)
        {
            // End of stream is returned as null rather than thrown, and callers use that null to
            // see that no records remain.
            return null;
        }
        catch (IOException e)
        {
            throw new RuntimeIOException(e);
        }
    }


    @Override
    public SortingCollection.Codec<ReadEnds> clone()
    {
        // A new codec starts with no streams, so each clone gets its own streams through the
        // setters and never shares this instance's streams.
        return new ReadEndsCodec();
    }

}
