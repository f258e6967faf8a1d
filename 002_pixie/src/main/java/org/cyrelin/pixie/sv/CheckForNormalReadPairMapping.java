/*
 * Reads a tab-separated structural-variant file line by line, copies each line to OUTPUT_SV, and
 * appends columns saying whether the discordant read pairs behind each variant could instead align
 * as a normal pair. For each variant, run builds two intervals from the columns and fetches the
 * supporting pairs from the coordinate-merged inputs with the inherited getDiscordantReadPairs.
 * checkBlatAlignments then BLATs both reads of each pair and keeps, per pair, the best hit
 * combination matching the BAM alignment and the best one forming a normal pair. The write helpers
 * append counts, means, standard deviations and read names. The text writer and optional SAM
 * writer are fields opened by run, so the helpers may only be called while run holds them open.
 */
package org.cyrelin.pixie.sv;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.util.CloserUtil;
import htsjdk.samtools.util.IOUtil;
import htsjdk.samtools.util.Interval;
import htsjdk.samtools.util.Log;
import htsjdk.samtools.util.SequenceUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.cyrelin.pixie.blat.BlatClient;
import org.cyrelin.pixie.blat.BlatResult;
import org.cyrelin.pixie.sam.MergingSAMFileReader;
import org.cyrelin.pixie.sam.SAMUtils;

import picard.cmdline.Option;
import picard.cmdline.Usage;
import picard.util.MathUtil;

/**
 * Runs as a command-line program whose options are the public fields, with run as the entry point
 * after the options are parsed.
 */
public class CheckForNormalReadPairMapping extends AnalyzeDiscordantReadPairs
{
    private static final Log log = Log.getInstance(CheckForNormalReadPairMapping.class);
    
    public static void main( final String[] argv )
    {
        new CheckForNormalReadPairMapping().instanceMainWithExit(argv);
    }
    
    @Usage
    public String USAGE = getStandardUsagePreamble() +
            "Checks for possible normal mappings for discordant read pairs associated with putative structural variants.\n";
    
    @Option(shortName="I", doc="SAM or BAM input file(s).", minElements=1)
    public List<File> INPUT = new ArrayList<File>();
    
    @Option(doc="The file containing putative structural variants.")
    public File INPUT_SV;
    
    @Option(doc="The structural variant file contains an additional ID column.")
    public boolean SV_FILE_INCLUDES_ID_COLUMN = false;
    
    @Option(shortName="O", doc="Output BAM file containing SV-supporting read pairs that potentially have normal mappings", optional=true)
    public File OUTPUT;
    
    @Option(doc="The file for output of normal read mapping details.")
    public File OUTPUT_SV;
    
    @Option(doc="The path to the BLAT gfClient executable.")
    public File BLAT_CLIENT_PATH = new File("./gfClient");
    
    @Option(doc="The host on which the BLAT gfServer is running.")
    public String BLAT_SERVER_HOST = "localhost";
    
    @Option(doc="The port on which the BLAT gfServer is running.")
    public int BLAT_SERVER_PORT = 9090;
    
    @Option(doc="The directory containing the 2bit files against which BLAT searches are made.")
    public File BLAT_SEQ_DIR = new File(".");
    
    /**
     * Created in run before the first variant is processed, and used for every BLAT search.
     */
    private BlatClient blatClient;
    
    /**
     * Holds the current output row: run starts each row by echoing the input line, the helpers
     * append tab-prefixed columns, and run ends it with println.
     */
    private PrintWriter writer;
    private SAMFileWriter samWriter;
    
