/*
 * Splits reads from one or more SAM/BAM inputs into one BAM file per flow cell and lane, taking
 * both values from each read name. run() merges the inputs and can restrict them to intervals.
 * When the requested sort order differs from the input's, it first filters, transforms and sorts
 * all records on disk before the writing loop. Each record is filtered, counted per lane as
 * included or rejected, optionally given its original qualities and stripped of alignment data,
 * then written to a per-lane writer opened on first use. Two nested maps, keyed by flow cell then
 * lane, hold the writers and counters. All writers are closed before the optional tab-separated
 * summary is written.
 */
package org.cyrelin.pixie.sam;

import htsjdk.samtools.BAMRecordCodec;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordComparator;
import htsjdk.samtools.SAMRecordCoordinateComparator;
import htsjdk.samtools.SAMRecordQueryNameComparator;
import htsjdk.samtools.filter.AggregateFilter;
import htsjdk.samtools.filter.FailsVendorReadQualityFilter;
import htsjdk.samtools.filter.SamRecordFilter;
import htsjdk.samtools.filter.SecondaryAlignmentFilter;
import htsjdk.samtools.util.CloseableIterator;
import htsjdk.samtools.util.IOUtil;
import htsjdk.samtools.util.Log;
import htsjdk.samtools.util.ProgressLogger;
import htsjdk.samtools.util.RuntimeIOException;
import htsjdk.samtools.util.SortingCollection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cyrelin.pixie.sam.filter.SupplementaryAlignmentFilter;
import org.cyrelin.pixie.util.CommandLineProgram;

import picard.cmdline.Option;
import picard.cmdline.Usage;

public class SplitBamIntoLanes extends CommandLineProgram
{
    private static final Log log = Log.getInstance(SplitBamIntoLanes.class);

    /**
     * Help text built from the inherited standard preamble plus a one-line description.
     */
    @Usage
    public String USAGE =
        getStandardUsagePreamble() +
        "Splits SAM/BAM file(s) into separate BAM files for each lane on an Illumina " +
        "flow cell based on the standard Illumina format for read names.\n";

    @Option(shortName = "I", doc = "SAM or BAM input file(s).", minElements = 1)
    public List<File> INPUT = new ArrayList<File>();

    @Option(doc = "Directory in which to output the lane BAM files.", optional = true)
    public File OUTPUT_DIR;

    @Option(doc = "The prefix used in naming the output BAM files.")
    public String OUTPUT_PREFIX = "";

    @Option(doc = "The suffix used in naming the output BAM files.")
    public String OUTPUT_SUFFIX = "";

    @Option(doc = "The separator used in constructing file names from flow cell and lane identifiers.")
    public String OUTPUT_SEPARATOR = ".";

    @Option(doc = "Output file containing summary of included/filtered reads for each lane.", optional = true)
    public File SUMMARY_FILE;

    @Option(shortName = "SO", doc = "Sort order of output BAM files.")
    public SAMFileHeader.SortOrder SORT_ORDER = SAMFileHeader.SortOrder.coordinate;

    @Option(doc = "Interval(s) representing the regions from which to extract reads.", optional = true)
    public List<String> INTERVAL = new ArrayList<String>();

    @Option(doc = "Only includes reads with alignment start positions contained within the specified intervals")
    public boolean START_WITHIN = false;

    /**
     * With the default pattern, a name such as "FC1:3:1101:..." gives flow cell "FC1" and lane
     * "3". The second group matches exactly one digit.
     */
    @Option(doc = "Regular expression that can be used to extract the flowcell and lane from the read " +
                  "name. Please note that this should match the entire read name and contain " +
                  "capture groups for the flow cell and lane in order.")
    public String FLOWCELL_LANE_REGEX = "^([^:]+):([0-9]).*$";

    @Option(shortName = "NON_PF", doc = "Include non-PF reads from the SAM/BAM file.")
    public boolean INCLUDE_NON_PF_READS = false;

    @Option(doc = "Include secondary alignments from SAM/BAM input file(s).")
    public boolean INCLUDE_SECONDARY = false;

    @Option(doc = "Include supplementary alignments from SAM/BAM input file(s).")
    public boolean INCLUDE_SUPPLEMENTARY = false;

    @Option(doc = "Remove alignment information from input BAM files when writing BAM output.")
    public boolean REMOVE_ALIGNMENT_INFO = false;

    @Option(doc="Preserve read groups from SAM records when removing alignment information.")
    public boolean PRESERVE_READ_GROUPS = true;

    @Option(doc = "Output the original base qualities (taken from the OQ tag) instead of those in the QUAL field.")
    public boolean USE_ORIGINAL_BASE_QUALITIES = false;

