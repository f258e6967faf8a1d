/*
 * Streams mapped reads from one or more coordinate-sorted SAM/BAM inputs, optionally limited to
 * intervals, and writes each run of adjacent positions whose depth is at least MINIMUM_DEPTH as a
 * tab-separated line of reference name, start, end and mean depth. Depth is gathered in a Coverage
 * window of WINDOW_SIZE positions. Once a read starts beyond the window's midpoint, the first half
 * can gain no more depth, so it is scanned and written and the window slides on. The open region
 * lives in instance fields so it can continue across successive window scans, and it is flushed at
 * the end of run.
 */
package org.cyrelin.pixie.sam;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.util.CloseableIterator;
import htsjdk.samtools.util.CloserUtil;
import htsjdk.samtools.util.IOUtil;
import htsjdk.samtools.util.Log;
import htsjdk.samtools.util.ProgressLogger;
import htsjdk.samtools.util.RuntimeIOException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.cyrelin.pixie.util.CommandLineProgram;

import picard.cmdline.Option;
import picard.cmdline.Usage;

/**
 * <p>Finds genomic regions that reach a specified minimum depth of coverage in reads mapped to it.</p>
 *
 * <p>For each region (adjacent bases with at least the minimum required coverage), the start and end
 * coordinates and average coverage depth are written to a file.</p>
 */
public class FindEnrichedRegions extends CommandLineProgram
{
    private static final Log log = Log.getInstance(FindEnrichedRegions.class);

    @Usage
    public String USAGE = getStandardUsagePreamble() +
            "Finds regions reaching a specified depth of coverage and writes out the mean coverage for each.\n";

    @Option(shortName="I", doc="SAM or BAM input file(s), which must be in coordinate sort order and indexed.",
            minElements=1)
    public List<File> INPUT = new ArrayList<File>();

    @Option(doc="The output file containing regions reaching the required depth.", shortName="O",
            optional=true)
    public File OUTPUT;

    @Option(doc="Interval(s) representing the regions in which to find enriched regions.")
    public List<String> INTERVAL = new ArrayList<String>();

    @Option(doc="Only includes reads with alignment start positions contained within the " +
            "specified intervals")
    public boolean START_WITHIN = false;

    @Option(doc="The minimum depth for any position to be considered part of an enriched region.")
    public int MINIMUM_DEPTH = 5;

    /**
     * run rejects any read aligned over more than half this size, because a read starting just
     * before the window midpoint must still end inside the window.
     */
    @Option(doc="The window size use to collect coverage information and search for " +
            "enriched regions (must be larger than aligned length of any SAM record).")
    public int WINDOW_SIZE = 1000;

    @Option(doc="The logging interval (number of records between logging progress information).")
    public int LOGGING_INTERVAL = 100000;


    private BufferedWriter writer;
    /**
     * The open region: the name is null when none is open, start and end are inclusive positions
     * (-1 when none), and totalDepth sums the depth at each included position.
     */
    private String regionReferenceName = null;
    private int regionStart = -1;
    private int regionEnd = -1;
    private long totalDepth = 0;


    public static void main(String[] args)
    {
        new FindEnrichedRegions().instanceMainWithExit(args);
    }


