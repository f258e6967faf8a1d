/*
 * Finds candidate structural variants in coordinate-sorted SAM/BAM input by clustering discordant
 * read pairs in stages that pass data through sorted on-disk collections held in instance fields.
 * run() calls the stages in a fixed order. First, qualifying reads are grouped into windows per
 * reference and strand and then into read clusters. Next, the two ends of each pair are joined
 * into ReadPairs keyed by their two cluster ids, and pairs sharing both ids are grouped and
 * filtered into ReadPairClusters. Finally, a table of passing clusters is written, and the input
 * is reread to copy their records to a BAM file. Each stage iterates a collection filled by the
 * stage before it, so the order cannot change.
 */
package org.cyrelin.pixie.sv;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSortOrderChecker;
import htsjdk.samtools.util.IOUtil;
import htsjdk.samtools.util.Log;
import htsjdk.samtools.util.ProgressLogger;
import htsjdk.samtools.util.SortingCollection;
import htsjdk.samtools.util.SortingLongCollection;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyrelin.pixie.sam.MergingSAMFileReader;
import org.cyrelin.pixie.sam.SAMUtils;
import org.cyrelin.pixie.util.SortingCollectionWrapper;

import picard.cmdline.Option;
import picard.cmdline.Usage;

/**
 * Tool to cluster putative structural variations (SVs) as detected by discordant read pairs.
 *
 */
public class ClusterDiscordantReadPairs extends AnalyzeDiscordantReadPairs
{
    
    private static final Log log = Log.getInstance(ClusterDiscordantReadPairs.class);
    
    @Usage
    public String USAGE =
        getStandardUsagePreamble() + "Clusters discordant read pairs to find putative structural variants.\n";
    
    /**
     * The files are merged in coordinate order and read twice when OUTPUT_BAM is set. Records are
     * matched between the two passes by ordinal, so both passes must yield the records in the same
     * order.
     */
    @Option(shortName = "I",
            doc = "SAM or BAM input file(s).",
            minElements = 1)
    public List<File> INPUT = new ArrayList<File>();
    
    /**
     * A tab-separated table with one row per read pair cluster that passes the filters.
     */
    @Option(shortName = "O",
            doc = "The file to which discordant read pair clusters will be written.")
    public File OUTPUT;
    
    /**
     * One line per read pair in each passing cluster: the cluster id, then sample, read group and
     * read name, then reference, start and strand for each of the two reads.
     */
    @Option(doc = "The file to which details of reads within discordant read pair clusters will be written",
            optional = true)
    public File OUTPUT_READS;
    
    /**
     * Receives the original input records of every read in a passing cluster, found again by their
     * ordinal in the merged input.
     */
    @Option(doc = "The output BAM file containing clustered discordant read pairs.",
            optional = true)
    public File OUTPUT_BAM;
    
    /**
     * Prepended to the numeric cluster id in both OUTPUT and OUTPUT_READS.
     */
    @Option(doc = "The prefix to use for the IDs of read pair clusters.")
    public String OUTPUT_PREFIX = "";
    
    /**
     * Applied three times: to the reads collected in a window, to the reads in a read cluster, and
     * to the read pairs in a read pair cluster. run() raises values below 1 to 1.
     */
    @Option(doc = "The minimum number of discordant read pairs in each cluster.")
    public int MIN_CLUSTER_SIZE = 2;
    
    /**
     * When empty, the case and control limits are not applied and the case and control columns are
     * left out of OUTPUT. Any sample not listed here counts as a control.
     */
    @Option(doc = "The case samples for which the minimum number of discordant read pairs applies.")
    public Set<String> CASE_SAMPLE = new HashSet<String>();
    
    /**
     * Checked only when CASE_SAMPLE is not empty.
     */
    @Option(doc = "The minimum number of discordant read pairs in each cluster that belong to the case sample(s)"
                + " if specified.")
    public int MIN_CASE_READ_PAIRS = 2;
    
    /**
     * The control count is the cluster size minus the case count. With the default of
     * Integer.MAX_VALUE, no cluster is rejected by this limit.
     */
    @Option(doc = "The maximum number of discordant read pairs in each cluster that belong to the control sample(s)"
                + " if specified.")
    public int MAX_CONTROL_READ_PAIRS = Integer.MAX_VALUE;
    
    /**
     * Used for the progress logs of both passes over the input.
     */
    @Option(doc = "The logging interval (number of records between logging progress information).")
    public int LOGGING_INTERVAL = 1000000;
    
    
    // Counters
    private long clusteringOperations = 0L;
    /**
     * These statistics are only logged at the end of clusterDiscordantReads. maxReadsToCluster and
     * longestRegion record the largest window seen.
     */
    private int maxReadsToCluster = 0;
    private long longestRegion = 0L;
    /**
     * Also the id source for read clusters: it is incremented before each assignment, so ids start
     * at 1 and are unique across all windows, references and strands.
     */
    private int clusterCount = 0;
    private int readPairClusterCount = 0;
    /**
     * Both the count of read pair clusters that pass the filters and the source of their ids,
     * starting at 1.
     */
    private int filteredReadPairClusterCount = 0;
    
    
    // Storage
    private SortingCollection<Read> clusteredReads;
    /**
     * Sorted by the cluster id of read1 and then read2, so that pairs linking the same two read
     * clusters sit next to each other for clusterReadPairs.
     */
    private SortingCollection<ReadPair> clusteredReadPairs;
    /**
     * Holds only passing read pair clusters, sorted by id, until writeReadPairClusters prints
     * them.
     */
    private SortingCollection<ReadPairCluster> readPairClusters;
    /**
     * The 1-based ordinals of input records to copy to OUTPUT_BAM. It exists only when OUTPUT_BAM
     * is set.
     */
    private SortingLongCollection readIndices;
    /**
     * Maps a read cluster id to the number of passing read pair clusters that involve it. The
     * value is printed in the SVs columns.
     */
    private Map<Integer,Integer> clusterPairCounts = new HashMap<Integer,Integer>();
    
    
    // Common
    private SAMFileHeader header;
    /**
     * Open only when OUTPUT_READS is set. addReadPairCluster is the only place that writes to it.
     */
    private PrintWriter readsWriter;
    
    
    /**
     * Run the tool from the command line.
     * @param args Command line arguments.
     */
    public static void main(String[] args)
    {
        // instanceMainWithExit parses the command line into the @Option fields, calls run(), and
        // exits with the status run() returns.
        new ClusterDiscordantReadPairs().instanceMainWithExit(args);
    }
    
    
    
