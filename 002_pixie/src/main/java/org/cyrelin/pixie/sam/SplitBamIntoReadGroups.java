package org.cyrelin.pixie.sam;

import htsjdk.samtools.BAMRecordCodec;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileHeader.SortOrder;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMReadGroupRecord;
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

import org.cyrelin.pixie.sam.filter.SupplementaryAlignmentFilter;
import org.cyrelin.pixie.util.CommandLineProgram;

import picard.cmdline.Option;
import picard.cmdline.Usage;

/**
 * Command line program for splitting, possibly by interval(s), a SAM/BAM file 
 * by read group.
 * 
 */
public class SplitBamIntoReadGroups extends CommandLineProgram
{
    /**
     * Private logger used by the program.
     */
    private static final Log log = Log.getInstance(SplitBamIntoReadGroups.class);
    
    /**
     * Text shown when program is called with -h command switch or with no parameters.
     */
    @Usage
    public String USAGE = 
        getStandardUsagePreamble() + "Splits SAM/BAM file(s) into " +
        "separate BAM files for each read group.";
    
    /**
     * SAM/BAM file to split by read group.
     */
    @Option(shortName="I", doc="SAM or BAM input file(s).", minElements=1)
    public List<File> INPUT = new ArrayList<File>();
    
    /**
     * Output directory for all read group BAM files.
     */
    @Option(doc="Directory in which to output the read group BAM files.", optional=true)
    public File OUTPUT_DIR;
    
    /**
     * Prefix used in naming individual read group BAM files.
     */
    @Option(doc="The prefix used in naming the output BAM files.")
    public String OUTPUT_PREFIX = "";
    
    /**
     * Suffix used in naming individual read group BAM files.
     */
    @Option(doc="The suffix used in naming the output BAM files.")
    public String OUTPUT_SUFFIX = "";
    
    /**
     * The separator used in constructing output file names.
     */
    @Option(doc="The separator used in constructing file names " +
                "from flow cell and read group identifiers.")
    public String OUTPUT_SEPARATOR = ".";
    
    /**
     * Summary output file.
     */
    @Option(doc="Output file containing summary of included/filtered " +
                "reads for each read group.", optional=true)
    public File SUMMARY_FILE;
    
    /**
     * The default read group name used when records have no specified read
     * group.
     */
    @Option(doc="The default read group name used for records for which " +
                "no read group is specified.")
    public String DEFAULT_READ_GROUP_ID = "UNKNOWN";
    
    /**
     * The sort order for the files.
     */
    @Option(shortName="SO", doc="Sort order of output BAM files.")
    public SortOrder SORT_ORDER = SortOrder.coordinate;
    
    /**
     * One or more intervals from which to include reads.
     */
    @Option(doc="Interval(s) representing the regions from which to " +
                "extract reads.", optional=true)
    public List<String> INTERVAL = new ArrayList<String>();
    
    /**
     * Flag to include just those reads starting in the intervals.
     */
    @Option(doc="Only includes reads with alignment start positions " +
                "contained within the specified intervals")
    public boolean START_WITHIN = false;
    
    /**
     * Flag for whether non-PF reads should be included.
     */
    @Option(shortName="NON_PF", doc="Include non-PF reads from the SAM/BAM file.")
    public boolean INCLUDE_NON_PF_READS = false;
    
    /**
     * Flag to include secondary alignments in the output.
     */
    @Option(doc="Include secondary alignments from SAM/BAM input file(s).")
    public boolean INCLUDE_SECONDARY = false;
    
    /**
     * Flag to include supplementary alignments in the output.
     */
    @Option(doc="Include supplementary alignments from SAM/BAM input file(s).")
    public boolean INCLUDE_SUPPLEMENTARY = false;
    
    /**
     * Whether to remove alignment information from the reads written to BAM 
     * output files.
     */
    @Option(doc="Remove alignment information from input BAM files when "+
            "writing BAM output.")
    public boolean REMOVE_ALIGNMENT_INFO = false;
    
    /**
     * Whether to use the base qualities recorded in the OQ tag rather than those in
     * the QUAL field.
     */
    @Option(doc="Output the original base qualities (taken from the OQ tag) "
            + "instead of those in the QUAL field.")
    public boolean USE_ORIGINAL_BASE_QUALITIES = false;
    
    /**
     * The logging interval.
     */
    @Option(doc="The logging interval (number of records between logging progress information).")
    public int LOGGING_INTERVAL = 1000000;
    