    @SuppressWarnings("resource")
    @Override
    protected int run()
    {
        BufferedReader svReader = null;
        MergingSAMFileReader samReader = null;
        try
        {
            // Checked before anything is opened, so an unwritable output fails before any BLAT
            // search is made.
            IOUtil.assertFileIsWritable(OUTPUT_SV);
            readSampleSheet();
            
            svReader = IOUtil.openFileForBufferedReading(INPUT_SV);
            // All inputs are read as one coordinate-ordered stream, so a pair is fetched the same
            // way whichever file holds it.
            samReader = new MergingSAMFileReader(INPUT, SAMFileHeader.SortOrder.coordinate);
            
            blatClient = new BlatClient(BLAT_CLIENT_PATH, BLAT_SERVER_HOST, BLAT_SERVER_PORT, BLAT_SEQ_DIR, getTempDirs());
            
            writer = new PrintWriter(IOUtil.openFileForBufferedWriting(OUTPUT_SV));
            if (OUTPUT != null)
            {
                // The header is copied so that setting the sort order for the output does not
                // change the reader's merged header.
                SAMFileHeader header = samReader.getMergedHeader().clone();
                header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
                samWriter = SAMUtils.createSAMWriter(header, false, OUTPUT);
            }
            
            int count = 0;
            String line = null;
            // The first line is treated as a header; the names appended to it must keep the order
            // of the values written later: pair count, then two five-column groups from
            // write(List), then the read names.
            boolean first = true;
            while ( (line = svReader.readLine()) != null )
            {
                writer.print(line);
                
                if (first)
                {
                    first = false;
                    writer.print("\tNo. BLAT searches");
                    writer.print("\tNo. BLAT results");
                    writer.print("\tMean BLAT score (best matches)\tStdev BLAT score (best matches)");
                    writer.print("\tMean BLAT length (best matches)\tStdev BLAT length (best matches)");
                    writer.print("\tNo. normal BLAT matches");
                    writer.print("\tMean BLAT score (normal matches)\tStdev BLAT score (normal matches)");
                    writer.print("\tMean BLAT length (normal matches)\tStdev BLAT length (normal matches)");
                    writer.print("\tReads with possible normal mappings");
                    writer.println();
                    continue;
                }
                
                // Counts data lines only, so the first variant after the header is logged as SV_1
                // when no ID column is present.
                count++;
                
                String[] fields = line.split("\t");
                
                // Column layout: without an ID column, fields[0] is skipped and fields[1] is the
                // expected pair count, fields[2..5] the first cluster, fields[6..7] skipped and
                // fields[8..11] the second cluster; with an ID column, fields[0] is the ID and
                // every later index shifts by one.
                int index = 1;
                if (SV_FILE_INCLUDES_ID_COLUMN)
                {
                    index++;
                }
                
                int expectedNumberOfDiscordantReadPairs = Integer.parseInt(fields[index++]);
                String refName = fields[index++];
                int start = Integer.parseInt(fields[index++]);
                int end = Integer.parseInt(fields[index++]);
                // Only a literal "-" marks the negative strand; any other value counts as
                // positive.
                boolean negativeStrand = fields[index++].equals("-");
                Interval cluster1 = new Interval(refName, start, end, negativeStrand, null);
                
                // Skips the two columns that sit between the first cluster's strand and the second
                // cluster's reference name.
                index += 2;
                refName = fields[index++];
                start = Integer.parseInt(fields[index++]);
                end = Integer.parseInt(fields[index++]);
                negativeStrand = fields[index++].equals("-");
                Interval cluster2 = new Interval(refName, start, end, negativeStrand, null);
                
                List<SAMRecord[]> discordantReadPairs = getDiscordantReadPairs(samReader, cluster1, cluster2);
                if (SV_FILE_INCLUDES_ID_COLUMN)
                {
                    log.info(count + " " + fields[0] + " " + discordantReadPairs.size());
                }
                else
                {
                    log.info("SV_" + count + " " + discordantReadPairs.size());
                }
                
                // A count mismatch is only logged, together with the names of the pairs found; the
                // variant is still scored using the pairs actually found.
                if (expectedNumberOfDiscordantReadPairs != discordantReadPairs.size())
                {
                    log.warn("Expecting " +expectedNumberOfDiscordantReadPairs+ " discordant read pairs, found " +discordantReadPairs.size());
                    for (SAMRecord[] readPair : discordantReadPairs)
                    {
                        log.info(readPair[0].getReadName());
                    }
                }
                
                // Fills the "No. BLAT searches" column with the number of pairs; each pair gets
                // one search per read.
                writer.print("\t" + discordantReadPairs.size());
                checkBlatAlignments(discordantReadPairs);
                writer.println();
            }
        }
        catch (IOException e)
        {
            // Only I/O failures return 1; a runtime exception from parsing or BLAT leaves run
            // after the finally block closes the outputs.
            log.error(e);
            return 1;
        }
        finally
        {
            // Also reached when a line of the SV file or a BLAT search throws.
            if (writer != null) writer.close();
            if (samWriter != null) samWriter.close();
            
            if (samReader != null) samReader.close();
            CloserUtil.close(svReader);
        }
        
        return 0;
    }
    
