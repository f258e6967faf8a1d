/*
 * Writes DuplicateRead objects to, and reads them back from, the temporary files of a
 * SortingCollection. Each record is stored as read name, read group, reference index and alignment
 * start, in that order. decode must read the fields in the same order encode writes them.
 * setOutputStream or setInputStream must be called before encode or decode.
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

public class DuplicateReadCodec implements SortingCollection.Codec<DuplicateRead> 
{
    private DataInputStream in;
    private DataOutputStream out;

    @Override
    public void setOutputStream(final OutputStream os) {
        this.out = new DataOutputStream(os);
    }

    @Override
    public void setInputStream(final InputStream is) {
        this.in = new DataInputStream(is);
    }

    @Override
    public void encode(DuplicateRead duplicateRead) 
    {
        try
        {
        	// writeUTF needs non-null strings, so the read name and read group must be set before
        	// encoding.
        	out.writeUTF(duplicateRead.getReadName());
    		out.writeUTF(duplicateRead.getReadGroup());
    		out.writeInt(duplicateRead.getReferenceIndex());
    		out.writeInt(duplicateRead.getAlignmentStart());
        }
        catch(IOException e)
        {
            throw new RuntimeIOException(e);
        }
    }

    @Override
    public DuplicateRead decode() 
    {
        try
        {
        	DuplicateRead duplicateRead = new DuplicateRead();
        	
        	duplicateRead.setReadName(in.readUTF());
        	duplicateRead.setReadGroup(in.readUTF());
        	duplicateRead.setReferenceIndex(in.readInt());
        	duplicateRead.setAlignmentStart(in.readInt());
        	
            return duplicateRead;
        }
        catch(EOFException e)
        {
            // Reaching the end of the stream returns null, which SortingCollection treats as no
            // more records.
            return null;
        }
        catch(IOException e)
        {
            throw new RuntimeIOException(e);
        }
    }

    @Override
    public SortingCollection.Codec<DuplicateRead> clone() 
    {
        // Returns a new codec with no streams attached, so each copy can be given its own stream.
        return new DuplicateReadCodec();
    }
}
