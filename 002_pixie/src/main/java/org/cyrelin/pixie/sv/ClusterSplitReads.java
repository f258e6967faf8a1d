/*
 * Finds putative structural variants from coordinate-sorted SAM/BAM input by grouping reads with
 * long clipped ends, then linking those groups through reads clipped in two places. run drives a
 * fixed sequence of passes. The first pass windows the input by position, cuts each window into
 * clipped-position clusters and numbers them from 1. The next pass sorts the clustered ends by
 * read name to pair ends of the same read into split reads. A third pass groups split reads by
 * their pair of cluster ids and filters those groups. Instance fields carry counts keyed by
 * cluster id and the merged header between passes. The last passes write a tab-delimited table and
 * an optional read list and BAM file.
 */
package org.cyrelin.pixie.sv;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSortOrderChecker;
import htsjdk.samtools.util.IOUtil;
import htsjdk.samtools.util.Log;
import htsjdk.samtools.util.ProgressLogger;
import htsjdk.samtools.util.SortingCollection;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyrelin.pixie.sam.MergingSAMFileReader;
import org.cyrelin.pixie.sam.SAMUtils;
import org.cyrelin.pixie.util.CommandLineProgram;
import org.cyrelin.pixie.util.SortingCollectionWrapper;

import picard.cmdline.Option;
import picard.cmdline.Usage;

/**
 * Clusters split reads to find putative structural variants.
 */
public class ClusterSplitReads extends CommandLineProgram
{
    private static final Log log = Log.getInstance(ClusterSplitReads.class);
    
    @Usage
    public String USAGE = getStandardUsagePreamble() + "Clusters split reads to find putative structural variants.\n";
    
    @Option(shortName = "I", doc = "SAM or BAM input file(s).", minElements = 1)
    public List<File> INPUT = new ArrayList<File>();
    
    @Option(shortName = "O", doc = "The file to which split read clusters will be written.")
    public File OUTPUT;
    
    @Option(doc = "The file to which details of reads within split read clusters will be written", optional = true)
    public File OUTPUT_READS;
    
    @Option(doc = "The output BAM file containing clustered split read.", optional = true)
    public File OUTPUT_BAM;
    
    @Option(doc = "The prefix to use for the IDs of split read clusters.")
    public String OUTPUT_PREFIX = "";
    
    @Option(doc = "The minimum mapping quality for reads to be clustered (only applies to case samples if these are specified).")
    public int MIN_MAPPING_QUALITY = 10;
       
    @Option(doc = "The minimum number of bases clipped from each read to be clustered.")
    public int MIN_CLIPPING_LENGTH = 30;
    
    @Option(doc = "The maximum distance between clipped positions of reads that will be clustered together.")
    public int MAX_CLUSTER_DISTANCE = 5;
    
    @Option(doc = "The minimum number of split reads in each cluster.")
    public int MIN_CLUSTER_SIZE = 2;

    @Option(doc = "The case samples for which the minimum number of split reads applies.")
    public Set<String> CASE_SAMPLE = new HashSet<String>();
    
    @Option(doc = "The minimum number of split reads in each cluster that belong to the case sample(s) if specified.")
    public int MIN_CASE_SPLIT_READS = 2;
    
    @Option(doc = "The maximum number of split reads in each cluster that belong to the control sample(s) if specified.")
    public int MAX_CONTROL_SPLIT_READS = Integer.MAX_VALUE;
    
    @Option(doc = "The logging interval (number of records between logging progress information).")
    public int LOGGING_INTERVAL = 1000000;
    
    /**
     * Statistics reported in the log at the end of each pass; they do not affect clustering.
     */
    private long clusteringOperations = 0;
    private int maxReadsToCluster = 0;
    private long longestRegion = 0;
    private int largestCluster = 0;
    private long longestCluster = 0;
    private int clusterCount = 0;
    private int splitReadClusterCount = 0;
    private int filteredSplitReadClusterCount = 0;
    
    /**
     * Clipped ends that fell into a clipped-read cluster, sorted by read name so ends of the same
     * read become adjacent for pairing.
     */
    private SortingCollection<ClippedRead> clusteredClippedReads;
    
