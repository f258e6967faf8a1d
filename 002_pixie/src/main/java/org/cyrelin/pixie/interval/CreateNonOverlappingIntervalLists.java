/*
 * Reads intervals from a BED or Picard-style file, splits them into at least the requested number
 * of groups in which no two intervals overlap, and writes each group to its own BED file. Parsing,
 * grouping and writing are all delegated to IntervalUtils. The exit code is 0 on success and 1
 * when there are too few intervals.
 */
package org.cyrelin.pixie.interval;

import htsjdk.samtools.util.IOUtil;
import htsjdk.samtools.util.Interval;
import htsjdk.samtools.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cyrelin.pixie.util.CommandLineProgram;

import picard.cmdline.Option;
import picard.cmdline.Usage;

public class CreateNonOverlappingIntervalLists extends CommandLineProgram
{
    private static final Log log = Log.getInstance(CreateNonOverlappingIntervalLists.class);

    @Usage
    public String USAGE = getStandardUsagePreamble() +
        "Creates a set of non-overlapping interval lists in BED format from a given set of intervals.\n";


    @Option(doc = "The input file containing a set of intervals from which to create non-overlapping lists; can be in BED or Picard-style interval format.")
    public File INPUT;

    @Option(doc = "The prefix used in naming the separate interval list BED files.")
    public String OUTPUT_PREFIX;

    @Option(doc = "The minimum number of lists of non-overlapping intervals.")
    public int MINIMUM_NUMBER_OF_INTERVAL_LISTS = 1;


    public static void main(String[] args)
    {
        new CreateNonOverlappingIntervalLists().instanceMainWithExit(args);
    }

    @Override
    protected int run()
    {
        IOUtil.assertFileIsReadable(INPUT);


        // Read in the intervals, either in BED or Picard-style format.

        List<Interval> intervals = new ArrayList<Interval>();

        IntervalUtils.readIntervalFile(INPUT, intervals);

        // Each of the first minimum intervals goes into a separate empty list, so this check
        // ensures that no output file is empty.
        if (intervals.size() < MINIMUM_NUMBER_OF_INTERVAL_LISTS)
        {
            log.error("Fewer intervals than the minimum number of lists specified");
            return 1;
        }


        // Create the interval lists.

        List<List<Interval>> intervalLists = IntervalUtils.getNonOverlappingIntervalLists(intervals, MINIMUM_NUMBER_OF_INTERVAL_LISTS);


        // Write out the lists.

        int i = 0;
        for (List<Interval> intervalList : intervalLists)
        {
            i++;
            // Files are numbered from 1, so the prefix "out_" gives out_1.bed, out_2.bed and so
            // on.
            String filename = OUTPUT_PREFIX + i + ".bed";

            // Grouping leaves each list ordered by end position, so it is sorted back to
            // Interval's natural order before writing.
            Collections.sort(intervalList);
            IntervalUtils.writeBEDFile(filename, intervalList);
        }
        
        return 0;
    }
}
