/*
 * Builds writers and record iterators over SAM/BAM files and rewrites single records. On the
 * interval path, getIterator parses the interval strings against the merged header into padded,
 * clipped intervals. Each reader is then wrapped in a QueryIterator that runs an indexed query
 * and, if asked, reads the unplaced reads afterwards, and a MergingSamRecordIterator merges these
 * streams in coordinate order. The queries need indexed BAM inputs. A reader supports one open
 * iterator at a time, so it must not be iterated elsewhere while one of these is open.
 */
package org.cyrelin.pixie.sam;

import htsjdk.samtools.MergingSamRecordIterator;
import htsjdk.samtools.QueryInterval;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileReader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SAMTag;
import htsjdk.samtools.SamFileHeaderMerger;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.util.CloseableIterator;
import htsjdk.samtools.util.Interval;
import htsjdk.samtools.util.SequenceUtil;
import htsjdk.samtools.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.cyrelin.pixie.interval.IntervalNotFoundException;
import org.cyrelin.pixie.interval.IntervalUtils;

/**
 * Helpers for writing SAM/BAM files, reading records from intervals and rewriting records.
 */
public final class SAMUtils
{
    private SAMUtils()
    {
    }

    /**
     * Opens a SAM or BAM writer chosen by the file name, or a BAM writer on standard output if no
     * file is given.
     */
    public static SAMFileWriter createSAMWriter(SAMFileHeader header, boolean presorted, File file)
    {
        SAMFileWriterFactory factory = new SAMFileWriterFactory();
        // With no file, the BAM goes to standard output. presorted tells the writer that records
        // already arrive in the header's sort order, so it does not sort them itself.
        if (file == null) return factory.makeBAMWriter(header, presorted, System.out);
        return factory.makeSAMOrBAMWriter(header, presorted, file);
    }

    /**
     * Uses this reader's own header, with no padding and no merging, and returns the QueryIterator
     * directly.
     */
    public static CloseableIterator<SAMRecord> getIterator(SAMFileReader reader, List<String> intervals, boolean startWithin)
    {
        List<Interval> intervalList = new ArrayList<Interval>();
        boolean unmapped = parseIntervals(intervals, reader.getFileHeader(), 0, intervalList);
        return new QueryIterator(reader, intervalList, unmapped, startWithin);
    }

    public static CloseableIterator<SAMRecord> getIterator(Collection<SAMFileReader> readers, List<String> intervals, boolean startWithin)
    {
        return getIterator(readers, intervals, startWithin, 0);
    }

    /**
     * Reads the records overlapping the given intervals from all readers, merged in coordinate
     * order. Intervals are strings such as "chr1:100-200", a sequence name, "unmapped" for the
     * unplaced reads, a BED file, or a comma-separated list of these. Each interval is widened by
     * padding at both ends (shrunk if negative); intervals less than 1 base long are dropped.
     */
    public static CloseableIterator<SAMRecord> getIterator(Collection<SAMFileReader> readers, List<String> intervals, boolean startWithin, int padding)
    {
        // The headers are merged first so sequence names from any input resolve, and padding is
        // clipped to the merged sequence lengths.
        SamFileHeaderMerger headerMerger = getHeaderMerger(readers);
        List<Interval> intervalList = new ArrayList<Interval>();
        boolean unmapped = parseIntervals(intervals, headerMerger.getMergedHeader(), padding, intervalList);
        return getIterator(readers, headerMerger, intervalList, unmapped, startWithin);
    }

    public static CloseableIterator<SAMRecord> getIterator(Collection<SAMFileReader> readers, Collection<Interval> intervals, boolean startWithin)
    {
        // The intervals are used as given, with no padding, no clipping and no unplaced reads.
        return getIterator(readers, getHeaderMerger(readers), intervals, false, startWithin);
    }

    public static CloseableIterator<SAMRecord> getIterator(Collection<SAMFileReader> readers, Interval interval, boolean startWithin)
    {
        return getIterator(readers, Collections.singletonList(interval), startWithin);
    }

    private static CloseableIterator<SAMRecord> getIterator(Collection<SAMFileReader> readers, SamFileHeaderMerger headerMerger,
                                                            Collection<Interval> intervals, boolean unmapped, boolean startWithin)
    {
        // Indexed queries return records in coordinate order whatever the headers say.
        Map<SamReader, CloseableIterator<SAMRecord>> iterators = new LinkedHashMap<SamReader, CloseableIterator<SAMRecord>>();
        for (SAMFileReader reader : readers)
        {
            // Each reader gets its own query, keyed by the reader so the merger can pair each
            // stream with its header.
            iterators.put(reader, new QueryIterator(reader, intervals, unmapped, startWithin));
        }
        // The true flag skips the check that headers declare coordinate order; the indexed queries
        // already return placed records in that order.
        return new MergingSamRecordIterator(headerMerger, iterators, true);
    }

