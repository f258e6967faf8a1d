/*
 * Reads objects one at a time from a Snappy-compressed file through its own clone of the given
 * codec, exposing them as a closeable iterator. hasNext decodes ahead and keeps the result in
 * nextObject, and next hands out that buffered object before decoding another. A null from the
 * codec marks the end: the reader then closes its stream itself, after which hasNext is false and
 * next throws. getMergingIterator opens one reader per file and merges them by a comparator.
 */
package org.cyrelin.pixie.util;

import htsjdk.samtools.util.CloseableIterator;
import htsjdk.samtools.util.IOUtil;
import htsjdk.samtools.util.MergingIterator;
import htsjdk.samtools.util.RuntimeIOException;
import htsjdk.samtools.util.SortingCollection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;

import org.xerial.snappy.SnappyInputStream;

/**
 * Reads codec encoded objects from a file.
 *
 */
public class CodecReader<T> implements CloseableIterator<T>
{
    private InputStream inputStream;
    private SortingCollection.Codec<T> codec;
    private boolean doneReading = false;
    /**
     * Null means nothing is buffered, so null cannot also be a stored object; the codec's null is
     * treated only as end of data.
     */
    private T nextObject;
    
    public CodecReader(final File file, final SortingCollection.Codec<T> codec)
    {
        try
        {
            IOUtil.assertFileIsReadable(file);
            inputStream = new SnappyInputStream(new FileInputStream(file));
            // Cloning gives each reader its own codec and stream, so one codec passed to
            // getMergingIterator serves many files at once.
            this.codec = codec.clone();
            this.codec.setInputStream(inputStream);
        }
        catch (IOException e)
        {
            throw new RuntimeIOException(e);
        }
    }

    @Override
    public boolean hasNext()
    {
        if (doneReading)
            return false;
        if (nextObject != null)
            return true;
        // Decoding ahead here buffers the object for the next call to next.
        return readNextObject() != null;
    }
    
    @Override
    public T next()
    {
        if (doneReading)
            throw new NoSuchElementException();
        
        T next = nextObject;
        
        // Nothing was buffered because hasNext was not called first, so decode now.
        if (next == null)
        {
            next = readNextObject();
            if (next == null)
                throw new NoSuchElementException();
        }
        else
            nextObject = null;
        
        return next;
    }

    private T readNextObject()
    {
        nextObject = codec.decode();
        // Closing on end of data releases the file without the caller having to call close.
        if (nextObject == null)
            close();
        return nextObject;
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void close()
    {
        // A second call, after end of data or an explicit close, does nothing.
        if (doneReading)
            return;
        
        try 
        { 
            doneReading = true;
            inputStream.close();
            inputStream = null; 
            codec = null;
        } 
        catch (IOException e) 
        { 
            throw new RuntimeIOException(e); 
        }
    }
    
    /**
     * The merged sequence is in comparator order only if each file is already in that order; all
     * files are opened at once.
     */
    public static <T> MergingIterator<T> getMergingIterator(final File[] files, final SortingCollection.Codec<T> codec, final Comparator<T> comparator)
    {
        final List<CloseableIterator<T>> iterators = new ArrayList<CloseableIterator<T>>();
        for (File file: files)
        {
            final CodecReader<T> reader = new CodecReader<>(file, codec);
            iterators.add(reader);
        }
        
        return new MergingIterator<T>(comparator, iterators);
    }
}