    /**
     * Appends eleven columns for one variant: five for the best BAM-matching hit pairs, five for
     * the best normal hit pairs, and one listing first-read names with a normal mapping.
     */
    private void checkBlatAlignments(List<SAMRecord[]> discordantReadPairs)
    {
        List<BlatResult[]> bestResults = new ArrayList<BlatResult[]>();
        List<BlatResult[]> bestNormalResults = new ArrayList<BlatResult[]>();
        List<String> readNames = new ArrayList<String>();
        
        int id = 0;
        for (SAMRecord[] readPair : discordantReadPairs)
        {
            id++;
            
            SAMRecord read1 = readPair[0];
            // SAM stores negative-strand reads reverse-complemented, so they are flipped back to
            // the sequenced orientation before searching; checkOrientation relies on the query
            // then running forwards.
            String readSequence1 = read1.getReadNegativeStrandFlag() ? SequenceUtil.reverseComplement(read1.getReadString()) : read1.getReadString();
            // The /1 and /2 suffixes keep the two searches for one read name apart.
            List<BlatResult> results1 = blatClient.search(read1.getReadName() + "/1", readSequence1);
            
            SAMRecord read2 = readPair[1];
            String readSequence2 = read2.getReadNegativeStrandFlag() ? SequenceUtil.reverseComplement(read2.getReadString()) : read2.getReadString();
            List<BlatResult> results2 = blatClient.search(read2.getReadName() + "/2", readSequence2);
            
            // The limit comes from the first read only and is applied to every combination of hits
            // for the pair.
            int maximumInsertSize = getMaximumInsertSize(read1);
            
            // Three winners are tracked in the same loop: best overall, best matching the BAM
            // positions, and best normal pair; each takes the first combination seen and is
            // replaced only by a strictly higher score, so ties keep the earliest.
            BlatResult[] bestPair = null;
            float bestScore = 0;
            boolean bestPairNormal = false;
            
            BlatResult[] bestMatchingPair = null;
            float bestMatchingScore = 0;
            
            BlatResult[] bestNormalPair = null;
            float bestNormalScore = 0;
            
            for (BlatResult result1 : results1)
            {
                checkOrientation(result1);
                
                for (BlatResult result2 : results2)
                {
                    checkOrientation(result2);
                    
                    // A combination is scored by adding the two hits' bit scores, for example
                    // 180.5 + 150.0 = 330.5.
                    float score = result1.getBitScore() + result2.getBitScore();
                    boolean normalReadPair = isNormalReadPair(result1, result2, maximumInsertSize);
                    BlatResult[] resultPair = new BlatResult[] {result1, result2};
                    
                    if (bestPair == null || score > bestScore)
                    {
                        bestScore = score;
                        bestPair = resultPair;
                        bestPairNormal = normalReadPair;
                    }
                    
                    if (normalReadPair && (bestNormalPair == null || score > bestNormalScore))
                    {
                        bestNormalScore = score;
                        bestNormalPair = resultPair;
                    }
                    
                    if (isEquivalent(readPair, resultPair) && (bestMatchingPair == null || score > bestMatchingScore))
                    {
                        bestMatchingScore = score;
                        bestMatchingPair = resultPair;
                    }
                }
            }
            
            // A pair with no combination matching its BAM alignment is logged and left out of the
            // first statistics group, but it can still count as a normal mapping below.
            if (bestMatchingPair == null)
            {
                log.info("No BLAT results matching alignments in BAM for read pair " + id + " of " + discordantReadPairs.size());
                log.info(read1.getSAMString().trim());
                log.info((read1.getReadNegativeStrandFlag() ? "-" : "+") + "\t" + readSequence1);
                log.info(read2.getSAMString().trim());
                log.info((read2.getReadNegativeStrandFlag() ? "-" : "+") + "\t" + readSequence2);
            }
            else
            {
                bestResults.add(bestMatchingPair);
            }
            
            // Only pairs with a normal combination feed the second group, the read-name column and
            // the BAM output.
            if (bestNormalPair == null) continue;
            
            bestNormalResults.add(bestNormalPair);
            readNames.add(read1.getReadName());
            // samWriter exists only when OUTPUT is set, so this check guards every write to it.
            if (OUTPUT != null)
            {
                samWriter.addAlignment(read1);
                samWriter.addAlignment(read2);
            }
            
            log.info("Normal pair mapping found for read pair " + id + " of " + discordantReadPairs.size());
            log.info(read1.getSAMString().trim());
            log.info((read1.getReadNegativeStrandFlag() ? "-" : "+") + "\t" + readSequence1);
            log.info(read2.getSAMString().trim());
            log.info((read2.getReadNegativeStrandFlag() ? "-" : "+") + "\t" + readSequence2);
            log.info("Best scoring pair: " + bestScore + ", " + (bestPairNormal ? "normal" : "discordant"));
            log.info(bestPair[0]);
            log.info(bestPair[1]);
            log.info("Best normal pair: " + bestNormalScore + ", insert size:" + getInsertSize(bestNormalPair[0], bestNormalPair[1]));
            log.info(bestNormalPair[0]);
            log.info(bestNormalPair[1]);
        }
        
        // The order of these three calls fixes the column order promised by the header line.
        write(bestResults);
        write(bestNormalResults);
        write(readNames, " ");
    }
    