    private static SamFileHeaderMerger getHeaderMerger(Collection<SAMFileReader> readers)
    {
        List<SAMFileHeader> headers = new ArrayList<SAMFileHeader>();
        for (SAMFileReader reader : readers)
        {
            headers.add(reader.getFileHeader());
        }
        // Coordinate order is declared whatever the inputs say, and sequence dictionaries are
        // merged so inputs with different sequences can be combined.
        return new SamFileHeaderMerger(SAMFileHeader.SortOrder.coordinate, headers, true);
    }

    /**
     * Adds the padded intervals on sequences in the header to the list, and returns whether
     * "unmapped" was given. A bare sequence name stands for the whole sequence.
     */
    private static boolean parseIntervals(List<String> intervalStrings, SAMFileHeader header, int padding, List<Interval> intervals)
    {
        boolean unmapped = false;
        for (String intervalString : intervalStrings)
        {
            for (String token : intervalString.split(","))
            {
                token = token.trim();
                // Skips empty tokens from doubled or trailing commas.
                if (token.isEmpty()) continue;
                if (token.equals("unmapped"))
                {
                    unmapped = true;
                    continue;
                }

                List<Interval> parsed = new ArrayList<Interval>();
                File file = new File(token);
                // A token that names an existing file is read as BED, even if it could also be
                // read as an interval string.
                if (file.isFile())
                {
                    IntervalUtils.readBEDFile(file, parsed);
                }
                else
                {
                    try
                    {
                        parsed.add(IntervalUtils.parseIntervalString(token, header));
                    }
                    catch (IntervalNotFoundException e)
                    {
                        throw new IllegalArgumentException(e.getMessage());
                    }
                }

                for (Interval interval : parsed)
                {
                    SAMSequenceRecord sequence = header.getSequence(interval.getSequence());
                    // Intervals on sequences missing from the header, which a BED file can hold,
                    // are skipped without error.
                    if (sequence == null) continue;
                    int start = interval.getStart();
                    int end = interval.getEnd();
                    // An end of 0 is taken as the whole sequence, as for a bare sequence name.
                    if (end == 0)
                    {
                        start = 1;
                        end = sequence.getSequenceLength();
                    }
                    // Padding, then clipping, on a 1000-base sequence: 100-200 with padding 50
                    // gives 50-250, and 10-20 gives 1-70. With padding -60, 100-200 gives 160-140,
                    // which the next check drops.
                    start = Math.max(1, start - padding);
                    end = Math.min(sequence.getSequenceLength(), end + padding);
                    if (end >= start) intervals.add(new Interval(interval.getSequence(), start, end));
                }
            }
        }
        return unmapped;
    }

    /**
     * Returns an unaligned copy of the record, with bases and qualities as sequenced, keeping
     * only the read group tag (if asked to) of its attributes.
     */
    public static SAMRecord removeAlignmentInfo(SAMRecord record, boolean preserveReadGroups)
    {
        // Only the name, bases, qualities and some flags are copied. Position, CIGAR, mapping
        // quality and mate position stay at the defaults of a new record.
        SAMRecord unaligned = new SAMRecord(record.getHeader());
        unaligned.setReadName(record.getReadName());

        String readString = record.getReadString();
        String baseQualityString = record.getBaseQualityString();
        // Reverse-strand reads are stored reverse-complemented, and the strand flag is not carried
        // over. Bases are therefore complemented and qualities reversed to restore sequencing
        // order.
        if (record.getReadNegativeStrandFlag())
        {
            readString = SequenceUtil.reverseComplement(readString);
            baseQualityString = StringUtil.reverseString(baseQualityString);
        }
        unaligned.setReadString(readString);
        unaligned.setBaseQualityString(baseQualityString);

        unaligned.setReadUnmappedFlag(true);
        if (record.getReadPairedFlag())
        {
            unaligned.setReadPairedFlag(true);
            // The mate is marked unmapped as well, since the copy holds no mate position. The
            // first and second of pair flags are kept so the two reads can still be told apart.
            unaligned.setMateUnmappedFlag(true);
            unaligned.setFirstOfPairFlag(record.getFirstOfPairFlag());
            unaligned.setSecondOfPairFlag(record.getSecondOfPairFlag());
        }
        unaligned.setReadFailsVendorQualityCheckFlag(record.getReadFailsVendorQualityCheckFlag());

        if (preserveReadGroups)
        {
            // When the record has no RG, the null value leaves the copy without the tag, because
            // setAttribute with null removes a tag.
            unaligned.setAttribute(SAMTag.RG.name(), record.getAttribute(SAMTag.RG.name()));
        }
        return unaligned;
    }