    @Override
    protected int run()
    {
        try
        {
            // With a minimum of at least 1, a group of size zero can never pass, including the
            // window and read pair group flushed at the end of each stage when nothing was
            // collected.
            MIN_CLUSTER_SIZE = Math.max(MIN_CLUSTER_SIZE, 1);
            
            // Checked before the long clustering pass, so an unwritable path fails at once rather
            // than at the end.
            if (OUTPUT_BAM != null)
                IOUtil.assertFileIsWritable(OUTPUT_BAM);
            
            // Prepare reads output file.
            if (OUTPUT_READS != null)
                readsWriter = new PrintWriter(IOUtil.openFileForBufferedWriting(OUTPUT_READS));
            
            readSampleSheet();
            // The collections must exist before clusterDiscordantReads starts adding clustered
            // reads.
            createSortingCollections();
            
            // Find discordant read pairs.
            clusterDiscordantReads();
            
            // Pair reads within the clusters.
            pairClusteredReads();
            
            // Group read pairs between the same clusters.
            clusterReadPairs();
            
            // Closed here because clusterReadPairs is the last stage that writes read details.
            if (OUTPUT_READS != null)
                readsWriter.close();
            
            // Output read pair cluster findings.
            writeReadPairClusters();
            // Runs last because it needs every ordinal added to readIndices during
            // clusterReadPairs before it can sort and walk them.
            writeDiscordantReadPairs();
            
            return 0;
        }
        catch (Exception e)
        {
            // An exception from any stage is logged and the run ends with status 1.
            log.error(e);
            return 1;
        }
    }
    
    
    /**
     * Create sorting collections for filtered reads, potential cluster pairs and actual
     * cluster pairs for processing.
     */
    private void createSortingCollections()
    {
        // Sorting by name, then read group, then cluster id puts the clustered ends of each pair
        // next to each other. Names can repeat across read groups, so the read group keeps such
        // pairs apart. The cluster id fixes the order within a pair, so read1 always has the lower
        // or equal cluster id.
        Comparator<Read> readNameComparator = new Comparator<Read>()
        {
            @Override
            public int compare(Read read0, Read read1)
            {
                int returnValue = read0.getReadName().compareTo(read1.getReadName());
                
                if (returnValue != 0)
                    return returnValue;
                
                returnValue = read0.getReadGroup().compareTo(read1.getReadGroup());
                if (returnValue != 0)
                    return returnValue;
                
                return read0.getClusterId() - read1.getClusterId();
            }
        };
        
        // The collection spills to TMP_DIR when it holds more than MAX_RECORDS_IN_RAM records,
        // using ReadCodec to write them out.
        clusteredReads = SortingCollection.newInstance(
                Read.class, new ReadCodec(), readNameComparator,
                MAX_RECORDS_IN_RAM, TMP_DIR);
        
        Comparator<ReadPair> readPairComparator = new Comparator<ReadPair>()
        {
            @Override
            public int compare(ReadPair readPair0, ReadPair readPair1)
            {
                int returnValue = readPair0.getRead1().getClusterId() - readPair1.getRead1().getClusterId();
                
                if (returnValue == 0)
                    returnValue = readPair0.getRead2().getClusterId() - readPair1.getRead2().getClusterId();
                
                return returnValue;
            }
        };
        
        clusteredReadPairs = SortingCollection.newInstance(
                ReadPair.class, new ReadPairCodec(), readPairComparator,
                MAX_RECORDS_IN_RAM, TMP_DIR);
        
        Comparator<ReadPairCluster> readPairClusterComparator = new Comparator<ReadPairCluster>()
        {
            @Override
            public int compare(ReadPairCluster readPairCluster0, ReadPairCluster readPairCluster1)
            {
                return readPairCluster0.getId() - readPairCluster1.getId();
            }
        };
        
        readPairClusters = SortingCollection.newInstance(
                ReadPairCluster.class, new ReadPairClusterCodec(), readPairClusterComparator,
                MAX_RECORDS_IN_RAM, TMP_DIR);
        // Non-destructive iteration keeps the records usable while writeReadPairClusters walks
        // them. cleanup() afterwards releases them.
        readPairClusters.setDestructiveIteration(false);
        
        // Only needed to find records again for the BAM output.
        if (OUTPUT_BAM != null)
            readIndices = new SortingLongCollection(
                    MAX_RECORDS_IN_RAM, TMP_DIR.toArray(new File[0]));
    }
    
    
    /**
     * Orders forward-strand reads by ascending start, then end, then name. This is the order in
     * which the greedy clustering in clusterReads(reads) sees a window.
     */
    private Comparator<Read> forwardReadComparator = new Comparator<Read>()
    {
        @Override
        public int compare(Read read0, Read read1)
        {
            if (read0.getStart() != read1.getStart())
                return (read0.getStart() < read1.getStart()) ? -1 : 1;
            
            if (read0.getEnd() != read1.getEnd())
                return (read0.getEnd() < read1.getEnd()) ? -1 : 1;
            
            return read0.getReadName().compareTo(read1.getReadName());
        }
    };
    
