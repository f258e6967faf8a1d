package org.cyrelin.pixie.sam;

import htsjdk.samtools.MergingSamRecordIterator;
import htsjdk.samtools.SAMException;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileReader;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamFileHeaderMerger;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.util.CloseableIterator;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads one or more SAM/BAM files as a single stream of records in the merged sort order, with a
 * merged header. Null entries in the file list are skipped.
 */
public class MergingSAMFileReader implements Iterable<SAMRecord>, Closeable
{
    private List<SAMFileReader> readers = new ArrayList<SAMFileReader>();
    private SamFileHeaderMerger headerMerger;
    private boolean assumeSorted;
    private CloseableIterator<SAMRecord> iterator;

    /**
     * Merges in the sort order the inputs share, or unsorted if they differ.
     */
    public MergingSAMFileReader(List<File> files)
    {
        this(files, null, false);
    }

    public MergingSAMFileReader(List<File> files, SAMFileHeader.SortOrder sortOrder)
    {
        this(files, sortOrder, false);
    }

    /**
     * Unless assumeSorted is set, every input header must declare the given sort order.
     */
    public MergingSAMFileReader(List<File> files, SAMFileHeader.SortOrder sortOrder, boolean assumeSorted)
    {
        for (File file : files)
        {
            if (file == null) continue;
            SAMFileReader reader = new SAMFileReader(file);
            readers.add(reader);
            if (sortOrder != null && !assumeSorted && reader.getFileHeader().getSortOrder() != sortOrder)
            {
                close();
                throw new SAMException(file + " is not in " + sortOrder + " sort order");
            }
        }
        if (readers.isEmpty())
        {
            throw new IllegalArgumentException("No SAM/BAM files to read");
        }

        // Without a given order, the inputs' common order is used, or unsorted if they differ.
        if (sortOrder == null)
        {
            sortOrder = readers.get(0).getFileHeader().getSortOrder();
            for (SAMFileReader reader : readers)
            {
                if (reader.getFileHeader().getSortOrder() != sortOrder) sortOrder = SAMFileHeader.SortOrder.unsorted;
            }
        }
        this.assumeSorted = assumeSorted;

        headerMerger = new SamFileHeaderMerger(new ArrayList<SamReader>(readers), sortOrder, true);
    }

    public SAMFileHeader getMergedHeader()
    {
        return headerMerger.getMergedHeader();
    }

    public List<SAMFileReader> getReaders()
    {
        return Collections.unmodifiableList(readers);
    }

    /**
     * Each reader allows one open iteration, so a new iterator closes the previous one.
     */
    @Override
    public CloseableIterator<SAMRecord> iterator()
    {
        if (iterator != null) iterator.close();
        iterator = new MergingSamRecordIterator(headerMerger, new ArrayList<SamReader>(readers), assumeSorted);
        return iterator;
    }

    @Override
    public void close()
    {
        if (iterator != null) iterator.close();
        iterator = null;
        for (SAMFileReader reader : readers)
        {
            reader.close();
        }
        readers.clear();
    }
}