    /**
     * Included and rejected read counts for each read group.
     */
    private Map<String, MutableCounter> readCounts = new HashMap<String, MutableCounter>();
    
    /**
     * The BAM file writers by read group name.
     */
    private Map<String, SAMFileWriter> writers = new HashMap<String, SAMFileWriter>();

    
    /**
     * Main method.
     * 
     * @param args Command line arguments.
     */
    public static void main(final String[] args) 
    {
        new SplitBamIntoReadGroups().instanceMainWithExit(args);
    }
    
    @Override
    protected String[] customCommandLineValidation() 
    {
        // Coordinate-sorted output must keep alignment information.
        if (SORT_ORDER == SortOrder.coordinate && REMOVE_ALIGNMENT_INFO)
            return new String[] { "Cannot remove alignment information from coordinate-sorted output BAM file" };

        // Returning null means there are no validation errors.
        return null;
    }
    
    @Override
    protected int run()
    {
        // Validate OUTPUT_DIR value
        if (OUTPUT_DIR == null)
            OUTPUT_DIR = new File(System.getProperty("user.dir"));
        else
            IOUtil.assertDirectoryIsWritable(OUTPUT_DIR);
        
        MergingSAMFileReader reader = new MergingSAMFileReader(INPUT);
        // Get the merged header.
        SAMFileHeader header = reader.getMergedHeader().clone();
        
        // If not sorting, then keep the existing sort order.
        if (SORT_ORDER == null)
            SORT_ORDER = header.getSortOrder();
        
        // The filter to be used on the reads.
        SamRecordFilter filter = getFilter();
        
        // Get an iterator for the input file, using interval(s) if present.
        CloseableIterator<SAMRecord> iterator;
        // With no intervals the whole merged input is read; otherwise only reads from the given
        // intervals are read.
        if (this.INTERVAL == null || this.INTERVAL.isEmpty())
            iterator = reader.iterator();
        else
            iterator = SAMUtils.getIterator(reader.getReaders(), INTERVAL, START_WITHIN);
        
        // Check if the input needs sorting
        SortingCollection<SAMRecord> sorter = null;    
        boolean presorted = false;
        // Sorting is done only when the requested order differs from the one declared in the
        // merged header.
        if (SORT_ORDER != header.getSortOrder())
        {
            // Apply filter to reads in iterator and sort them
            SAMRecordComparator comparator = getSAMRecordComparator(SORT_ORDER);
            // Only coordinate and queryname have comparators; for any other requested order the
            // input is streamed in its existing order, but the output headers still declare the
            // requested order.
            if (comparator != null)
            {
                log.info("Sorting SAM input");
                // Quality substitution and alignment removal are applied before records enter the
                // sorter, so this flag stops the main loop from applying them a second time.
                presorted = true;
                
                // The sorter holds at most MAX_RECORDS_IN_RAM records in memory and spills the
                // rest to TMP_DIR; the codec needs the merged header to encode and decode records.
                sorter = SortingCollection.newInstance(
                        SAMRecord.class, 
                        new BAMRecordCodec(header),
                        comparator, 
                        MAX_RECORDS_IN_RAM, 
                        TMP_DIR);
                
                ProgressLogger sortProgress = new ProgressLogger(log, LOGGING_INTERVAL, "Read");
                while (iterator.hasNext())
                {
                    SAMRecord record = iterator.next();
                    if (filter.filterOut(record))
                    {
                        // Get the record's read group ID and update counts
                        String readGroup = null;
                        SAMReadGroupRecord readGroupRecord = record.getReadGroup();
                        if (readGroupRecord != null)
                            readGroup = readGroupRecord.getReadGroupId();
                        if (readGroup == null || readGroup.isEmpty())
                            readGroup = DEFAULT_READ_GROUP_ID;
                        incrementCount(readGroup, false);
                    }
                    else
                    {
                        if (USE_ORIGINAL_BASE_QUALITIES)
                            SAMUtils.substituteOriginalBaseQualities(record);
                        if (REMOVE_ALIGNMENT_INFO)
                            record = SAMUtils.removeAlignmentInfo(record, true);
                        sorter.add(record);
                    }
                    // Progress counts every read, including those that are filtered out.
                    sortProgress.record(record);
                }
                iterator.close();
                iterator = sorter.iterator();
                log.info("Sorting SAM input complete");
            }
        }
        
        // Now comes the main part of the task - allocating the reads into each
        // of the output BAM files according to their read groups.
        ProgressLogger progress = new ProgressLogger(log, LOGGING_INTERVAL, "Read");
        while (iterator.hasNext())
        {
            SAMRecord record = iterator.next();
            
            // Get the record's read group ID
            String readGroup = null;
            SAMReadGroupRecord readGroupRecord = record.getReadGroup();
            if (readGroupRecord != null)
                readGroup = readGroupRecord.getReadGroupId();
            // Missing and empty IDs both map to DEFAULT_READ_GROUP_ID, so all such reads share one
            // file, for example "UNKNOWN.bam" with the defaults.
            if (readGroup == null || readGroup.isEmpty())
                readGroup = DEFAULT_READ_GROUP_ID;
            
            // After sorting, rejected reads were already counted and never reached the sorter, so
            // each read is counted exactly once across both loops.
            if (filter.filterOut(record))
            {
                // Record is filtered out - count it as rejected.
                incrementCount(readGroup, false);
            }
            else
            {
                // Got a read that's not being filtered out - add to read group BAM file.
                incrementCount(readGroup, true);
                // Writers are created on the first included read of a group, so a group whose
                // reads are all rejected gets no BAM file but still appears in the summary.
                SAMFileWriter writer = getWriter(record, readGroup);
                
                // If not presorted then base quality substitution and alignment info removal are done here.
                if (!presorted)
                {
                    if (USE_ORIGINAL_BASE_QUALITIES)
                        SAMUtils.substituteOriginalBaseQualities(record);
                    if (REMOVE_ALIGNMENT_INFO)
                        record = SAMUtils.removeAlignmentInfo(record, true);
                }
                writer.addAlignment(record);
            }
            progress.record(record);
        }
        // When the input was sorted here, this count covers only reads that passed the filter,
        // because rejected reads never reached the sorter.
        log.info(progress.getCount() + " records read");
        
        iterator.close();
        // Cleanup deletes any temporary files that the sorter spilled to TMP_DIR.
        if (sorter != null)
            sorter.cleanup();
        reader.close();
        // Writers are closed last, after all reads are written, because closing a writer finishes
        // its BAM file.
        closeWriters();
        
        // Write the summary file if required
        writeSummaryFile();

        
        return 0;
    }
    