    @Option(doc = "The logging interval (number of records between logging progress information).")
    public int LOGGING_INTERVAL = 1000000;

    /**
     * Compiled in run() from FLOWCELL_LANE_REGEX. It stays null only when that option is null, and
     * then names are split on ':' instead.
     */
    private Pattern flowcellLanePattern = null;
    /**
     * Included and rejected read counts per flow cell, then per lane, filled by incrementCount and
     * read by writeSummaryFile.
     */
    private Map<String,Map<String,MutableCounter>> readCounts = new HashMap<String, Map<String,MutableCounter>>();
    /**
     * Open output writers per flow cell, then per lane. Each stays open until closeWriters runs at
     * the end of run().
     */
    private Map<String,Map<String,SAMFileWriter>> writers = new HashMap<String, Map<String,SAMFileWriter>>();

    public static void main(String[] args)
    {
        new SplitBamIntoLanes().instanceMainWithExit(args);
    }

    @Override
    protected String[] customCommandLineValidation()
    {
        // Coordinate order depends on alignment positions, which REMOVE_ALIGNMENT_INFO discards,
        // so this combination is rejected before run() starts.
        if(SORT_ORDER == SAMFileHeader.SortOrder.coordinate && REMOVE_ALIGNMENT_INFO) {
            return new String[] { "Cannot remove alignment information from coordinate-sorted output BAM file" };
        }

        // Null signals that no validation errors were found.
        return null;
    }

    @Override
    protected int run()
    {
        // Output falls back to the working directory. A directory given explicitly must be
        // writable, or the run fails before any input is read.
        if(OUTPUT_DIR == null) {
            OUTPUT_DIR = new File(System.getProperty("user.dir"));
        }
        else {
            IOUtil.assertDirectoryIsWritable(OUTPUT_DIR);
        }

        if(FLOWCELL_LANE_REGEX != null) {
            flowcellLanePattern = Pattern.compile(FLOWCELL_LANE_REGEX);
        }
        if(flowcellLanePattern == null) {
            log.info("Assuming flow cell and lane are the first two fields in the read name " +
                     "where fields are separated by ':'.");
        }

        MergingSAMFileReader reader = new MergingSAMFileReader(INPUT);
        SAMFileHeader header = reader.getMergedHeader().clone();
        // A null order means "keep the input's order": SORT_ORDER then equals the header's, so the
        // sorting branch below is skipped.
        if(SORT_ORDER == null) {
            SORT_ORDER = header.getSortOrder();
        }

        // Built once and applied to every record in both loops.
        SamRecordFilter filter = getFilter();

        CloseableIterator<SAMRecord> iterator;
        if(INTERVAL != null && !INTERVAL.isEmpty()) {
            iterator = SAMUtils.getIterator(reader.getReaders(), INTERVAL, START_WITHIN);
        }
        else {
            iterator = reader.iterator();
        }

        SortingCollection<SAMRecord> sorter = null;
        boolean presorted = false;

        // Records are sorted only when the requested order differs from the merged header's.
        // Otherwise they stream straight through in input order. Orders without a comparator
        // (anything but coordinate or queryname) also skip sorting.
        if(SORT_ORDER != header.getSortOrder()) {
            SAMRecordComparator comparator = getSAMRecordComparator(SORT_ORDER);
            if(comparator != null) {
                log.info("Sorting SAM input");
                // Marks that filtering, quality substitution and alignment removal happen here,
                // before records enter the sorter, so the writing loop must not apply the
                // transforms a second time.
                presorted = true;

                sorter = SortingCollection.newInstance(SAMRecord.class,
                                                       new BAMRecordCodec(header),
                                                       comparator,
                                                       MAX_RECORDS_IN_RAM,
                                                       TMP_DIR);

                ProgressLogger progress = new ProgressLogger(log, LOGGING_INTERVAL, "Read");
                while(iterator.hasNext()) {
                    SAMRecord record = iterator.next();
                    progress.record(record);

                    // Rejected records are counted here and never reach the sorter. A record whose
                    // name yields no flow cell and lane is dropped without being counted.
                    if(filter.filterOut(record)) {
                        String[] flowCellAndLane = extractFlowCellAndLane(record.getReadName());
                        if(flowCellAndLane != null) {
                            incrementCount(flowCellAndLane[0], flowCellAndLane[1], false);
                        }
                        continue;
                    }

                    if(USE_ORIGINAL_BASE_QUALITIES) {
                        SAMUtils.substituteOriginalBaseQualities(record);
                    }
                    if(REMOVE_ALIGNMENT_INFO) {
                        record = SAMUtils.removeAlignmentInfo(record, PRESERVE_READ_GROUPS);
                    }

                    sorter.add(record);
                }

                log.info(progress.getCount() + " records read");
                iterator.close();
                // The sorted records replace the input iterator, so the loop below reads them in
                // SORT_ORDER. The iterator is closed again at the end of run().
                iterator = sorter.iterator();
                log.info("Sorting SAM input complete");
            }
        }

        ProgressLogger readerProgress = new ProgressLogger(log, LOGGING_INTERVAL, "Read");
        ProgressLogger writerProgress = new ProgressLogger(log, LOGGING_INTERVAL, "Written");

        // Main loop: every record is parsed, filtered, counted and written, whether it comes from
        // the input or from the sorter.
        while(iterator.hasNext()) {
            SAMRecord record = iterator.next();
            readerProgress.record(record);

            String[] flowCellAndLane = extractFlowCellAndLane(record.getReadName());
            // Records whose names do not parse are skipped silently: they are neither written nor
            // counted in the summary.
            if(flowCellAndLane == null) {
                continue;
            }
            String flowCell = flowCellAndLane[0];
            String lane = flowCellAndLane[1];

            // In the presorted case, every record here has already passed this filter, so it only
            // rejects records on the streaming path.
            if(filter.filterOut(record)) {
                incrementCount(flowCell, lane, false);
                continue;
            }
            incrementCount(flowCell, lane, true);

            // Fetched before the record is transformed, so a new lane's header comes from the
            // record's original header.
            SAMFileWriter writer = getWriter(record, flowCell, lane);

            if(!presorted) {
                if(USE_ORIGINAL_BASE_QUALITIES) {
                    SAMUtils.substituteOriginalBaseQualities(record);
                }
                if(REMOVE_ALIGNMENT_INFO) {
                    record = SAMUtils.removeAlignmentInfo(record, PRESERVE_READ_GROUPS);
                }
            }

            writer.addAlignment(record);
            writerProgress.record(record);
        }
        log.info(readerProgress.getCount() + " records read");
        log.info(writerProgress.getCount() + " records written");

        // Order matters: the sorter's temporary files are removed only after its iterator is done.
        // Writers are closed, flushing the BAMs, before the summary reports the final counts.
        iterator.close();
        if(sorter != null) {
            sorter.cleanup();
        }
        reader.close();
        closeWriters();
        writeSummaryFile();
        return 0;
    }

