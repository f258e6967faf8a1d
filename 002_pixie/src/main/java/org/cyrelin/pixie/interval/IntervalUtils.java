/*
 * Static helpers for reading, parsing, writing and partitioning htsjdk Interval objects. On disk,
 * BED coordinates are 0-based and half-open, while Interval is 1-based and closed. readBEDFile
 * adds 1 to the start and writeBEDFile subtracts it, so a record read and written back keeps its
 * first three columns. The methods keep no state except the compiled interval pattern.
 */
package org.cyrelin.pixie.interval;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.util.CloserUtil;
import htsjdk.samtools.util.IOUtil;
import htsjdk.samtools.util.Interval;
import htsjdk.samtools.util.IntervalList;
import htsjdk.samtools.util.Log;
import htsjdk.samtools.util.RuntimeIOException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IntervalUtils
{
    private static final Log log = Log.getInstance(IntervalUtils.class);

    /**
     * The group (.+) is greedy, so "chrUn:x:100-200" gives the sequence "chrUn:x", start 100 and
     * end 200.
     */
    private static final Pattern intervalPattern = Pattern.compile("^(.+):(\\d+)\\-(\\d+)$");


	/**
	 * Creates a new Interval object from a string of the format <code>sequence:start-end</code>.
	 */
	public static Interval parseIntervalString(String intervalString)
	throws IntervalNotFoundException
	{
        return parseIntervalString(intervalString, null);
	}

    /**
     * Creates a new Interval object from a string of the format <code>sequence:start-end</code>
     * or just a sequence name.
     */
    public static Interval parseIntervalString(String intervalString, SAMFileHeader header)
    throws IntervalNotFoundException
    {
        Matcher matcher = intervalPattern.matcher(intervalString.trim());

        if (matcher.matches())
        {
            String sequence = matcher.group(1);

            try
            {
                // A digit run too long for an int fails here, is caught, and ends up as
                // IntervalNotFoundException.
                int start = Integer.parseInt(matcher.group(2));
                int end   = Integer.parseInt(matcher.group(3));
                return new Interval(sequence, start, end, false, "");
            }
            catch (NumberFormatException ex)
            {
                // Throw below.
            }
        }
        else if (header != null && header.getSequence(intervalString.trim()) != null)
		{
			// Just a sequence name - chromosome, contig, plasmid etc.
			return new Interval(intervalString.trim(), 0, 0, false, "");
		}

        throw new IntervalNotFoundException("Invalid interval: " + intervalString);
    }

    /**
     * Reads either a Picard-style interval (intervals.list) file or a
     * BED file (including those with more than 4 columns).
     */
    public static void readIntervalFile(File intervalFile, List<Interval> intervals)
    {
        // The extension test ignores case. Any other file is read by IntervalList, which expects
        // the Picard header and layout. Intervals are appended to the caller's list.
        if (intervalFile.getName().toLowerCase().endsWith(".bed"))
        {
            readBEDFile(intervalFile, intervals);
        }
        else
        {
            IntervalList intervalList = IntervalList.fromFile(intervalFile);

            for (Interval interval : intervalList)
            {
                intervals.add(interval);
            }
        }
    }


    public static void readBEDFile(File bedFile, List<Interval> intervals)
    {
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new FileReader(bedFile));
            String line = null;

            while ((line = reader.readLine()) != null)
            {
                line = line.trim();

                if (line.isEmpty())
                    continue;

                String lowerCaseLine = line.toLowerCase();
                if (lowerCaseLine.startsWith("#") || lowerCaseLine.startsWith("track") || lowerCaseLine.startsWith("browser"))
                    continue;

                String[] tokens = line.split("\t", -1);
                if (tokens.length < 3)
                    throw new IOException("Invalid BED file: records must have at least 3 fields.");

                String sequence = tokens[0].trim();

                try
                {
                    // For example, the BED record "chr1 0 100" becomes the Interval chr1:1-100.
                    int start = Integer.parseInt(tokens[1].trim()) + 1; // Adjust for 0-based indexing in BED records
                    int end   = Integer.parseInt(tokens[2].trim());

                    boolean negativeStrand = false;
                    String name = "";

                    // Column 4 supplies the name and column 6 the strand. A record with only 4 or
                    // 5 columns is kept as positive strand.
                    if (tokens.length >= 4)
                    {
                        name = tokens[3].trim();

                        if (tokens.length >= 6)
                        {
                            negativeStrand = tokens[5].trim().equals("-");
                        }
                    }

                    Interval interval = new Interval(sequence, start, end, negativeStrand, name);
                    intervals.add(interval);
                }
                catch (NumberFormatException ex)
                {
                    throw new IOException("Invalid BED file: second and third columns must contain integers.");
                }
            }
        }
        catch (IOException ex)
        {
            // Format errors are thrown as IOException here so that a single catch wraps both them
            // and read failures in the unchecked RuntimeIOException.
            throw new RuntimeIOException(ex);
        }
        finally
        {
            // Also closes the file when a format error is thrown above.
            CloserUtil.close(reader);
        }
    }


    public static void writeBEDFile(String filename, List<Interval> intervals)
    {
        File file = new File(filename);
        // Fails before the file is opened if the path cannot be written.
        IOUtil.assertFileIsWritable(file);

        try
        {
            PrintWriter writer = new PrintWriter(new FileWriter(file));

            for (Interval interval : intervals)
            {
                writer.print(interval.getSequence());
                writer.print("\t");
                writer.print(interval.getStart() - 1);
                writer.print("\t");
                writer.print(interval.getEnd());

                String name = interval.getName();
                // Score and strand are written only alongside a non-empty name. An unnamed
                // interval is written with three columns, and its strand is not kept.
                if (name != null && !name.isEmpty())
                {
                    writer.print("\t");
                    writer.print(name);
                    writer.print("\t0\t");
                    writer.print(interval.isNegativeStrand() ? "-" : "+");
                }

                writer.println();
            }

            writer.close();
            // PrintWriter hides write errors, such as a full disk, until asked.
            if (writer.checkError())
                throw new IOException("Error writing BED file " + filename);
        }
        catch (IOException ex)
        {
            throw new RuntimeIOException(ex);
        }
    }


    public static List<List<Interval>> getRegions(SAMSequenceDictionary sequenceDictionary,
                                                  int numberOfRegions)
    {
        List<List<Interval>> regions = new ArrayList<List<Interval>>();

        // Returns an empty list for a count below 1, which also avoids dividing by zero below.
        if (numberOfRegions < 1)
            return regions;

        long totalLength = sequenceDictionary.getReferenceLength();
        log.info("Total length of reference sequence(s): " + totalLength);
        // For example, a total length of 10 with 3 regions gives 10/3 = 3, which the remainder
        // raises to 4.
        long regionLength = totalLength / numberOfRegions;

        // Round up so that no more than the requested number of regions are created.
        if (totalLength % numberOfRegions != 0)
        {
            regionLength++;
        }
        log.info("Length of each region: " + regionLength);

        List<Interval> currentRegion = new ArrayList<Interval>();
        long currentLength = 0;

        // Regions may span sequence boundaries. Take sequences A (length 6) and B (length 4) with
        // a region length of 4. The first region is A:1-4. The second is A:5-6 plus B:1-2. The
        // leftover B:3-4 becomes the third region after the loop.
        for (SAMSequenceRecord sequence : sequenceDictionary.getSequences())
        {
            String name = sequence.getSequenceName();
            int length = sequence.getSequenceLength();

            long start = 1;
            // When the previous sequence left a partial region, the first piece of this sequence
            // is shortened by currentLength so that the region totals regionLength.
            long end = regionLength - currentLength;

            while (end <= length)
            {
                Interval interval = new Interval(name, (int)start, (int)end, false, "");
                currentRegion.add(interval);

                regions.add(currentRegion);
                currentRegion = new ArrayList<Interval>();
                currentLength = 0;

                start = end + 1;
                end += regionLength;
            }

            // The tail of this sequence stays in currentRegion and carries over into the next
            // sequence.
            if (start <= length)
            {
                Interval interval = new Interval(name, (int)start, length, false, "");
                currentRegion.add(interval);

                currentLength += length - start + 1;
            }
        }

        if (currentLength > 0)
        {
            regions.add(currentRegion);
        }

        return regions;
    }


    /**
     * Checks if two intervals overlap. <strong>Does NOT check strands.</strong>
     */
    public static boolean areOverlapping(Interval interval1, Interval interval2)
    {
        if (interval1.getSequence().equals(interval2.getSequence()))
        {
            // Coordinates are closed, so intervals that share a single end base, such as 1-10 and
            // 10-20, count as overlapping.
            return (interval1.getEnd() >= interval2.getStart() && interval2.getEnd() >= interval1.getStart());
        }
        else
        {
            return false;
        }
    }


    /**
     * Creates sets of non-overlapping intervals. <strong>Does NOT check strands.</strong>
     */
    public static List<List<Interval>> getNonOverlappingIntervalLists(List<Interval> intervals, int minimumNumberOfLists)
    {
        // The result starts with minimumNumberOfLists empty lists and can grow past that number
        // when every existing list overlaps the next interval.
        List<List<Interval>> intervalLists = new ArrayList<List<Interval>>();

        for (int i = 0; i < minimumNumberOfLists; i++)
        {
            List<Interval> intervalList = new ArrayList<Interval>();
            intervalLists.add(intervalList);
        }

        Comparator<List<Interval>> listComparator = new Comparator<List<Interval>>()
        {
            @Override
            public int compare(List<Interval> list1, List<Interval> list2)
            {
                return list1.size() - list2.size();
            }
        };

        Comparator<Interval> intervalComparator = new Comparator<Interval>()
        {
            @Override
            public int compare(Interval interval1, Interval interval2)
            {
                int compare = interval1.getSequence().compareTo(interval2.getSequence());

                if (compare == 0)
                {
                    compare = interval1.getEnd() - interval2.getEnd();
                }

                return compare;
            }
        };

        // Sorts the caller's list in place.
        Collections.sort(intervals);

        for (Interval interval : intervals)
        {
            List<Interval> intervalList = null;
            // Re-sorting by size before each placement sends the interval to the smallest list
            // that can take it, which keeps list sizes balanced. Empty lists sort first and accept
            // any interval.
            Collections.sort(intervalLists, listComparator);

            for (List<Interval> candidateIntervalList : intervalLists)
            {
                // Only the tail is checked. The intervals arrive sorted and each list is kept
                // ordered by sequence then end, so the tail is the interval most likely to reach
                // the new one. Example with a minimum of 2: chr1:1-10 goes to A and chr1:5-15 to
                // B. chr1:8-20 overlaps both tails, so it goes to a new list C.
                if (candidateIntervalList.isEmpty() ||
                    !areOverlapping(interval, candidateIntervalList.get(candidateIntervalList.size() - 1)))
                {
                    intervalList = candidateIntervalList;
                    break;
                }
            }

            if (intervalList == null)
            {
                intervalList = new ArrayList<Interval>();
                intervalLists.add(intervalList);
            }

            intervalList.add(interval);
            // The comparator subtracts ends, which orders by end on the same sequence, so the next
            // overlap test sees the furthest-reaching interval last.
            Collections.sort(intervalList, intervalComparator);
        }

        return intervalLists;
    }
}