    /**
     * Get the read comparator for the given sort order
     * 
     * @param sortOrder The required sort order.
     * @return The comparator, or null if the sort order has none.
     */
    private SAMRecordComparator getSAMRecordComparator(SortOrder sortOrder)
    {
        if (sortOrder == null)
            return null;
        
        switch (sortOrder)
        {
        case coordinate:
            return new SAMRecordCoordinateComparator();
        case queryname:
            return new SAMRecordQueryNameComparator();
        default:
            return null;
        }
    }
    
    /**
     * Create the SAM read filter to be used for the input files.
     * 
     * @return The filter being used, possibly the trivial filter that does nothing
     *  if no conditions on reads to filter have been specified.
     */
    private SamRecordFilter getFilter()
    {
        List<SamRecordFilter> filters = new ArrayList<SamRecordFilter>();
        if (!INCLUDE_NON_PF_READS)
            filters.add(new FailsVendorReadQualityFilter());
        if (!INCLUDE_SECONDARY)
            filters.add(new SecondaryAlignmentFilter());
        if (!INCLUDE_SUPPLEMENTARY)
            filters.add(new SupplementaryAlignmentFilter());
        
        SamRecordFilter result;
        switch (filters.size())
        {
        // With no active filters, every read passes.
        case 0: 
            result = new SamRecordFilter()
            {
                @Override
                public boolean filterOut(SAMRecord first, SAMRecord second)
                {
                    return false;
                }
                
                @Override
                public boolean filterOut(SAMRecord record)
                {
                    return false;
                }
            };
            break;
            
        case 1:
            // A single filter is used directly, without wrapping it in an AggregateFilter.
            result = filters.get(0);
            break;
            
        default:
            result = new AggregateFilter(filters);
        }
        return result;
    }
    
    /**
     * Get the writer for the given read group name
     * 
     * @param record A SAM record from which a new writer's header can be copied.
     * @param readGroup The read group name.
     * @return The writer for read group reads.
     */
    private SAMFileWriter getWriter(SAMRecord record, String readGroup)
    {
        // Writers are keyed by the read group name after defaulting, so all reads without an ID
        // share one writer.
        SAMFileWriter writer = writers.get(readGroup);
        if (writer == null)
        {
            writer = createWriter(record, readGroup);
            writers.put(readGroup, writer);
        }
        return writer;
    }
    