    /**
     * Every hit is checked as it is used, and a failure stops the whole run.
     */
    private void checkOrientation(BlatResult result)
    {
        // Check result is in positive strand orientation
        if (result.getQueryStart() > result.getQueryEnd())
        {
            // Unexpected - assume that a negative strand match would be given as positive strand on the reverse complemented read
            throw new RuntimeException("Unexpected BLAT result: query start greater than query end");
        }
    }
    
    /**
     * A pair is normal when both hits are on the same subject sequence, on opposite strands,
     * facing inward, and no wider than maximumInsertSize.
     */
    private boolean isNormalReadPair(BlatResult result1, BlatResult result2, int maximumInsertSize)
    {
        if (result1.getSubjectId().equals(result2.getSubjectId()) &&
            isNegativeStrand(result1) != isNegativeStrand(result2)) // Ensure different strands
        {
            // Check pair is mapped in a "normal" orientation
            boolean isNegativeStrand1 = isNegativeStrand(result1);
            boolean isNegativeStrand2 = isNegativeStrand(result2);
            
            int start1 = Math.min(result1.getSubjectStart(), result1.getSubjectEnd());
            int start2 = Math.min(result2.getSubjectStart(), result2.getSubjectEnd());
            
            // The leftmost hit must be forward and the other reverse. For example, a forward hit
            // starting at 1000 and a reverse hit at 1300 is normal, while the strands swapped is
            // not; when both starts are equal, only the first hit's strand decides.
            boolean normalPairedEndOrientation =
                    start1 < start2 ? isNegativeStrand2 : isNegativeStrand1;
            
            int insertSize = getInsertSize(result1, result2);
            
            // The insert-size limit is inclusive.
            return normalPairedEndOrientation && insertSize <= maximumInsertSize;
        }
        return false;
    }
    
    /**
     * Measures from the left hit's unclipped start to the right hit's unclipped end, and returns 0
     * for hits on different subjects. Example: a forward hit at subject 1000-1090 with query 5-95
     * starts at 996, and a reverse hit with subject 1400-1310 and query 1-100 ends at 1400, giving
     * 404.
     */
    private int getInsertSize(BlatResult result1, BlatResult result2)
    {
        if (result1.getSubjectId().equals(result2.getSubjectId()))
        {
            int start1 = Math.min(result1.getSubjectStart(), result1.getSubjectEnd());
            int start2 = Math.min(result2.getSubjectStart(), result2.getSubjectEnd());
            
            if (start1 < start2)
            {
                return getUnclippedEnd(result2) - getUnclippedStart(result1);
            }
            return getUnclippedEnd(result1) - getUnclippedStart(result2);
        }
        
        return 0;
    }
    