    /**
     * Pairs of clustered ends from the same read, sorted by their two cluster ids so that pairs
     * linking the same two clusters are adjacent.
     */
    private SortingCollection<SplitRead> clusteredSplitReads;
    
    /**
     * Split read clusters that passed the filters, sorted by their assigned id for output.
     */
    private SortingCollection<SplitReadCluster> splitReadClusters;
    
    /**
     * Clipped-read cluster id to the number of clipped ends in that cluster; every id handed out
     * in clusterClippedReads has an entry, which writeSplitReadClusters relies on when unboxing.
     */
    private Map<Integer, Integer> clusterCounts = new HashMap<Integer, Integer>();
    
    /**
     * Clipped-read cluster id to how many of its ends come from case samples; subtracting this
     * from clusterCounts gives the control reads columns.
     */
    private Map<Integer, Integer> clusterCaseCounts = new HashMap<Integer, Integer>();
    
    /**
     * Clipped-read cluster id to the number of accepted split read clusters that use it; ids never
     * used have no entry.
     */
    private Map<Integer, Integer> splitReadClusterCounts = new HashMap<Integer, Integer>();
    
    /**
     * Names of reads in accepted split read clusters, gathered only when OUTPUT_BAM is set and
     * matched in the final pass over the input.
     */
    private Set<String> splitReadNames = new HashSet<String>();
    
    /**
     * Clone of the merged input header, set in the first pass and used by the writers to turn
     * reference indices into sequence names.
     */
    private SAMFileHeader header;
    
    private PrintWriter readsWriter;
    
    /**
     * Main entry point.
     * @param argv The command line arguments.
     */
    public static void main(String[] argv)
    {
        new ClusterSplitReads().instanceMainWithExit(argv);
    }
    
    @Override
    protected int run()
    {
        try
        {
            // Clamped to at least 1, so every window holding a clipped end is clustered and every
            // non-empty group of split reads passes the size test.
            MIN_CLUSTER_SIZE = Math.max(MIN_CLUSTER_SIZE, 1);
            
            if (OUTPUT_BAM != null)  // Fail fast if we can't write the output BAM
                IOUtil.assertFileIsWritable(OUTPUT_BAM);
            
            if (OUTPUT_READS != null)
                readsWriter = new PrintWriter(IOUtil.openFileForBufferedWriting(OUTPUT_READS));
            
            if (CASE_SAMPLE == null)
                CASE_SAMPLE = new HashSet<String>();

            // Must run before the clustering passes, which add to the collections created here;
            // the later steps depend on the output of the earlier ones.
            createSortingCollections();
            
            clusterClippedReads();
            
            pairClusteredReads();
            
            clusterSplitReads();
            
            // Closed before the cluster table is written because all per-read lines come from
            // clusterSplitReads.
            if (OUTPUT_READS != null)
                readsWriter.close();
            
            writeSplitReadClusters();
            
            writeSplitReads();
            
            return 0;
        }
        catch (Exception e)
        {
            log.error(e);
            return 1;
        }
    }
    