    @Override
    protected int run()
    {
        MergingSAMFileReader reader =
                new MergingSAMFileReader(INPUT, SAMFileHeader.SortOrder.coordinate, false);
        CloseableIterator<SAMRecord> iterator;

        // With intervals, records come from SAMUtils.getIterator over the individual readers,
        // honouring START_WITHIN; otherwise the merged iterator supplies them.
        if (INTERVAL != null && !INTERVAL.isEmpty())
        {
            iterator = SAMUtils.getIterator(reader.getReaders(), INTERVAL, START_WITHIN);
        }
        else
        {
            iterator = reader.iterator();
        }

        try
        {
            // Without OUTPUT the regions go to standard output.
            writer = OUTPUT == null ? new BufferedWriter(new OutputStreamWriter(System.out)) : IOUtil.openFileForBufferedWriting(OUTPUT);
            ProgressLogger progress = new ProgressLogger(log, LOGGING_INTERVAL, "Read");

            Coverage coverage = null;

            while (iterator.hasNext())
            {
                SAMRecord record = iterator.next();

                if (record.getReadUnmappedFlag()) continue;

                String referenceName = record.getReferenceName();
                int alignmentStart = record.getAlignmentStart();
                int alignmentEnd = record.getAlignmentEnd(); // Inclusive

                // Example: a read aligned 100-249 has length 150; with WINDOW_SIZE 1000 the limit
                // is 500.
                int alignedLength = alignmentEnd - alignmentStart + 1;
                if (alignedLength > WINDOW_SIZE/2)
                {
                    log.error("Aligned length for read " + record.getReadName() +
                            " at " + referenceName + ":" + alignmentStart + "-" + alignmentEnd +
                            " is longer than the half the window size (try increasing WINDOW_SIZE parameter).");

                    // The finally block still closes the writer, iterator and reader on this early exit.
                    return 1;
                }

                // On the same reference and starting inside the window, the window is kept or
                // slid. Otherwise the whole window is final and is scanned before a new one opens
                // at this read.
                if (coverage != null)
                {
                    if (referenceName.equals(coverage.getReferenceName()) &&
                        alignmentStart <= coverage.getEnd())
                    {
                        // Example with WINDOW_SIZE 1000 and window 100-1099: pos is 600, and a
                        // read at 750 writes positions 100-600 and moves the window to 601-1600.
                        // Reads arrive in start order and are at most 500 long, so no later read
                        // reaches 100-600. One slide is enough, since this read starts no later
                        // than 1099 and so ends by 1598.
                        int pos = coverage.getStart() + WINDOW_SIZE/2;
                        if (alignmentStart > pos)
                        {
                            writeRegionsReachingMinimumDepth(coverage, pos);
                            coverage.setBounds(pos + 1, pos + WINDOW_SIZE);
                        }
                    }
                    else
                    {
                        writeRegionsReachingMinimumDepth(coverage);
                        coverage = null;
                    }
                }

                if (coverage == null)
                {
                    // For example, a read at 1200 after the window 100-1099 opens the window
                    // 1200-2199.
                    coverage = new Coverage(referenceName, alignmentStart, alignmentStart + WINDOW_SIZE - 1);
                }

                coverage.addRecord(record);

                progress.record(record);
            }

            if (coverage != null)
            {
                writeRegionsReachingMinimumDepth(coverage);
            }

            // If there's a region currently being built, write it out.
            if (regionReferenceName != null)
            {
                // Unlike the scan method, this last region's mean is formatted to one decimal
                // place.
                double averageDepth = (double)totalDepth / (double)(regionEnd - regionStart + 1);
                String averageDepthString = String.format("%.1f", averageDepth);
                writer.write(regionReferenceName + "\t" + regionStart + "\t" + regionEnd + "\t" + averageDepthString + "\n");
            }


            log.info(progress.getCount() + " records read");

            writer.close();

            return 0;
        }
        catch (IOException e)
        {
            throw new RuntimeIOException(e);
        }
        finally
        {
            // Runs on normal return, on the over-long-read return and on exceptions. The writer is
            // closed here too when the normal path did not reach its close.
            CloserUtil.close(writer);
            iterator.close();
            reader.close();
        }
    }


    private void writeRegionsReachingMinimumDepth(Coverage coverage)
        throws IOException
    {
        writeRegionsReachingMinimumDepth(coverage, coverage.getEnd());
    }


    /**
     * Scans from the window start through end inclusive, opening, extending or closing the region.
     * Example with MINIMUM_DEPTH 5 and depths 5, 6, 7, 2 at positions 10-13: a region opens at 10
     * and has totalDepth 18 by 12. Position 13 then writes it with mean 18/3 = 6.0 and clears the
     * state.
     */
    private void writeRegionsReachingMinimumDepth(Coverage coverage, int end)
        throws IOException
    {
        // A region left open by an earlier scan continues only if this window is on the same
        // reference and starts right after it. Otherwise it is written and cleared first, so it
        // never bridges unscanned positions.
        if (regionReferenceName != null &&
            (!regionReferenceName.equals(coverage.getReferenceName()) ||
             coverage.getStart() > regionEnd + 1))
        {
            float averageDepth = (float)totalDepth / (regionEnd - regionStart + 1);
            writer.write(regionReferenceName + "\t" + regionStart + "\t" + regionEnd + "\t" + averageDepth + "\n");

            regionReferenceName = null;
            regionStart = -1;
            regionEnd = -1;
            totalDepth = 0;
        }

        for (int pos = coverage.getStart(); pos <= end; pos++)
        {
            int depth = coverage.getDepth(pos);

            if (depth >= MINIMUM_DEPTH)
            {
                if (regionReferenceName == null)
                {
                    regionReferenceName = coverage.getReferenceName();
                    regionStart = pos;
                }

                regionEnd = pos;
                totalDepth += depth;
            }
            else if (regionReferenceName != null)
            {
                float averageDepth = (float)totalDepth / (regionEnd - regionStart + 1);
                writer.write(regionReferenceName + "\t" + regionStart + "\t" + regionEnd + "\t" + averageDepth + "\n");

                regionReferenceName = null;
                regionStart = -1;
                regionEnd = -1;
                totalDepth = 0;
            }
        }
    }
}
