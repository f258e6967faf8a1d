/*
 * Turns a stream of SAM records into ReadEnds sorted by the ReadEnds ordering, pairing mates along
 * the way. handleRecord builds a ReadEnds for each mapped primary record. Those whose mate is
 * mapped are held in a ReadEndsPairer until the mate arrives; then both are completed with
 * pairWith and added to a SortingCollection, while all other reads go in directly.
 * doneHandlingRecords closes the collection to further additions and is called by iterator and
 * writeToFile, after which handleRecord throws. close removes the pairer's database directory and
 * the collection's spill files.
 */
package org.cyrelin.pixie.sam.dups;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.util.Log;
import htsjdk.samtools.util.SortingCollection;

import java.io.Closeable;
import java.io.File;
import java.util.Collection;
import java.util.Iterator;

import org.cyrelin.pixie.sam.SAMRecordHandler;
import org.cyrelin.pixie.util.CodecWriter;

public class ReadEndsSorter
implements SAMRecordHandler, Iterable<ReadEnds>, Closeable
{

    private final Log log = Log.getInstance(ReadEndsSorter.class);

    private int loggingInterval;

    private SortingCollection<ReadEnds> readEndsCollection;
    private ReadEndsPairer readEndsPairer;

    private long recordCount = 0;
    private long pairCount = 0;
    private long readCount = 0;
    private long skippedCount = 0;

    private boolean doneHandlingRecords = false;



    public ReadEndsSorter(int loggingInterval, int maximumReadEndsInMemory, int cacheSize, Collection<File> tmpDirs)
    {
        this(loggingInterval, maximumReadEndsInMemory, cacheSize, tmpDirs.toArray(new File[tmpDirs.size()]));
    }


    public ReadEndsSorter(int loggingInterval, int maximumReadEndsInMemory, int cacheSize, File... tmpDirs)
    {
        this.loggingInterval = loggingInterval;

        readEndsCollection = SortingCollection.newInstance(ReadEnds.class, new ReadEndsCodec(),
                                                           new ReadEndsComparator(),
                                                           maximumReadEndsInMemory,
                                                           tmpDirs);
        // Non-destructive iteration keeps the spill files, so the collection can be iterated more
        // than once, for example by iterator and then writeToFile; cleanup in close deletes them.
        readEndsCollection.setDestructiveIteration(false);

        // The pairer's database of reads waiting for their mates uses the same temp directories as
        // the spill files.
        readEndsPairer = new ReadEndsPairer(cacheSize, tmpDirs);
    }



    @Override
    public void handleRecord(SAMRecord record)
    {
        if (doneHandlingRecords)
            throw new IllegalStateException("Cannot handle further records after call to doneHandlingRecords");

        // Unmapped, secondary and supplementary records are only counted; they produce no
        // ReadEnds, so a supplementary record is never paired in place of its read's mate.
        if (!record.getReadUnmappedFlag() && !record.isSecondaryOrSupplementary())
        {
            ReadEnds read = new ReadEnds(record);
            // isPaired is true only when the record's mate is mapped, so reads that are unpaired
            // or have an unmapped mate skip pairing and are sorted alone.
            if (read.isPaired())
            {
                ReadEnds mate = readEndsPairer.getMate(read);

                // A null mate means the pairer now holds this read; if its mate never arrives, the
                // read never reaches the sorted output and only shows up in the pairer's unpaired
                // count and file.
                if (mate != null)
                {
                    read.pairWith(mate);
                    pairCount++;

                    // Once the information has been transferred from the mate,
                    // both are safe to add to the sorting collection.
                    readEndsCollection.add(read);
                    readEndsCollection.add(mate);
                }
            }
            else
            {
                readEndsCollection.add(read);
            }
            readCount++;
        }
        else
        {
            skippedCount++;
        }

        recordCount++;

        // loggingInterval must be positive, because zero makes the remainder throw
        // ArithmeticException. With 1000, progress is logged at records 1000, 2000 and so on, and
        // skipped records count too.
        if ((recordCount % loggingInterval) == 0)
        {
            String chromosome = record.getReferenceName();
            int position = record.getAlignmentStart();
            log.info("Record: " + recordCount + ", " +
                     chromosome + ":" + position + ", " +
                     pairCount + " pairs, " +
                     readEndsPairer.getUnpairedCount() + " unpaired");
        }
    }


    @Override
    public void doneHandlingRecords()
    {
        // The guard makes sure doneAdding runs once, even though iterator and writeToFile both
        // call this method.
        if (doneHandlingRecords)
            return;
        else
            doneHandlingRecords = true;

        readEndsCollection.doneAdding();
        log.info("Number of records: " + recordCount);
        log.info("Read count:" + readCount);
        log.info("Pair count: " + pairCount);
        log.info("Skipped (unmapped, not primary): " + skippedCount);
        log.info("Unpaired read ends: " + readEndsPairer.getUnpairedCount());
    }



    @Override
    public Iterator<ReadEnds> iterator()
    {
        doneHandlingRecords();
        return readEndsCollection.iterator();
    }


    public void writeToFile(File sortedReadEndsFile)
    {
        writeToFile(sortedReadEndsFile, null);
    }

    public void writeToFile(File sortedReadEndsFile, File unpairedReadEndsFile)
    {
        doneHandlingRecords();
        log.info("Writing sorted read end information");
        CodecWriter<ReadEnds> writer = new CodecWriter<ReadEnds>(sortedReadEndsFile, new ReadEndsCodec());
        int count = 0;
        for (ReadEnds readEnds: readEndsCollection)
        {
            writer.writeObject(readEnds);
            if (++count % loggingInterval == 0)
                log.info(count + " read ends written");
        }
        writer.close();
        log.info(count + " read ends written");

        // Unpaired reads are written only when a second file is given; before writing, the pairer
        // moves its last retained read into its database.
        if (unpairedReadEndsFile != null)
            readEndsPairer.writeToFile(unpairedReadEndsFile);
    }

    @Override
    public void close()
    {
        readEndsPairer.close();
        // Deletes the files the sorted ends spilled to.
        readEndsCollection.cleanup();
    }


}