    private void createSortingCollections()
    {
        // Orders by read name, read group, mate and then cluster id, so all clustered ends sharing
        // a name and read group end up next to each other, first-of-pair mates before second.
        Comparator<ClippedRead> readNameComparator = new Comparator<ClippedRead>()
        {
            @Override
            public int compare(ClippedRead read0, ClippedRead read1)
            {
                int returnValue = read0.getReadName().compareTo(read1.getReadName());
                if (returnValue != 0)
                    return returnValue;
                
                // Add read group ID so that reads from the same sample stay together.
                returnValue = read0.getReadGroup().compareTo(read1.getReadGroup());
                if (returnValue != 0)
                    return returnValue;
                
                if (read0.isFirstOfPair() != read1.isFirstOfPair())
                    return read0.isFirstOfPair() ? -1 : 1;
                
                return read0.getClusterId() - read1.getClusterId();
            }
        };
        
        clusteredClippedReads = SortingCollection.newInstance(ClippedRead.class, new ClippedReadCodec(), readNameComparator,
                MAX_RECORDS_IN_RAM, TMP_DIR);
        
        // Compares by the first end's cluster id, then the second's; the ordered pair counts, so
        // pairs (3,7) and (7,3) are not adjacent.
        Comparator<SplitRead> splitReadComparator = new Comparator<SplitRead>()
        {
            @Override
            public int compare(SplitRead splitRead0, SplitRead splitRead1)
            {
                int returnValue = splitRead0.getRead1().getClusterId() - splitRead1.getRead1().getClusterId();
                if (returnValue == 0)
                    returnValue = splitRead0.getRead2().getClusterId() - splitRead1.getRead2().getClusterId();
                
                return returnValue;
            }
        };
        
        clusteredSplitReads = SortingCollection.newInstance(SplitRead.class, new SplitReadCodec(), splitReadComparator,
                MAX_RECORDS_IN_RAM, TMP_DIR);
        
        Comparator<SplitReadCluster> splitReadClusterComparator = new Comparator<SplitReadCluster>()
        {
            @Override
            public int compare(SplitReadCluster splitReadCluster0, SplitReadCluster splitReadCluster1)
            {
                return splitReadCluster0.getId() - splitReadCluster1.getId();
            }
        };
        
        splitReadClusters = SortingCollection.newInstance(SplitReadCluster.class,
                new SplitReadClusterCodec(), splitReadClusterComparator, MAX_RECORDS_IN_RAM, TMP_DIR);
    }
    
    /**
     * Delegates to ClippedRead's natural order; clusterClippedReads measures the gaps between
     * consecutive clipped positions in this order.
     */
    private Comparator<ClippedRead> clippedReadComparator = new Comparator<ClippedRead>()
    {
        @Override
        public int compare(ClippedRead read0, ClippedRead read1)
        {
            return read0.compareTo(read1);
        }
    };
    