    /**
     * Replaces the base qualities by the original ones in the OQ tag, if present, and removes the
     * tag.
     */
    public static void substituteOriginalBaseQualities(SAMRecord record)
    {
        // These come from the OQ tag. The value is null when there is none, and the record is then
        // left unchanged.
        byte[] originalBaseQualities = record.getOriginalBaseQualities();
        if (originalBaseQualities != null)
        {
            record.setBaseQualities(originalBaseQualities);
            // Setting null removes the OQ tag, so the original qualities are not stored twice.
            record.setOriginalBaseQualities(null);
        }
    }

    /**
     * The records of one reader overlapping a set of intervals, then, if asked, its unplaced
     * reads. With startWithin, only records starting within an interval are kept.
     */
    private static class QueryIterator implements CloseableIterator<SAMRecord>
    {
        private SAMFileReader reader;
        /**
         * Sorted and merged, these are used both by the query and by startsWithin.
         */
        private QueryInterval[] queryIntervals;
        /**
         * True while the unplaced reads still have to be read after the interval query.
         */
        private boolean unmapped;
        private boolean startWithin;
        private CloseableIterator<SAMRecord> iterator;
        /**
         * A record fetched ahead by hasNext and not yet handed out by next.
         */
        private SAMRecord next;

        QueryIterator(SAMFileReader reader, Collection<Interval> intervals, boolean unmapped, boolean startWithin)
        {
            this.reader = reader;
            this.unmapped = unmapped;
            this.startWithin = startWithin;

            List<QueryInterval> queryIntervalList = new ArrayList<QueryInterval>();
            for (Interval interval : intervals)
            {
                int index = reader.getFileHeader().getSequenceIndex(interval.getSequence());
                // Intervals on sequences missing from this reader's header are dropped, so readers
                // with different dictionaries can share one interval list.
                if (index != -1) queryIntervalList.add(new QueryInterval(index, interval.getStart(), interval.getEnd()));
            }
            // optimizeIntervals sorts the intervals and merges overlapping or adjacent ones, as
            // query requires.
            queryIntervals = QueryInterval.optimizeIntervals(queryIntervalList.toArray(new QueryInterval[0]));

            if (queryIntervals.length > 0)
            {
                // false asks for records overlapping the intervals, not only those contained in
                // them.
                iterator = reader.query(queryIntervals, false);
            }
            else if (unmapped)
            {
                // With no intervals, the unplaced reads are read at once and the flag is cleared
                // so they are not read twice. With neither, iterator stays null and hasNext
                // returns false.
                iterator = reader.queryUnmapped();
                this.unmapped = false;
            }
        }

        @Override
        public boolean hasNext()
        {
            // Loops past records rejected by startWithin, and from the interval query on to the
            // unplaced query, until a record is kept or no query remains.
            while (next == null && iterator != null)
            {
                if (iterator.hasNext())
                {
                    SAMRecord record = iterator.next();
                    // Unplaced reads always pass. Otherwise, with interval 100-200, a read aligned
                    // at 90-150 overlaps and comes back from the query, but it is dropped here
                    // because it starts at 90.
                    if (!startWithin || (record.getReadUnmappedFlag() && record.getReferenceIndex() == SAMRecord.NO_ALIGNMENT_REFERENCE_INDEX) || startsWithin(record)) next = record;
                }
                else
                {
                    // Closed before the unplaced query opens, because the reader allows only one
                    // open iterator.
                    iterator.close();
                    iterator = null;
                    if (unmapped)
                    {
                        iterator = reader.queryUnmapped();
                        unmapped = false;
                    }
                }
            }
            return next != null;
        }

        private boolean startsWithin(SAMRecord record)
        {
            for (QueryInterval queryInterval : queryIntervals)
            {
                // An end of 0 or below counts as the end of the sequence.
                if (queryInterval.referenceIndex == record.getReferenceIndex() &&
                    queryInterval.start <= record.getAlignmentStart() &&
                    (queryInterval.end <= 0 || record.getAlignmentStart() <= queryInterval.end))
                {
                    return true;
                }
            }
            return false;
        }

        @Override
        public SAMRecord next()
        {
            // Calling hasNext here lets next work without an earlier hasNext call.
            if (!hasNext()) throw new NoSuchElementException();
            SAMRecord record = next;
            next = null;
            return record;
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void close()
        {
            // Cleared first, so a later hasNext cannot open the unplaced query after close.
            unmapped = false;
            if (iterator != null) iterator.close();
            iterator = null;
        }
    }
}