    /**
     * Treats a hit as reverse strand when its subject coordinates run backwards; isEquivalent and
     * the insert-size code all rely on this.
     */
    private boolean isNegativeStrand(BlatResult result)
    {
        return result.getSubjectEnd() < result.getSubjectStart();
    }
    
    /**
     * Extends the hit leftward by the query bases it did not align, using 1-based query
     * coordinates. Example: subject 1000-1090 with query 5-95 gives 1000 - 4 = 996; the reverse
     * branch counts the unaligned tail as 100 minus the query end.
     */
    private int getUnclippedStart(BlatResult result)
    {
        if (result.getSubjectStart() < result.getSubjectEnd()) // positive strand
        {
            return result.getSubjectStart() - (result.getQueryStart() - 1);
        }
        else
        {
            return result.getSubjectEnd() - (100 - result.getQueryEnd());
        }
    }
    
    /**
     * Mirrors getUnclippedStart on the right side. Example: subject 1000-1090 with query 5-95
     * gives 1090 + (100 - 95) = 1095.
     */
    private int getUnclippedEnd(BlatResult result)
    {
        if (result.getSubjectStart() < result.getSubjectEnd()) // positive strand
        {
            return result.getSubjectEnd() + (100 - result.getQueryEnd());
        }
        else
        {
            return result.getSubjectStart() + (result.getQueryStart() - 1);
        }
    }
    
    /**
     * Compares position by position, so the first hit is checked against the first read and the
     * second hit against the second read.
     */
    private boolean isEquivalent(SAMRecord[] readPair, BlatResult[] blatResultPair)
    {
        // Check that mapping positions are roughly equivalent
        return isEquivalent(readPair[0], blatResultPair[0]) &&
               isEquivalent(readPair[1], blatResultPair[1]);
    }
    
    /**
     * A hit matches a mapped read on the same reference name and strand when its leftmost subject
     * coordinate is within 9 bases of the alignment start. Example: alignment start 1000 matches
     * 1009 but not 1010.
     */
    private boolean isEquivalent(SAMRecord read, BlatResult blatResult)
    {
        return !read.getReadUnmappedFlag() &&
               read.getReferenceName().equals(blatResult.getSubjectId()) &&
               read.getReadNegativeStrandFlag() == isNegativeStrand(blatResult) &&
               Math.abs(read.getAlignmentStart() - Math.min(blatResult.getSubjectStart(), blatResult.getSubjectEnd())) < 10;
    }
    
    /**
     * Writes five columns: count, then the mean and standard deviation of pair scores and of
     * aligned lengths; with an empty list it writes 0 and four empty fields, so the column count
     * stays fixed.
     */
    private void write(List<BlatResult[]> results)
    {
        int n = results.size();
        
        double[] scores = new double[n];
        double[] lengths = new double[n];
        
        for (int i = 0; i < n; i++)
        {
            BlatResult[] result = results.get(i);
            scores[i] = result[0].getBitScore() + result[1].getBitScore();
            // The length is the number of aligned query bases of both hits, counted inclusively;
            // for query ranges 5-95 and 1-100 it is 91 + 100 = 191.
            lengths[i] = result[0].getQueryEnd() - result[0].getQueryStart() + 1 +
                         result[1].getQueryEnd() - result[1].getQueryStart() + 1;
        }
        
        writer.print("\t");
        writer.print(n);
        writer.print("\t");
        if (n > 0) writer.printf("%.2f", MathUtil.mean(scores, 0, n));
        writer.print("\t");
        if (n > 0) writer.printf("%.2f", MathUtil.stddev(scores, 0, n));
        writer.print("\t");
        if (n > 0) writer.printf("%.2f", MathUtil.mean(lengths, 0, n));
        writer.print("\t");
        if (n > 0) writer.printf("%.2f", MathUtil.stddev(lengths, 0, n));
    }
    
    /**
     * Writes a single column holding the names joined by the separator; an empty list still yields
     * one empty column.
     */
    private void write(List<String> names, String separator)
    {
        writer.print("\t");
        
        boolean first = true;
        for (String name : names)
        {
            if (first)
            {
                first = false;
            }
            else
            {
                writer.print(separator);
            }
            
            writer.print(name);
        }
    }
}