    /**
     * Streams the merged input once, growing a window of clipped ends until a record starts beyond
     * its reach, and then clusters that window. Example with MAX_CLUSTER_DISTANCE 5: if the
     * window's clipped positions span 1000 to 1010, a record aligned at 1016 (gap 6) closes the
     * window, and one at 1015 joins it.
     */
    private void clusterClippedReads()
    {
        log.info("Clustering clipped reads");
        
        MergingSAMFileReader reader = new MergingSAMFileReader(INPUT, SAMFileHeader.SortOrder.coordinate);
        // Cloned so later changes cannot reach the reader's header, which the writers need after
        // the reader is closed.
        header = reader.getMergedHeader().clone();
        
        SAMSortOrderChecker sortOrderChecker = new SAMSortOrderChecker(SAMFileHeader.SortOrder.coordinate);
        
        ProgressLogger progress = new ProgressLogger(log, LOGGING_INTERVAL, "Read");
        long recordCount = 0;
        long clippedCount = 0;
        long clippedBothEndsCount = 0;
        int referenceIndex = -1;
        // Holds only the current window's ends; it is cleaned up after every window and reused.
        SortingCollectionWrapper<ClippedRead> clippedReads =
                new SortingCollectionWrapper<ClippedRead>(ClippedRead.class, new ClippedReadCodec(), clippedReadComparator, MAX_RECORDS_IN_RAM, TMP_DIR);
        int count = 0;
        // Smallest and largest clipped position in the current window, valid only while count is
        // above zero.
        int[] extents = new int[2];
        for (SAMRecord record : reader)
        {
            ++recordCount;
            progress.record(record);
            
            // Captured before isSorted, which advances the checker to the current record, so both
            // offending records can be named in the error.
            SAMRecord previous = sortOrderChecker.getPreviousRecord();
            if (!sortOrderChecker.isSorted(record))
            {
                throw new RuntimeException("SAM records read are not in coordinate sorted order; offending records are at [" +
                        sortOrderChecker.getSortKey(previous) + "] and [" + sortOrderChecker.getSortKey(record) + "]");
            }
            if (previous != null && previous.equals(record))
            {
                throw new RuntimeException("Duplicate SAM records found for " + record.getReadName() +
                        " (" + sortOrderChecker.getSortKey(record) + ")");
            }
            
            // In coordinate order records with no reference come last, so reading stops at the
            // first one.
            if (record.getReferenceIndex() == SAMRecord.NO_ALIGNMENT_REFERENCE_INDEX)
                break;
            if (record.getReadUnmappedFlag() || record.getDuplicateReadFlag())
                continue;
            
            // Without case samples every read's mapping quality is filtered. With case samples only
            // reads whose sample is a case sample are; a record with no read group or sample is
            // then not filtered.
            if (CASE_SAMPLE.isEmpty() && record.getMappingQuality() < MIN_MAPPING_QUALITY)
                continue;
            if (!CASE_SAMPLE.isEmpty())
            {
                SAMReadGroupRecord readGroupRecord = record.getReadGroup();
                if (readGroupRecord != null)
                {
                    String sample = readGroupRecord.getSample();
                    if (sample != null)
                    {
                        if (CASE_SAMPLE.contains(sample) && record.getMappingQuality() < MIN_MAPPING_QUALITY)
                            continue;
                    }
                }
            }
            
            // Checked before the current record's own ends are added, and for every kept record,
            // clipped or not, so a record on a new reference or past the window's reach closes the
            // window first.
            if (count > 0 && (record.getReferenceIndex() != referenceIndex || record.getAlignmentStart() - extents[1] > MAX_CLUSTER_DISTANCE))
            {
                clusterClippedReads(clippedReads, count, extents);
                count = 0;
            }
            referenceIndex = record.getReferenceIndex();
            
            boolean leftClipped = false;
            // Number of clipped bases before the aligned part. For example an unclipped start of
            // 970 and an alignment start of 1000 gives 30, which meets the default
            // MIN_CLIPPING_LENGTH of 30, and the clip is placed at 1000.
            int leftClipping = record.getAlignmentStart() - record.getUnclippedStart();
            if (leftClipping >= MIN_CLIPPING_LENGTH)
            {
                leftClipped = true;
                int position = record.getAlignmentStart();
                // recordCount gives each input record a distinct number for this end to carry.
                ClippedRead read = new ClippedRead(record, recordCount, position, false);
                clippedReads.add(read);
                updateExtents(extents, position, count == 0);
                ++count;
            }
            
            boolean rightClipped = false;
            // Likewise for the trailing clip; the clipped position is the alignment end. A record
            // clipped at both ends adds two entries and counts twice toward the window size.
            int rightClipping = record.getUnclippedEnd() - record.getAlignmentEnd();
            if (rightClipping >= MIN_CLIPPING_LENGTH)
            {
                rightClipped = true;
                int position = record.getAlignmentEnd();
                ClippedRead read = new ClippedRead(record, recordCount, position, true);
                clippedReads.add(read);
                updateExtents(extents, position, count == 0);
                ++count;
            }
            
            if (leftClipped || rightClipped)
                ++clippedCount;
            if (leftClipped && rightClipped)
                ++clippedBothEndsCount;
        }
        
        // Clusters the last window, which no following record closed.
        if (count > 0)
            clusterClippedReads(clippedReads, count, extents);
        
        reader.close();
        
        log.info("Processed " + recordCount + " records; " + clippedCount + " from clipped reads");
        log.info(clippedBothEndsCount + " clipped at both ends");
        log.info("Clustering operations: " + clusteringOperations + "; largest number of reads clustered: " + maxReadsToCluster +
                "; longest region: " + longestRegion);
        log.info("Clusters: " + clusterCount);
        log.info("Largest cluster: " + largestCluster);
        log.info("Longest cluster: " + longestCluster);
    }
    
    /**
     * The first call for a window resets both bounds to the position; later calls widen them.
     */
    private void updateExtents(int[] extents, int position, boolean first)
    {
        if (first)
        {
            extents[0] = position;
            extents[1] = position;
        }
        else
        {
            extents[0] = Math.min(extents[0], position);
            extents[1] = Math.max(extents[1], position);
        }
    }
    
