/*
 * Reads one SAM/BAM file record by record, pairs each record with its mate through a
 * ReadEndsPairer, and counts pairs whose unmapped flags disagree with what the mate record claims.
 * Counts of records, pairs and mismatches are logged every LOGGING_INTERVAL records and once more
 * at the end. The program returns 0 unless an exception escapes.
 */
package org.cyrelin.pixie.sam;

import htsjdk.samtools.SAMFileReader;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.util.IOUtil;
import htsjdk.samtools.util.Log;
import htsjdk.samtools.util.ProgressLogger;

import java.io.File;

import org.cyrelin.pixie.sam.dups.ReadEnds;
import org.cyrelin.pixie.sam.dups.ReadEndsPairer;
import org.cyrelin.pixie.util.CommandLineProgram;

import picard.cmdline.Option;
import picard.cmdline.Usage;

/**
 * Command line program for identifying mis-matches in a SAM file between the mapped-status of
 * reads and the same information in their mate records.
 */
public class FindMateMappedMismatches extends CommandLineProgram
{
    private static final Log log = Log.getInstance(FindMateMappedMismatches.class);

    @Usage
    public String USAGE = getStandardUsagePreamble() +
            "Identifies mismatched read/mate mapped flags for paired reads in a SAM/BAM file.\n";

    @Option(doc="The BAM or SAM file.", shortName="I")
    public File INPUT;

    @Option(doc="The size of the cache used for the disk-based unpaired read lookup used " +
            "when read pairs are not consecutive.")
    public int CACHE_SIZE = 100000;

    @Option(doc="The logging interval (number of records between logging progress information).")
    public int LOGGING_INTERVAL = 1000000;


    public static void main(String[] args)
    {
        new FindMateMappedMismatches().instanceMainWithExit(args);
    }


    @Override
    protected int run()
    {
        // The pairer is created before the reader and closed after it in the finally block, so its
        // cache directory is removed even when reading throws.
        ReadEndsPairer readEndsPairer = new ReadEndsPairer(CACHE_SIZE, TMP_DIR);

        SAMFileReader reader = new SAMFileReader(IOUtil.openFileForReading(INPUT));

        ProgressLogger progress = new ProgressLogger(log, LOGGING_INTERVAL, "Read");

        long recordCount = 0;
        long pairCount = 0;
        long mismatches = 0;

        try
        {
            for (SAMRecord record : reader)
            {
                ReadEnds read = new ReadEnds(record);
                // Only a non-null result counts as a pair and gets the flag comparison.
                ReadEnds mate = readEndsPairer.getMate(read);

                if (mate != null)
                {
                    ++pairCount;
                    // Each side's own unmapped flag must equal the other side's mate-unmapped
                    // flag. For example, a read flagged unmapped whose mate still says its mate is
                    // mapped counts as one mismatch, and a pair wrong in both directions still
                    // counts once.
                    if (read.isUnmapped() != mate.isMateUnmapped() || read.isMateUnmapped() != mate.isUnmapped())
                    {
                        ++mismatches;
                    }
                }

                ++recordCount;

                // recordCount is incremented first, so this summary first appears at exactly
                // LOGGING_INTERVAL records, alongside ProgressLogger's own output.
                if (recordCount % LOGGING_INTERVAL == 0)
                {
                    log.info(
                            recordCount + " records; " + pairCount + " pairs; " + mismatches + " mismatches of unmapped flags"
                            );
                }

                progress.record(record);
            }
        }
        finally
        {
            reader.close();
            // Removes the pairer's cache directory from TMP_DIR.
            readEndsPairer.close();
        }


        log.info(
                recordCount + " records; " + pairCount + " pairs; " + mismatches + " mismatches of unmapped flags"
                );

        return 0;
    }
}