    private String[] extractFlowCellAndLane(String readName)
    {
        if(flowcellLanePattern == null) {
            String[] parts = readName.split(":");
            if(parts.length >= 2) {
                return new String[] { parts[0], parts[1] };
            }
        }
        else {
            Matcher matcher = flowcellLanePattern.matcher(readName);
            if(matcher.matches() && matcher.groupCount() >= 2) {
                return new String[] { matcher.group(1), matcher.group(2) };
            }
        }
        return null;
    }

    private SAMRecordComparator getSAMRecordComparator(SAMFileHeader.SortOrder sortOrder)
    {
        // Null means no comparator, so the caller leaves the records in input order.
        if(sortOrder == null) {
            return null;
        }
        switch(sortOrder) {
            case coordinate:
                return new SAMRecordCoordinateComparator();
            case queryname:
                return new SAMRecordQueryNameComparator();
            default:
                return null;
        }
    }

    private SamRecordFilter getFilter()
    {
        // Each check is added only when its matching INCLUDE option is off. With the defaults, all
        // three apply.
        List<SamRecordFilter> filters = new ArrayList<SamRecordFilter>();

        if(!INCLUDE_NON_PF_READS) {
            filters.add(new FailsVendorReadQualityFilter());
        }
        if(!INCLUDE_SECONDARY) {
            filters.add(new SecondaryAlignmentFilter());
        }
        if(!INCLUDE_SUPPLEMENTARY) {
            filters.add(new SupplementaryAlignmentFilter());
        }

        SamRecordFilter result;
        // With no checks, an anonymous filter keeps every record. One check is used directly. Two
        // or three are combined, and a record is then rejected if any one of them rejects it.
        switch(filters.size()) {
            case 0:
                result = new SamRecordFilter() {
                    @Override
                    public boolean filterOut(SAMRecord record) { return false; }
                    @Override
                    public boolean filterOut(SAMRecord record1, SAMRecord record2) { return false; }
                };
                break;
            case 1:
                result = filters.get(0);
                break;
            default:
                result = new AggregateFilter(filters);
                break;
        }
        return result;
    }

    private SAMFileWriter getWriter(SAMRecord record, String flowCell, String lane)
    {
        // Both map levels are created on demand, so the first record of each flow cell and lane
        // pair opens exactly one file, and later records reuse it.
        Map<String,SAMFileWriter> laneWriters = writers.get(flowCell);
        if(laneWriters == null) {
            laneWriters = new HashMap<String, SAMFileWriter>();
            writers.put(flowCell, laneWriters);
        }
        SAMFileWriter writer = laneWriters.get(lane);
        if(writer == null) {
            writer = createWriter(record, flowCell, lane);
            laneWriters.put(lane, writer);
        }
        return writer;
    }