    /**
     * Splits one window into clusters in two passes over the same ordering. The first pass records
     * run lengths, starting a new run where consecutive clipped positions differ by more than
     * MAX_CLUSTER_DISTANCE. The second pass numbers the runs that are large enough and stores
     * their reads. Example with distance 5 and minimum size 2: positions 100, 102 and 110 give
     * runs of 2 and 1. Only the first run gets an id.
     */
    private void clusterClippedReads(SortingCollectionWrapper<ClippedRead> clippedReads, int clippedReadCount, int[] extents)
    {
        maxReadsToCluster = Math.max(maxReadsToCluster, clippedReadCount);
        longestRegion = Math.max(longestRegion, extents[1] - extents[0] + 1);
        
        // A window smaller than the minimum cannot contain a large enough cluster.
        if (clippedReadCount >= MIN_CLUSTER_SIZE)  // Optimisation to avoid some processing later on
        {
            ++clusteringOperations;
            
            // Determine the clusters
            List<Integer> clusterSizes = new ArrayList<Integer>();
            int clusterSize = 0;
            int lastClippedPosition = 0;
            Iterator<ClippedRead> iterator = clippedReads.iterator();
            while (iterator.hasNext())
            {
                ClippedRead read = iterator.next();
                
                int clippedPosition = read.getClippedPosition();
                // The gap is measured from the previous position, not the run's start, so 100,
                // 104, 108 form one cluster spanning 9 bases.
                if (clusterSize > 0 && clippedPosition - lastClippedPosition > MAX_CLUSTER_DISTANCE)
                {
                    clusterSizes.add(clusterSize);
                    clusterSize = 0;
                }
                ++clusterSize;
                lastClippedPosition = clippedPosition;
            }
            clusterSizes.add(clusterSize);
            
            // Record and output the clusters
            iterator = clippedReads.iterator();
            for (int size : clusterSizes)
            {
                if (size >= MIN_CLUSTER_SIZE)
                {
                    // Cluster ids are sequential from 1 across the whole input, and the same
                    // counter is the cluster count.
                    ++clusterCount;
                    largestCluster = Math.max(largestCluster, size);
                    clusterCounts.put(clusterCount, size);
                    
                    int caseCount = 0;
                    long start = 0;
                    long end = 0;
                    for (int i = 0; i < size; ++i)
                    {
                        ClippedRead read = iterator.next();
                        read.setClusterId(clusterCount);
                        clusteredClippedReads.add(read);
                        if (i == 0)
                            start = read.getClippedPosition();
                        end = read.getClippedPosition();
                        // Stays zero when no case samples are given, since the set is then empty.
                        if (CASE_SAMPLE.contains(read.getSample()))
                            ++caseCount;
                    }
                    longestCluster = Math.max(longestCluster, end - start + 1);
                    
                    clusterCaseCounts.put(clusterCount, caseCount);
                }
                else
                {
                    // Reads of runs below the minimum are skipped so the iterator stays aligned
                    // with the next run.
                    for (int i = 0; i < size; ++i)
                        iterator.next();
                }
            }
        }
        
        // Runs on every path, including windows too small to cluster, before the wrapper is reused
        // for the next window.
        clippedReads.cleanup();
    }
    
    /**
     * Walks the name-sorted clustered ends, cutting a new group wherever fromSameRead rejects the
     * neighbouring end, and pairs up each group. The count logged is the total number of split
     * reads created.
     */
    private void pairClusteredReads()
    {
        log.info("Pairing clustered reads");
        
        int count = 0;
        List<ClippedRead> clippedReads = new ArrayList<ClippedRead>();
        ClippedRead previous = null;
        for (ClippedRead read : clusteredClippedReads)
        {
            if (previous != null && !previous.fromSameRead(read))
            {
                count += pairClusteredReads(clippedReads);
                clippedReads.clear();
            }
            clippedReads.add(read);
            previous = read;
        }
        // The final group has no following end to close it.
        count += pairClusteredReads(clippedReads);
        clippedReads.clear();
        log.info("Split reads in clusters: " + count);
        
        clusteredClippedReads.cleanup();
    }
    
    /**
     * Emits every unordered pair of ends in the group except pairs that fromSameRecord matches.
     * Three ends with no such matches give 3 pairs. A read whose only clustered ends share a
     * record gives none.
     */
    private int pairClusteredReads(List<ClippedRead> clippedReads)
    {
        int n = clippedReads.size();
        if (n < 2)
            return 0;
        
        int count = 0;
        // Since j is always after i, read1 precedes read2 in the name-sorted order; that fixes
        // which cluster id the split read records first.
        for (int i = 0; i < n - 1; ++i)
        {
            ClippedRead read1 = clippedReads.get(i);
            for (int j = i + 1; j < n; ++j)
            {
                ClippedRead read2 = clippedReads.get(j);
                if (!read1.fromSameRecord(read2))
                {
                    clusteredSplitReads.add(new SplitRead(read1, read2));
                    ++count;
                }
            }
        }
        
        return count;
    }
    
