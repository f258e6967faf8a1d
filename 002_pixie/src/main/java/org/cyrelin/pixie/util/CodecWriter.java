/*
 * Writes objects into a Snappy-compressed file through its own clone of the given codec, and
 * refuses any write once close has been called.
 */
package org.cyrelin.pixie.util;

import htsjdk.samtools.util.RuntimeIOException;
import htsjdk.samtools.util.SortingCollection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.xerial.snappy.SnappyOutputStream;

/**
 * Writes codec encoded objects to file.
 *
 */
public class CodecWriter<T>
{
    private OutputStream outputStream;
    private SortingCollection.Codec<T> codec;
    private boolean doneWriting = false;
    
    public CodecWriter(final File file, final SortingCollection.Codec<T> codec)
    {
        try
        {
            outputStream = new SnappyOutputStream(new FileOutputStream(file));
            // Cloning keeps this writer's stream off the caller's codec, so one codec can serve
            // several writers.
            this.codec = codec.clone();
            this.codec.setOutputStream(outputStream);
        }
        catch (IOException e)
        {
            throw new RuntimeIOException(e);
        }
    }

    public void writeObject(final T object)
    {
        if (doneWriting)
            throw new IllegalStateException("Cannot write objects after close() has been called");
        
        codec.encode(object);
    }
    
    public void close()
    {
        // Closing flushes the compressed stream, so the file is complete only after close.
        try { doneWriting = true; outputStream.close(); } catch (IOException e) { throw new RuntimeIOException(e); }
    }
}