    /**
     * Orders reverse-strand reads by descending end, then descending start, then name. For
     * example, a read ending at 500 comes before one ending at 300.
     */
    private Comparator<Read> reverseReadComparator = new Comparator<Read>()
    {
        @Override
        public int compare(Read read0, Read read1)
        {
            if (read0.getEnd() != read1.getEnd())
                return (read1.getEnd() < read0.getEnd()) ? -1 : 1;
            
            if (read0.getStart() != read1.getStart())
                return (read1.getStart() < read0.getStart()) ? -1 : 1;
            
            return read0.getReadName().compareTo(read1.getReadName());
        }
    };
    
    
    /**
     * Cluster discordant read pairs.
     */
    private void clusterDiscordantReads()
    {
        log.info("Clustering discordant reads");
        
        // The header is cloned so it stays usable after the reader is closed. writeRead and
        // writeReadPairClusters later look up reference names in it by index.
        MergingSAMFileReader reader = new MergingSAMFileReader(INPUT, SAMFileHeader.SortOrder.coordinate);
        header = reader.getMergedHeader().clone();
        SAMSortOrderChecker sortOrderChecker = new SAMSortOrderChecker(SAMFileHeader.SortOrder.coordinate);
        ProgressLogger progress = new ProgressLogger(log, LOGGING_INTERVAL, "Read");
        
        // Counts every record before any filter is applied, giving each record its 1-based
        // ordinal. The ordinal is stored in the Read and matched against the same count in
        // writeDiscordantReadPairs.
        long recordCount = 0L;
        long aberrantCount = 0L;
        // The value -1 means no reference has been seen yet, so the first discordant read takes
        // the new-reference branch while both windows are still empty.
        int referenceIndex = -1;
        // One window per strand, each sorted so that reads are clustered outward from the window
        // start: forward reads by rising start, reverse reads by falling end.
        SortingCollectionWrapper<Read> forwardReads = new SortingCollectionWrapper<Read>(
                Read.class, new ReadCodec(), forwardReadComparator, MAX_RECORDS_IN_RAM, TMP_DIR);
        SortingCollectionWrapper<Read> reverseReads = new SortingCollectionWrapper<Read>(
                Read.class, new ReadCodec(), reverseReadComparator, MAX_RECORDS_IN_RAM, TMP_DIR);
        // These counts show whether a window is empty without iterating it, and they are passed to
        // clusterReads for the size check.
        int forwardReadCount = 0;
        int reverseReadCount = 0;
        // Each array holds the lowest start and the highest end plus maximum insert size over the
        // reads in a window. A read starting past the second value is beyond the reach of every
        // collected read.
        long[] forwardExtents = new long[2];
        long[] reverseExtents = new long[2];
        
        try
        {
            for (SAMRecord record : reader)
            {
                ++recordCount;
                progress.record(record);
            
                // The previous record must be fetched before isSorted, because isSorted stores the
                // new record as the previous one.
                SAMRecord previous = sortOrderChecker.getPreviousRecord();
            
                if (!sortOrderChecker.isSorted(record))
                    throw new RuntimeException("SAM records read are not in coordinate sorted order;"
                            + " offending records are at ["
                            + sortOrderChecker.getSortKey(previous) + "] and ["
                            + sortOrderChecker.getSortKey(record) + "]");
            
                // Rejects the same record appearing twice in a row, for example when the same
                // input file is given twice.
                if (previous != null && previous.equals(record))
                    throw new RuntimeException("Duplicate SAM records found for " + record.getReadName()
                            + " (" + sortOrderChecker.getSortKey(record) + ")");
            
                // At end of mapped records?
                if (record.getReferenceIndex() == SAMRecord.NO_ALIGNMENT_REFERENCE_INDEX)
                    break;
            
                // Skip non-primary alignments.
                if (record.getNotPrimaryAlignmentFlag())
                    continue;
            
                // Skip unmapped reads.
                if (record.getReadUnmappedFlag() || record.getMateUnmappedFlag())
                    continue;
            
                // Record aberration?
                if (!record.getDuplicateReadFlag()
                    && record.getMappingQuality() >= MIN_MAPPING_QUALITY)
                {
                    // AM is the SAM tag for the smallest mapping quality of the other segments in
                    // the template. Pairs where it falls below the threshold are skipped.
                    Integer lowestSegmentMappingQuality = (Integer)record.getAttribute("AM");
                
                    if (lowestSegmentMappingQuality != null
                        && lowestSegmentMappingQuality < MIN_MAPPING_QUALITY)
                        continue;
                
                    // MQ is the SAM tag for the mate's mapping quality. The same threshold is
                    // applied to it.
                    Integer mateMappingQuality = (Integer)record.getAttribute("MQ");
                
                    if (mateMappingQuality != null
                        && mateMappingQuality < MIN_MAPPING_QUALITY)
                        continue;
                
                    // Added to a read's end when widening its window, so that reads within one
                    // insert size of each other share a window.
                    int maximumInsertSize = getMaximumInsertSize(record);
                
                    // Excludes discordant records whose inferred insert size is zero even though
                    // both ends are on the same reference.
                    if (isDiscordant(record) && !(record.getInferredInsertSize() == 0
                            && record.getReferenceName().equals(record.getMateReferenceName())))
                    {
                        ++aberrantCount;
                        // The Read keeps recordCount so the source record can be found again
                        // during the BAM pass.
                        Read read = new Read(record, recordCount);
                    
                        if (referenceIndex == record.getReferenceIndex())
                        {
                            // Read beyond the region of the reads collected so far on its strand?
                            if (read.isNegativeStrand())
                            {
                                // For example, with window extents [1000, 1600], a reverse read
                                // starting at 1601 closes the window before it is added, while a
                                // read starting at 1600 joins it.
                                if (reverseReadCount != 0
                                    && read.getStart() > reverseExtents[1])
                                {
                                    clusterReads(reverseReads, reverseReadCount, reverseExtents, true);
                                    reverseReadCount = 0;
                                }
                            }
                            else
                            {
                                if (forwardReadCount != 0
                                    && read.getStart() > forwardExtents[1])
                                {
                                    clusterReads(forwardReads, forwardReadCount, forwardExtents, false);
                                    forwardReadCount = 0;
                                }
                            }
                        }
                        else
                        {
                            // New reference; cluster the reads collected on the previous one.
                            if (forwardReadCount != 0)
                            {
                                clusterReads(forwardReads, forwardReadCount, forwardExtents, false);
                                forwardReadCount = 0;
                            }
                        
                            if (reverseReadCount != 0)
                            {
                                clusterReads(reverseReads, reverseReadCount, reverseExtents, true);
                                reverseReadCount = 0;
                            }
                        
                            // Set only after both windows are flushed, so a window never mixes
                            // references.
                            referenceIndex = record.getReferenceIndex();
                        }
                    
                        boolean initializeExtents;
                        long extents[];
                    
                        if (read.isNegativeStrand())
                        {
                            // A read that finds its window empty resets the extents instead of
                            // widening stale values left from the previous window.
                            initializeExtents = (reverseReadCount == 0);
                            reverseReads.add(read);
                            ++reverseReadCount;
                            extents = reverseExtents;
                        }
                        else
                        {
                            initializeExtents = (forwardReadCount == 0);
                            forwardReads.add(read);
                            ++forwardReadCount;
                            extents = forwardExtents;
                        }
                    
                        if (initializeExtents)
                        {
                            // For example, a read at 1000–1100 with a maximum insert size of 500
                            // gives extents [1000, 1600].
                            extents[0] = read.getStart();
                            extents[1] = read.getEnd() + maximumInsertSize;
                        }
                        else
                        {
                            extents[0] = Math.min(extents[0], read.getStart());
                            extents[1] = Math.max(extents[1], read.getEnd() + maximumInsertSize);
                        }
                    }
                }
            }
        }
        finally
        {
            // Also reached when the records are out of order or repeated.
            reader.close();
        }
        
        // Cluster any remaining reads.
        clusterReads(forwardReads, forwardReadCount, forwardExtents, false);
        // If a window is empty, its count of zero is below the minimum, so the call only cleans
        // up.
        clusterReads(reverseReads, reverseReadCount, reverseExtents, true);
        
        log.info("Processed " + recordCount + " records; " + aberrantCount + " from discordant read pairs");
        log.info("Clustering operations: " + clusteringOperations +
                 "; largest number of reads clustered: " + maxReadsToCluster +
                 "; longest region: " + longestRegion);
        log.info("Clusters; " + clusterCount);
    }
    
    
    /**
     * Attempt to cluster a collection of reads.
     * @param reads Collection of reads to cluster.
     * @param readCount The number of reads to cluster.
     * @param extents Array of length two the first element of which indicates the start coordinate
     *        of the region the reads are located within and the second the end.
     */
    private void clusterReads(SortingCollectionWrapper<Read> reads,
                              int readCount,
                              long[] extents,
                              boolean negativeStrand)
    {
        // These updates happen for every window, including those too small to cluster.
        maxReadsToCluster = Math.max(maxReadsToCluster, readCount);
        longestRegion = Math.max(longestRegion, extents[1] - extents[0]);
        
        // A window with fewer reads than the minimum cannot produce a read cluster of that size,
        // so it is not clustered.
        if (readCount >= MIN_CLUSTER_SIZE)
        {
            ++clusteringOperations;
            clusterReads(reads);
        }
        
        // Clears the window so the same wrapper can take the next window's reads.
        reads.cleanup();
    }
    
    
    /**
     * A read cluster being built: reads on the same reference and strand whose mates share a
     * reference and strand. The cluster tracks two ranges, one for where the reads' fragments
     * could lie and one for where the mates' fragments could lie. A read joins only if both ranges
     * overlap, and each accepted read widens both ranges.
     */
    private class Cluster
    {
        