    /**
     * Walks split reads sorted by cluster-id pair and builds one SplitReadCluster per run of
     * identical (first cluster, second cluster) ids. The run's split reads are copied into a
     * temporary collection so they can be listed if the cluster passes the filters.
     */
    private void clusterSplitReads()
    {
        log.info("Clustering split reads");
        
        SplitReadCluster splitReadCluster = new SplitReadCluster();
        
        Comparator<SplitRead> splitReadComparator = new Comparator<SplitRead>()
        {
            @Override
            public int compare(SplitRead splitRead0, SplitRead splitRead1)
            {
                return splitRead0.compareTo(splitRead1);
            }
        };
        
        SortingCollectionWrapper<SplitRead> splitReads = 
                new SortingCollectionWrapper<SplitRead>(SplitRead.class, new SplitReadCodec(), splitReadComparator, MAX_RECORDS_IN_RAM, TMP_DIR);
        
        int cluster1Id = 0;
        int cluster2Id = 0;
        for (SplitRead splitRead : clusteredSplitReads)
        {
            ClippedRead read1 = splitRead.getRead1();
            ClippedRead read2 = splitRead.getRead2();
            // An empty cluster means this is the first split read, so the current id pair is
            // simply adopted.
            if (splitReadCluster.getSize() == 0)
            {
                cluster1Id = read1.getClusterId();
                cluster2Id = read2.getClusterId();
            }
            else if (read1.getClusterId() != cluster1Id || read2.getClusterId() != cluster2Id)
            {
                addSplitReadCluster(splitReadCluster, splitReads);
                
                splitReadCluster = new SplitReadCluster();
                cluster1Id = read1.getClusterId();
                cluster2Id = read2.getClusterId();
                // Cleared only after addSplitReadCluster has read the previous run's split reads.
                splitReads.cleanup();
            }
            
            splitReadCluster.addSplitRead(splitRead);
            splitReads.add(splitRead);
        }
        // The last run has no following split read to close it.
        addSplitReadCluster(splitReadCluster, splitReads);
        log.info("Split read clusters: " + splitReadClusterCount);
        log.info("Filtered split read clusters: " + filteredSplitReadClusterCount);
    }
    
    /**
     * Keeps a cluster when it has at least MIN_CLUSTER_SIZE split reads. With case samples it also
     * needs at least MIN_CASE_SPLIT_READS case reads and at most MAX_CONTROL_SPLIT_READS others.
     * Example: size 5, 3 case reads, case minimum 2, control maximum 1 — 2 controls exceed 1, so
     * it is rejected.
     */
    private void addSplitReadCluster(SplitReadCluster splitReadCluster, SortingCollectionWrapper<SplitRead> splitReads)
    {
        if (splitReadCluster.getSize() == 0)
            return;
        ++splitReadClusterCount;
        
        int size = splitReadCluster.getSize();
        int caseCount = splitReadCluster.getSampleCount(CASE_SAMPLE);
        if (size >= MIN_CLUSTER_SIZE &&
            (CASE_SAMPLE.isEmpty() ||
             (caseCount >= MIN_CASE_SPLIT_READS &&
              size - caseCount <= MAX_CONTROL_SPLIT_READS)))
        {
            ++filteredSplitReadClusterCount;
            
            // Accepted clusters get ids 1, 2, 3 and so on in acceptance order, which is the order
            // writeSplitReadClusters prints them.
            splitReadCluster.setId(filteredSplitReadClusterCount);
            splitReadClusters.add(splitReadCluster);
            
            addCountsForReadCluster(splitReadCluster.getReadCluster1());
            // A split read cluster whose two ends fall in the same clipped-read cluster counts
            // once for that cluster, not twice.
            if (splitReadCluster.getReadCluster1().getId() != splitReadCluster.getReadCluster2().getId())
                addCountsForReadCluster(splitReadCluster.getReadCluster2());
            
            if (OUTPUT_READS != null || OUTPUT_BAM != null)
            {
                for (SplitRead splitRead : splitReads)
                {
                    if (OUTPUT_READS != null)
                    {
                        readsWriter.print(OUTPUT_PREFIX + splitReadCluster.getId());
                        
                        ClippedRead read1 = splitRead.getRead1();
                        ClippedRead read2 = splitRead.getRead2();
                        // Puts the two ends in ClippedRead's natural order so each line lists them
                        // consistently regardless of pairing order.
                        if (read1.compareTo(read2) > 0)
                        {
                            read2 = splitRead.getRead1();
                            read1 = splitRead.getRead2();
                        }
                        
                        readsWriter.print('\t');
                        readsWriter.print(read1.getSample());
                        readsWriter.print('\t');
                        readsWriter.print(read1.getReadGroup());
                        readsWriter.print('\t');
                        readsWriter.print(read1.getReadName());
                        writeRead(read1);
                        writeRead(read2);
                        readsWriter.println();
                    }
                    
                    if (OUTPUT_BAM != null)
                    {
                        // Both names are added; the later BAM pass copies every input record with
                        // either name.
                        splitReadNames.add(splitRead.getRead1().getReadName());
                        splitReadNames.add(splitRead.getRead2().getReadName());
                    }
                }
            }
        }
    }
    