    private SAMFileWriter createWriter(SAMRecord record, String flowCell, String lane)
    {
        // The name is built from prefix, flow cell, lane and suffix, joined by the separator. For
        // example, prefix "run", flow cell "FC1", lane "3", suffix "raw" and separator "." give
        // "run.FC1.3.raw.bam". Without prefix and suffix it is "FC1.3.bam".
        StringBuilder filename = new StringBuilder();
        if(OUTPUT_PREFIX != null && !OUTPUT_PREFIX.isEmpty()) {
            filename.append(OUTPUT_PREFIX);
            filename.append(OUTPUT_SEPARATOR);
        }
        filename.append(flowCell);
        filename.append(OUTPUT_SEPARATOR);
        filename.append(lane);

        if(OUTPUT_SUFFIX != null && !OUTPUT_SUFFIX.isEmpty()) {
            filename.append(OUTPUT_SEPARATOR);
            filename.append(OUTPUT_SUFFIX);
        }
        filename.append(".bam");
        File file = new File(OUTPUT_DIR, filename.toString());

        SAMFileHeader header = null;
        // Stripped output gets a fresh header, with the input's read groups copied only when
        // PRESERVE_READ_GROUPS is set. Otherwise the record's header is cloned, so setting the
        // sort order does not alter the input's header.
        if(REMOVE_ALIGNMENT_INFO) {
            header = new SAMFileHeader();
            if(PRESERVE_READ_GROUPS) {
                header.setReadGroups(record.getHeader().getReadGroups());
            }
        }
        else {
            header = record.getHeader().clone();
        }
        // The declared order is SORT_ORDER even when no sorting was done, in which case records
        // arrive in input order.
        header.setSortOrder(SORT_ORDER);

        return SAMUtils.createSAMWriter(header, true, file);
    }

    private void closeWriters()
    {
        // Closes every lane writer, then empties both map levels so no closed writer stays
        // reachable.
        for(Map<String,SAMFileWriter> laneWriters : writers.values()) {
            for(SAMFileWriter writer : laneWriters.values()) {
                writer.close();
            }
            laneWriters.clear();
        }
        writers.clear();
    }

    private void incrementCount(String flowCell, String lane, boolean include)
    {
        // Counter entries are created lazily at both levels. A pair seen only in rejected reads
        // still gets a row, with zero included.
        Map<String,MutableCounter> laneMap = readCounts.get(flowCell);
        if(laneMap == null) {
            laneMap = new HashMap<String,MutableCounter>();
            readCounts.put(flowCell, laneMap);
        }
        MutableCounter counter = laneMap.get(lane);
        if(counter == null) {
            counter = new MutableCounter();
            laneMap.put(lane, counter);
        }
        // Counters are updated in place, so the map never needs a new entry after the first.
        if(include) {
            ++counter.included;
        }
        else {
            ++counter.rejected;
        }
    }

    private void writeSummaryFile()
    {
        // Without a summary file, the counts are only kept in memory and are discarded.
        if(SUMMARY_FILE == null) {
            return;
        }

        try {
            IOUtil.assertFileIsWritable(SUMMARY_FILE);
            // One tab-separated row is written per flow cell and lane. The rows follow HashMap
            // iteration order, so they are not sorted.
            PrintStream writer = new PrintStream(new FileOutputStream(SUMMARY_FILE));
            writer.println("flowcell\tlane\tincluded reads\trejected reads");
            for(Map.Entry<String,Map<String,MutableCounter>> outer : readCounts.entrySet()) {
                String flowCell = outer.getKey();
                for(Map.Entry<String,MutableCounter> inner : outer.getValue().entrySet()) {
                    String lane = inner.getKey();
                    MutableCounter counter = inner.getValue();
                    writer.print(flowCell);
                    writer.print("\t");
                    writer.print(lane);
                    writer.print("\t");
                    writer.print(counter.included);
                    writer.print('\t');
                    writer.print(counter.rejected);
                    writer.println();
                }
            }
            writer.close();
            // PrintStream hides write errors, such as a full disk, until asked.
            if(writer.checkError()) {
                throw new IOException("Error writing summary file " + SUMMARY_FILE);
            }
        }
        catch(IOException e) {
            // IO failures, including a failed open of the output stream, are rethrown unchecked,
            // so run() does not declare them.
            throw new RuntimeIOException(e);
        }
    }

    /**
     * Holds per-lane totals as longs, so very large inputs do not overflow the counts.
     */
    static class MutableCounter {
        public long included;
        public long rejected;
    }
}