    /**
     * Create a new SAM writer for BAM files.
     * 
     * @param record A Sam record from which the header can be copied.
     * @param readGroup The read group to be used in naming the generated file.
     * @return A BAM file writer.
     */
    private SAMFileWriter createWriter(SAMRecord record, String readGroup)
    {
        // Create the output file for this read group
        StringBuilder filename = new StringBuilder();
        if (OUTPUT_PREFIX != null && !OUTPUT_PREFIX.isEmpty())
        {
            // With prefix "run", separator ".", group "RG1" and suffix "sorted", this gives
            // "run.RG1.sorted.bam"; with no prefix or suffix it gives "RG1.bam".
            filename.append(OUTPUT_PREFIX);
            filename.append(OUTPUT_SEPARATOR);
        }
        filename.append(readGroup);
        if (OUTPUT_SUFFIX != null && !OUTPUT_SUFFIX.isEmpty())
        {
            filename.append(OUTPUT_SEPARATOR);
            filename.append(OUTPUT_SUFFIX);
        }
        filename.append(".bam");
        File file = new File(OUTPUT_DIR, filename.toString());
        try
        {
            // Resolve both paths canonically so that a read group ID such as "../x" or one holding
            // a path separator cannot place its BAM file outside OUTPUT_DIR; such a group fails
            // the run rather than being skipped.
            if (!file.getCanonicalFile().toPath().startsWith(OUTPUT_DIR.getCanonicalFile().toPath()))
                throw new IllegalArgumentException(
                        "Output file for read group " + readGroup + " is not within " + OUTPUT_DIR);
        }
        catch (IOException e)
        {
            throw new RuntimeIOException(e);
        }
        
        // Clone the record's header (or start a new one when removing alignment info),
        // keeping only the record's own read group.
        SAMFileHeader recordHeader = null;
        // A fresh header has no sequence dictionary, which is acceptable only because validation
        // forbids coordinate order together with REMOVE_ALIGNMENT_INFO.
        if (REMOVE_ALIGNMENT_INFO)
            recordHeader = new SAMFileHeader();
        else
            recordHeader = record.getHeader().clone();
        recordHeader.setSortOrder(SORT_ORDER);
        List<SAMReadGroupRecord> readGroups = new ArrayList<SAMReadGroupRecord>();
        SAMReadGroupRecord readGroupRecord = record.getReadGroup();
        if (readGroupRecord != null)
            readGroups.add(readGroupRecord);
        // Only the read group of the first record written to this file goes into its header;
        // records that have no read group of their own give a header with no read groups.
        recordHeader.setReadGroups(readGroups);
        
        return SAMUtils.createSAMWriter(recordHeader, true, file);
    }
    
    /**
     * Close all BAM file writers.
     */
    private void closeWriters()
    {
        for (SAMFileWriter w : writers.values())
            w.close();
        writers.clear();
    }

    /**
     * Increment included or rejected counts for a read group.
     * 
     * @param readGroup The read group name.
     * @param include If true, increment included count for read group.
     *  If false, increment rejected count.
     */
    private void incrementCount(String readGroup, boolean include)
    {
        MutableCounter counter = readCounts.get(readGroup);
        if (counter == null)
        {
            counter = new MutableCounter();
            readCounts.put(readGroup, counter);
        }
        if (include)
            counter.included++;
        else
            counter.rejected++;
    }
    
    /**
     * Write read group counts summary file.
     */
    private void writeSummaryFile()
    {
        if (SUMMARY_FILE == null)
            return;

        try
        {
            // The writability check runs only after all reads are processed, so a bad summary path
            // is reported at the end of the run.
            IOUtil.assertFileIsWritable(SUMMARY_FILE);
            PrintStream writer = new PrintStream(new FileOutputStream(SUMMARY_FILE));
            writer.println("read group\tincluded reads\trejected reads");

            // Rows come out in HashMap order, not sorted by read group, and only groups that had
            // at least one read appear.
            for (Map.Entry<String, MutableCounter> entry : readCounts.entrySet())
            {
                String readGroup = entry.getKey();
                MutableCounter counter = entry.getValue();
                writer.print(readGroup);
                writer.print("\t");
                writer.print(counter.included);
                writer.print('\t');
                writer.print(counter.rejected);
                writer.println();
            }
            writer.close();
        }
        catch (IOException e)
        {
            throw new RuntimeIOException(e);
        }
    }


    /**
     * The counts are longs, so read counts beyond the int range do not overflow.
     */
    static class MutableCounter
    {
        public long included;
        public long rejected;
    }
}