    /**
     * Increments the number of accepted split read clusters that use this clipped-read cluster,
     * starting from zero for an unseen id.
     */
    private void addCountsForReadCluster(ClippedReadCluster readCluster)
    {
        int id = readCluster.getId();
        int count = splitReadClusterCounts.containsKey(id) ? splitReadClusterCounts.get(id) : 0;
        splitReadClusterCounts.put(id, count + 1);
    }
    
    /**
     * Appends three tab-separated fields for one end: reference name, alignment start and clipped
     * position.
     */
    private void writeRead(ClippedRead read)
    {
        readsWriter.print('\t');
        readsWriter.print(header.getSequence(read.getReferenceIndex()).getSequenceName());
        readsWriter.print('\t');
        readsWriter.print(read.getAlignmentStart());
        readsWriter.print('\t');
        readsWriter.print(read.getClippedPosition());
    }
    
    /**
     * Writes one row per accepted split read cluster in id order. Its two clipped-read clusters
     * are ordered by their natural order so the left columns hold the first one. The four
     * case/control columns appear only when case samples are given.
     */
    private void writeSplitReadClusters()
    {
        log.info("Writing split read clusters");
        
        PrintWriter writer = new PrintWriter(IOUtil.openFileForBufferedWriting(OUTPUT));
        
        // Header
        writer.print("ID");
        writer.print("\tSupporting read pairs");
        writer.print("\tRef name");
        writer.print("\tStart");
        writer.print("\tEnd");
        writer.print("\tMapping quality average");
        writer.print("\tReads");
        writer.print("\tSVs");
        writer.print("\tRef name");
        writer.print("\tStart");
        writer.print("\tEnd");
        writer.print("\tMapping quality average");
        writer.print("\tReads");
        writer.print("\tSVs");
        writer.print("\tSize");
        writer.print("\tSupporting samples");
        if (!CASE_SAMPLE.isEmpty())
        {
            writer.print("\tCases - supporting read pairs");
            writer.print("\tControls - supporting read pairs");
            writer.print("\tControl reads 1");
            writer.print("\tControl reads 2");
        }
        writer.println();
        
        // Data rows
        for (SplitReadCluster splitReadCluster : splitReadClusters)
        {
            ClippedReadCluster readCluster1 = splitReadCluster.getReadCluster1();
            ClippedReadCluster readCluster2 = splitReadCluster.getReadCluster2();
            if (readCluster1.compareTo(readCluster2) > 0)
            {
                readCluster1 = splitReadCluster.getReadCluster2();
                readCluster2 = splitReadCluster.getReadCluster1();
            }
            
            writer.print(OUTPUT_PREFIX + splitReadCluster.getId());
            writer.print('\t');
            writer.print(splitReadCluster.getSize());
            writer.print('\t');
            writer.print(header.getSequence(readCluster1.getReferenceIndex()).getSequenceName());
            writer.print('\t');
            writer.print(readCluster1.getStart());
            writer.print('\t');
            writer.print(readCluster1.getEnd());
            writer.printf("\t%.2f", readCluster1.getAverageMappingQuality());
            writer.print('\t');
            writer.print(clusterCounts.get(readCluster1.getId()));
            writer.print('\t');
            writer.print(splitReadClusterCounts.get(readCluster1.getId()));
            writer.print('\t');
            writer.print(header.getSequence(readCluster2.getReferenceIndex()).getSequenceName());
            writer.print('\t');
            writer.print(readCluster2.getStart());
            writer.print('\t');
            writer.print(readCluster2.getEnd());
            writer.printf("\t%.2f", readCluster2.getAverageMappingQuality());
            writer.print('\t');
            writer.print(clusterCounts.get(readCluster2.getId()));
            writer.print('\t');
            writer.print(splitReadClusterCounts.get(readCluster2.getId()));
            writer.print('\t');
            // Distance from the end of the first cluster to the start of the second, only when
            // both lie on one reference; otherwise the field is left blank. Example: clusters at
            // 1000–1050 and 5000–5010 give 3950.
            if (readCluster1.getReferenceIndex() == readCluster2.getReferenceIndex())
                writer.print(readCluster2.getStart() - readCluster1.getEnd());
            
            int caseCount = 0;
            int controlCount = 0;
            writer.print('\t');
            boolean first = true;
            // Lists sample=count pairs separated by commas and at the same time sums the counts
            // into case and control totals; any sample not in CASE_SAMPLE counts as control.
            for (String sample : splitReadCluster.getSamples())
            {
                int count = splitReadCluster.getSampleCount(sample);
                
                if (first)
                    first = false;
                else
                    writer.print(',');
                
                writer.print(sample);
                writer.print('=');
                writer.print(count);
                
                if (CASE_SAMPLE.contains(sample))
                    caseCount += count;
                else
                    controlCount += count;
            }
            
            if (!CASE_SAMPLE.isEmpty())
            {
                writer.print('\t');
                // Zero totals are written as empty fields rather than 0.
                if (caseCount != 0)
                    writer.print(caseCount);
                
                writer.print('\t');
                if (controlCount != 0)
                    writer.print(controlCount);
                
                writer.print('\t');
                int caseCount1 = clusterCaseCounts.get(readCluster1.getId());
                // Control reads in the whole clipped-read cluster, not just those in split reads:
                // its full size minus its case ends.
                int controlCount1 = clusterCounts.get(readCluster1.getId()) - caseCount1;
                if (controlCount1 != 0)
                    writer.print(controlCount1);
                
                writer.print('\t');
                int caseCount2 = clusterCaseCounts.get(readCluster2.getId());
                int controlCount2 = clusterCounts.get(readCluster2.getId()) - caseCount2;
                if (controlCount2 != 0)
                    writer.print(controlCount2);
            }
            
            writer.println();
        }
        
        writer.close();
        
        splitReadClusters.cleanup();
    }
    
    /**
     * Makes a second full pass over the inputs only when OUTPUT_BAM is set. It copies, in input
     * order, every record whose read name was collected from an accepted split read cluster, so
     * mates and other records sharing the name are included too.
     */
    private void writeSplitReads()
    {
        if (OUTPUT_BAM == null)
            return;
        
        log.info("Writing clustered split reads to BAM file");
        
        MergingSAMFileReader reader = new MergingSAMFileReader(INPUT, SAMFileHeader.SortOrder.coordinate);
        // Uses the merged input header, unlike the table writers, which use the copy taken in the
        // first pass.
        SAMFileWriter writer = SAMUtils.createSAMWriter(reader.getMergedHeader(), true, OUTPUT_BAM);
        
        ProgressLogger progress = new ProgressLogger(log, LOGGING_INTERVAL, "Read");
        int count = 0;
        for (SAMRecord record : reader)
        {
            progress.record(record);
            if (splitReadNames.contains(record.getReadName()))
            {
                ++count;
                writer.addAlignment(record);
            }
        }
        log.info(progress.getCount() + " records read");
        log.info(count + " records written to output BAM file");
        
        reader.close();
        writer.close();
    }
}