        private List<Read> reads = new ArrayList<Read>();
        
        private int referenceIndex;
        private boolean negativeStrand;
        private long[] extent = new long[2];
        
        private int mateReferenceIndex;
        private boolean mateNegativeStrand;
        private long[] mateExtent = new long[2];
        
        
        public Cluster(Read read)
        {
            reads.add(read);
            
            int maximumInsertSize = getMaximumInsertSize(read.getLibrary());
            
            referenceIndex = read.getReferenceIndex();
            negativeStrand = read.isNegativeStrand();
            // For a forward read at 1000–1099 (length 100) with a maximum insert size of 500,
            // fragmentEnd = 1000 + 500 − 100 = 1400, so the extent is [1000, 1400]. For a reverse
            // read at 2000–2099, fragmentEnd = 2099 − 500 + 100 = 1699, so the extent is [1699,
            // 2099].
            long fragmentEnd = negativeStrand
                             ? (read.getEnd() - maximumInsertSize + read.getReadLength())
                             : (read.getStart() + maximumInsertSize - read.getReadLength());
            extent[0] = Math.min(read.getStart(), fragmentEnd);
            extent[1] = Math.max(read.getEnd(), fragmentEnd);
            
            mateReferenceIndex = read.getMateReferenceIndex();
            mateNegativeStrand = read.isMateNegativeStrand();
            // The mate is assumed to have the read's length. For a forward mate starting at 5000,
            // the range is [5000, 5400]. For a reverse mate starting at 5000, its end is 5099 and
            // mateFragmentEnd = 5000 − 500 + 200 − 1 = 4699, giving [4699, 5099].
            long mateFragmentEnd = mateNegativeStrand
                    ? (read.getMateAlignmentStart() - maximumInsertSize + 2 * read.getReadLength() - 1)
                    : (read.getMateAlignmentStart() + maximumInsertSize - read.getReadLength());
            mateExtent[0] = Math.min(read.getMateAlignmentStart(), mateFragmentEnd);
            mateExtent[1] = Math.max(read.getMateAlignmentStart() + read.getReadLength() - 1, mateFragmentEnd);
        }
        
        
        public int size()
        {
            return reads.size();
        }
        
        
        public List<Read> getReads()
        {
            // This is a read-only view, but clusterReads(reads) still sets the cluster id and size
            // on the Read objects it returns.
            return Collections.unmodifiableList(reads);
        }
        
        
        /**
         * Returns false and leaves the cluster unchanged unless the references and strands match
         * and both the read's range and its mate's range overlap the cluster's. Touching ends
         * count as overlap: [1400, 1800] overlaps [1000, 1400]. Because ranges only grow, reads
         * can chain onto a cluster through earlier members.
         */
        public boolean add(Read read)
        {
            // Must be on the same references and strands.
            if (read.getReferenceIndex() == referenceIndex
                && read.getMateReferenceIndex() == mateReferenceIndex
                && read.isNegativeStrand() == negativeStrand
                && read.isMateNegativeStrand() == mateNegativeStrand)
            {
                int maximumInsertSize = getMaximumInsertSize(read.getLibrary());
                
                long fragmentEnd = negativeStrand
                                 ? (read.getEnd() - maximumInsertSize + read.getReadLength())
                                 : (read.getStart() + maximumInsertSize - read.getReadLength());
                long extent0 = Math.min(read.getStart(), fragmentEnd);
                long extent1 = Math.max(read.getEnd(), fragmentEnd);
                
                // Computes the read's own range in the same way as the constructor. The mate range
                // is computed only if this first test passes.
                if (!(extent1 < extent[0] || extent0 > extent[1]))
                {
                    long mateFragmentEnd = mateNegativeStrand
                            ? (read.getMateAlignmentStart() - maximumInsertSize + 2 * read.getReadLength() - 1)
                            : (read.getMateAlignmentStart() + maximumInsertSize - read.getReadLength());
                    long mateExtent0 = Math.min(read.getMateAlignmentStart(), mateFragmentEnd);
                    long mateExtent1 = Math.max(read.getMateAlignmentStart() + read.getReadLength() - 1, mateFragmentEnd);
                    
                    if (!(mateExtent1 < mateExtent[0] || mateExtent0 > mateExtent[1]))
                    {
                        extent[0] = Math.min(extent[0], extent0);
                        extent[1] = Math.max(extent[1], extent1);
                        mateExtent[0] = Math.min(mateExtent[0], mateExtent0);
                        mateExtent[1] = Math.max(mateExtent[1], mateExtent1);
                        reads.add(read);
                        return true;
                    }
                }
            }
            
            return false;
        }
        
    }
    
    
    /**
     * Cluster a collection of reads.
     * @param reads Collection of reads to cluster.
     */
    private void clusterReads(SortingCollectionWrapper<Read> reads)
    {
        // Greedy first-fit: each read joins the first existing cluster that accepts it, in the
        // window's sort order, or else starts a new cluster. Clusters are never merged later, so
        // two clusters that grow to overlap stay separate.
        List<Cluster> clusters = new ArrayList<Cluster>();
        
        for (Read read : reads)
        {
            boolean added = false;
            
            for (Cluster cluster : clusters)
            {
                if (cluster.add(read))
                {
                    added = true;
                    break;
                }
            }
            
            if (!added)
                clusters.add(new Cluster(read));
        }
        
        for (Cluster cluster : clusters)
        {
            int clusterSize = cluster.size();
            
            // Clusters below the minimum are dropped. Every kept read gets the global id and its
            // cluster's size before being stored in name order.
            if (clusterSize >= MIN_CLUSTER_SIZE)
            {
                ++clusterCount;
                
                for (Read read : cluster.getReads())
                {
                    read.setClusterId(clusterCount);
                    read.setClusterSize(clusterSize);
                    clusteredReads.add(read);
                }
            }
        }
    }
    
    
    /**
     * Cluster a collection of reads on the forward strand.
     * @param reads Collection of reads to cluster.
     */
    private void clusterForwardReads(SortingCollectionWrapper<Read> reads)
    {
        List<Integer> clusterSizes = new ArrayList<Integer>();
        int clusterSize = 0;
        long clusterEnd = 0;
        long maxClusterEnd = 0;
        
        for (Read read : reads)
        {
            if (clusterSize != 0 && read.getStart() > clusterEnd && read.getEnd() > maxClusterEnd)
            {
                clusterSizes.add(clusterSize);
                clusterSize = 0;
            }
            
            long maxFragmentEnd = read.getStart() + getMaximumInsertSize(read.getLibrary())
                                - (read.getEnd() - read.getStart() + 1);
            
            if (clusterSize == 0)
            {
                clusterEnd = read.getEnd();
                maxClusterEnd = maxFragmentEnd;
            }
            else
            {
                clusterEnd = Math.max(clusterEnd, read.getEnd());
                maxClusterEnd = Math.min(maxClusterEnd, maxFragmentEnd);
            }
            
            ++clusterSize;
        }
        
        clusterSizes.add(clusterSize);
        addClusteredReads(reads, clusterSizes);
    }
    
    
    /**
     * Cluster a collection of reads on the reverse strand.
     * @param reads Collection of reads to cluster.
     */
    private void clusterReverseReads(SortingCollectionWrapper<Read> reads)
    {
        List<Integer> clusterSizes = new ArrayList<Integer>();
        int clusterSize = 0;
        long clusterStart = 0;
        long minClusterStart = 0;
        
        for (Read read : reads)
        {
            if (clusterSize != 0 && read.getEnd() < clusterStart && read.getStart() < minClusterStart)
            {
                clusterSizes.add(clusterSize);
                clusterSize = 0;
            }
            
            long minFragmentStart = read.getEnd() - getMaximumInsertSize(read.getLibrary())
                                  + (read.getEnd() - read.getStart() + 1);
            
            if (clusterSize == 0)
            {
                clusterStart = read.getStart();
                minClusterStart = minFragmentStart;
            }
            else
            {
                clusterStart = Math.min(clusterStart, read.getStart());
                minClusterStart = Math.max(minClusterStart, minFragmentStart);
            }
            
            ++clusterSize;
        }
        
        clusterSizes.add(clusterSize);
        addClusteredReads(reads, clusterSizes);
    }
    
    
    /**
     * Store clustered reads.
     * @param reads
     * @param clusterSizes
     */
    private void addClusteredReads(SortingCollectionWrapper<Read> reads,
                                   List<Integer> clusterSizes)
    {
        Iterator<Read> iterator = reads.iterator();
        
        for (int clusterSize : clusterSizes)
        {
            if (clusterSize >= MIN_CLUSTER_SIZE)
            {
                ++clusterCount;
                
                for (int i = 0; i < clusterSize; ++i)
                {
                    Read read = iterator.next();
                    
                    read.setClusterId(clusterCount);
                    read.setClusterSize(clusterSize);
                    clusteredReads.add(read);
                }
            }
            else
            {
                for (int i = 0; i < clusterSize; ++i)
                    iterator.next();
            }
        }
    }
    
    
    /**
     * Create read pairs from clustered reads belonging to the same read pair.
     */
    private void pairClusteredReads()
    {
        log.info("Pairing clustered reads");
        
        int count = 0;
        List<Read> reads = new ArrayList<Read>();
        Read previous = null;
        
        // clusteredReads is sorted by name, read group and cluster id, so all clustered ends of
        // one pair arrive consecutively. Each read is compared only with the read just before it.
        for (Read read : clusteredReads)
        {
            if (previous != null && !read.fromSameReadPair(previous))
            {
                count += pairClusteredReads(reads);
                reads.clear();
            }
            
            reads.add(read);
            previous = read;
        }
        
        // Pair the last reads in the collection.
        count += pairClusteredReads(reads);
        reads.clear();
        
        log.info("Read pairs in clusters: " + count);
        
        // Releases the temporary storage, since the reads are not used again.
        clusteredReads.cleanup();
    }
    
    
    /**
     * Create all possible pairs between a list of reads.
     * @param reads Collection of reads
     * @return The number of pairs created.
     */
    private int pairClusteredReads(List<Read> reads)
    {
        // Makes every unordered pair in the group: n reads give n(n−1)/2 pairs. For example, a
        // read with a supplementary alignment in a third cluster gives 3 pairs. A lone read, whose
        // mate was not clustered, gives none.
        int n = reads.size();
        
        // If there's only one read there's no pairs to create.
        if (n < 2)
            return 0;
        
        int count = 0;
        
        for (int i = 0; i < n - 1; ++i)
        {
            Read read1 = reads.get(i);
            
            for (int j = i + 1; j < n; ++j)
            {
                Read read2 = reads.get(j);
                // The list is in cluster id order, so read1's cluster id is never above read2's.
                // This puts both orientations of a link under one key for clusterReadPairs.
                ReadPair readPair = new ReadPair(read1, read2);
                clusteredReadPairs.add(readPair);
                ++count;
            }
        }
        
        return count;
    }
    
    
    /**
     * Create clusters of read pairs (and add filtered read pairs to one big collection).
     */
    private void clusterReadPairs()
    {
        log.info("Clustering read pairs");
        
        // Note that read pairs within a read pair cluster are not uniquified.
        ReadPairCluster readPairCluster = new ReadPairCluster();
        
        // Holds the pairs of the current group only, sorted by ReadPair's natural order, so that
        // addReadPairCluster can write them out.
        Comparator<ReadPair> readPairComparator = new Comparator<ReadPair>()
        {
            @Override
            public int compare(ReadPair readPair0, ReadPair readPair1)
            {
                return readPair0.compareTo(readPair1);
            }
        };
        
        SortingCollectionWrapper<ReadPair> readPairs =
                new SortingCollectionWrapper<ReadPair>(
                        ReadPair.class, new ReadPairCodec(), readPairComparator,
                        MAX_RECORDS_IN_RAM, TMP_DIR);
        
        int cluster1Id = 0;
        int cluster2Id = 0;
        
        // Pairs arrive sorted by both cluster ids, so each distinct (cluster1, cluster2)
        // combination forms one contiguous run.
        for (ReadPair readPair : clusteredReadPairs)
        {
            Read read1 = readPair.getRead1();
            Read read2 = readPair.getRead2();
            
            if (readPairCluster.getSize() == 0)
            {
                cluster1Id = read1.getClusterId();
                cluster2Id = read2.getClusterId();
            }
            else if (read1.getClusterId() != cluster1Id || read2.getClusterId() != cluster2Id)
            {
                // The finished group is passed on before the wrapper is cleared, because
                // addReadPairCluster iterates its pairs.
                addReadPairCluster(readPairCluster, readPairs);
                readPairCluster = new ReadPairCluster();
                cluster1Id = read1.getClusterId();
                cluster2Id = read2.getClusterId();
                readPairs.cleanup();
            }
            
            readPairCluster.addReadPair(readPair);
            readPairs.add(readPair);
        }
        
        // Flushes the last group. This runs even when no pairs were made, in which case the group
        // has size zero and fails the size check.
        addReadPairCluster(readPairCluster, readPairs);
        
        log.info("Read pair clusters: " + readPairClusterCount);
        log.info("Filtered read pair clusters: " + filteredReadPairClusterCount);
        
        clusteredReadPairs.cleanup();
        readPairs.cleanup();
    }
    
    
    /**
     * If a read pair cluster passes filtering write out discordant read pairs and store the
     * cluster for later output.
     * @param readPairCluster
     * @param readPairs
     */
    private void addReadPairCluster(ReadPairCluster readPairCluster,
                                    SortingCollectionWrapper<ReadPair> readPairs)
    {
        ++readPairClusterCount;
        
        int size = readPairCluster.getSize();
        int caseCount = readPairCluster.getSampleCount(CASE_SAMPLE);
        
        // For example, a cluster of size 5 with 3 case pairs, MIN_CASE_READ_PAIRS = 2 and
        // MAX_CONTROL_READ_PAIRS = 1 fails, because 5 − 3 = 2 controls exceeds 1.
        if (size >= MIN_CLUSTER_SIZE &&
            (CASE_SAMPLE.isEmpty() ||
             (caseCount >= MIN_CASE_READ_PAIRS && size - caseCount <= MAX_CONTROL_READ_PAIRS)))
        {
            ++filteredReadPairClusterCount;
            // Ids are consecutive among passing clusters and are the ones printed in both text
            // outputs.
            readPairCluster.setId(filteredReadPairClusterCount);
            readPairClusters.add(readPairCluster);
            addCountsForReadCluster(readPairCluster.getReadCluster1());
            
            // Don't count twice - may be an ITR.
            if (readPairCluster.getReadCluster1().getId() != readPairCluster.getReadCluster2().getId())
                addCountsForReadCluster(readPairCluster.getReadCluster2());
            
            if (OUTPUT_READS != null || OUTPUT_BAM != null)
            {
                // Iterates only the pairs of this group, which readPairs holds until
                // clusterReadPairs clears it.
                for (ReadPair readPair : readPairs)
                {
                    if (OUTPUT_READS != null)
                    {
                        readsWriter.print(OUTPUT_PREFIX + readPairCluster.getId());
                        
                        Read read1 = readPair.getRead1();
                        Read read2 = readPair.getRead2();
                        
                        // The reads are ordered by their natural order, so the lower read is
                        // printed first. The sample, read group and name are taken from that read.
                        if (read1.compareTo(read2) > 0)
                        {
                            read2 = readPair.getRead1();
                            read1 = readPair.getRead2();
                        }
                        
                        readsWriter.print("\t");
                        readsWriter.print(read1.getSample());
                        readsWriter.print("\t");
                        readsWriter.print(read1.getReadGroup());
                        readsWriter.print("\t");
                        readsWriter.print(read1.getReadName());
                        
                        writeRead(read1);
                        writeRead(read2);
                        
                        readsWriter.println();
                    }
                    
                    if (OUTPUT_BAM != null)
                    {
                        // A read that belongs to several passing pairs adds its ordinal several
                        // times. writeDiscordantReadPairs passes over the repeats.
                        readIndices.add(readPair.getRead1().getIndex());
                        readIndices.add(readPair.getRead2().getIndex());
                    }
                }
            }
        }
    }
    
    
    /**
     * Write a read to the text file.
     * @param read The read to write.
     */
    private void writeRead(Read read)
    {
        readsWriter.print("\t");
        // The reference index is turned into a name through the header saved in
        // clusterDiscordantReads.
        readsWriter.print(header.getSequence(read.getReferenceIndex()).getSequenceName());
        readsWriter.print("\t");
        readsWriter.print(read.getAlignmentStart());
        readsWriter.print("\t");
        readsWriter.print(read.isNegativeStrand() ? '-' : '+');
    }
    
    
    /**
     * Count read pairs spanning a read cluster and store for later output.
     * @param readCluster
     */
    private void addCountsForReadCluster(ReadCluster readCluster)
    {
        // For example, if read cluster 7 is an end of three passing read pair clusters, its count
        // ends at 3.
        int id = readCluster.getId();
        
        int count = clusterPairCounts.containsKey(id)
                  ? clusterPairCounts.get(id)
                  : 0;
        
        clusterPairCounts.put(id, count + 1);
    }
    
    
    /**
     * Write filtered read pair clusters to a file.
     */
    private void writeReadPairClusters()
    {
        log.info("Writing read pair clusters");
        
        // Write the output file.
        PrintWriter writer = new PrintWriter(IOUtil.openFileForBufferedWriting(OUTPUT));
        
        // The header has one block of six columns for each end, followed by Size and Supporting
        // samples. The two case and control columns are added only when CASE_SAMPLE is set.
        writer.print("ID");
        writer.print("\tType");
        writer.print("\tSupporting read pairs");
        
        writer.print("\tRef name");
        writer.print("\tStart");
        writer.print("\tEnd");
        writer.print("\tStrand");
        writer.print("\tReads");
        writer.print("\tSVs");
        
        writer.print("\tRef name");
        writer.print("\tStart");
        writer.print("\tEnd");
        writer.print("\tStrand");
        writer.print("\tReads");
        writer.print("\tSVs");
        
        writer.print("\tSize");
        writer.print("\tSupporting samples");
        
        if (!CASE_SAMPLE.isEmpty())
        {
            writer.print("\tCases - supporting read pairs");
            writer.print("\tControls - supporting read pairs");
        }
        
        writer.println();
        
        // Clusters are read in id order, which is the order in which they passed the filters.
        for (ReadPairCluster readPairCluster : readPairClusters)
        {
            ReadCluster readCluster1 = readPairCluster.getReadCluster1();
            ReadCluster readCluster2 = readPairCluster.getReadCluster2();
            
            // The lower read cluster is always printed first. This ordering decides both the type
            // returned by getType and the sign of the Size column.
            if (readCluster1.compareTo(readCluster2) > 0)
            {
                readCluster1 = readPairCluster.getReadCluster2();
                readCluster2 = readPairCluster.getReadCluster1();
            }
            
            writer.print(OUTPUT_PREFIX + readPairCluster.getId());
            
            writer.print("\t");
            writer.print(getType(readCluster1, readCluster2));
            
            writer.print("\t");
            writer.print(readPairCluster.getSize());
            
            writer.print("\t");
            writer.print(header.getSequence(readCluster1.getReferenceIndex()).getSequenceName());
            writer.print("\t");
            writer.print(readCluster1.getStart());
            writer.print("\t");
            writer.print(readCluster1.getEnd());
            writer.print("\t");
            writer.print(readCluster1.isNegativeStrand() ? '-' : '+');
            writer.print("\t");
            writer.print(readCluster1.getSize());
            writer.print("\t");
            // The SVs column is the number of passing read pair clusters that involve this read
            // cluster, taken from clusterPairCounts.
            writer.print(clusterPairCounts.get(readCluster1.getId()));
            
            writer.print("\t");
            writer.print(header.getSequence(readCluster2.getReferenceIndex()).getSequenceName());
            writer.print("\t");
            writer.print(readCluster2.getStart());
            writer.print("\t");
            writer.print(readCluster2.getEnd());
            writer.print("\t");
            writer.print(readCluster2.isNegativeStrand() ? '-' : '+');
            writer.print("\t");
            writer.print(readCluster2.getSize());
            writer.print("\t");
            writer.print(clusterPairCounts.get(readCluster2.getId()));
            
            writer.print("\t");
            // The cell is left empty for ends on different references. On the same reference, for
            // example, a first end ending at 10200 and a second starting at 10500 give 300.
            if (readCluster1.getReferenceIndex() == readCluster2.getReferenceIndex())
                writer.print(readCluster2.getStart() - readCluster1.getEnd());
            
            int caseCount = 0;
            int controlCount = 0;
            
            writer.print("\t");
            boolean first = true;
            
            // Writes the per-sample counts as comma-separated sample=count entries.
            for (String sample : readPairCluster.getSamples())
            {
                int count = readPairCluster.getSampleCount(sample);
                
                if (first)
                    first = false;
                else
                    writer.print(",");
                
                writer.print(sample);
                writer.print("=");
                writer.print(count);
                
                // Samples missing from CASE_SAMPLE are added to the control total.
                if (CASE_SAMPLE.contains(sample))
                    caseCount += count;
                else
                    controlCount += count;
            }
            
            if (!CASE_SAMPLE.isEmpty())
            {
                writer.print("\t");
                // A total of zero is written as an empty cell.
                if (caseCount != 0)
                    writer.print(caseCount);
                
                writer.print("\t");
                if (controlCount != 0)
                    writer.print(controlCount);
            }
            
            writer.println();
        }
        
        writer.close();
        
        // Releases the clusters after the single pass that prints them.
        readPairClusters.cleanup();
    }
    
    
    /**
     * Determine the type of variation between two read clusters.
     * @param readCluster1
     * @param readCluster2
     * @return A string representing the type of variation between two read clusters.
     */
    private String getType(ReadCluster readCluster1, ReadCluster readCluster2)
    {
        // Both ends in the same read cluster means the pair's two reads fell into one cluster,
        // which is reported as ITR.
        if (readCluster1.getId() == readCluster2.getId())
            return "ITR";
        
        if (readCluster1.getReferenceIndex() == readCluster2.getReferenceIndex())
        {
            // Relies on the ordering done by the caller. With the first end forward and the second
            // reverse the result is DEL, reversed the result is INS, and matching strands give
            // INV.
            if (!readCluster1.isNegativeStrand() &&
                    readCluster2.isNegativeStrand())
                return "DEL";
            if (readCluster1.isNegativeStrand() &&
                    !readCluster2.isNegativeStrand())
                return "INS";
            
            return "INV";
        }
        
        // Different chromosome event.
        return "DIF";
    }
    
    
    /**
     * Write clustered, discordant SAM records to a BAM file.
     */
    private void writeDiscordantReadPairs()
    {
        if (OUTPUT_BAM == null)
            return;
        
        
        log.info("Writing clustered discordant read pairs to BAM file");
        
        // Sorting the ordinals ascending lets one forward pass over the input pick out the
        // records.
        readIndices.doneAddingStartIteration();
        
        // Returns before the reader and writer are created, so OUTPUT_BAM is not produced when no
        // cluster passed.
        if (!readIndices.hasNext())
            return;
        
        long next = readIndices.next();
        
        // Counts records exactly as the first pass did, from 1 with no filtering, so the ordinals
        // line up.
        MergingSAMFileReader reader = new MergingSAMFileReader(INPUT, SAMFileHeader.SortOrder.coordinate);
        SAMFileWriter writer = SAMUtils.createSAMWriter(reader.getMergedHeader(), true, OUTPUT_BAM);
        
        long recordCount = 0;
        ProgressLogger progress = new ProgressLogger(log, LOGGING_INTERVAL, "Read");
        
        for (SAMRecord record : reader)
        {
            ++recordCount;
            progress.record(record);
            
            // Records whose ordinal was not stored are passed over.
            if (recordCount != next)
                continue;
            
            writer.addAlignment(record);
            
            // A read in more than one pair, e.g. a read with a supplementary alignment, has its
            // position stored once for each pair, so the repeats are passed over.
            while (next == recordCount && readIndices.hasNext())
                next = readIndices.next();
            
            // Once the ordinals run out, next stays equal to the current count and the rest of the
            // input is not read.
            if (next == recordCount)
                break;
        }
        
        reader.close();
        writer.close();
    }
    
    
}
