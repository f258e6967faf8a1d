/*
 * Each test runs one tool through instanceMain with name=value arguments and requires exit status
 * 0. It then compares the records written, as name and flag or as whole SAM lines, with the
 * expected list in file order. writeBam runs before every test, so bam is always the shared
 * indexed input. Tests that need other data write their own files beside it.
 */
package org.cyrelin.pixie.sam;

import static org.junit.Assert.assertEquals;

import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.util.IOUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cyrelin.pixie.util.CommandLineProgram;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the BAM tools on a small indexed BAM: two mapped pairs and a reverse-strand fragment (with
 * OQ) in two read groups and three flow cell lanes, and an unmapped pair.
 */
public class SamToolsTest
{
    private static final String HEADER = "@HD VN:1.4 SO:coordinate\n@SQ SN:chr1 LN:1000\n@SQ SN:chr2 LN:500\n"
            + "@RG ID:rgA SM:s1 LB:libA\n@RG ID:rgB SM:s1 LB:libB\n";
    private static final String RECORDS =
            "FC1:1:1:1:1 99 chr1 100 60 10M = 300 210 ACGTACGTAA IIIIIIIIII RG:Z:rgA\n"
            + "FC1:2:1:1:2 97 chr1 150 60 10M = 400 260 ACGTACGTAA ABCDEFGHIJ RG:Z:rgB\n"
            + "FC1:1:1:1:1 147 chr1 300 60 10M = 100 -210 ACGTACGTAA IIIIIIIIII RG:Z:rgA\n"
            + "FC1:2:1:1:2 145 chr1 400 60 10M = 150 -260 ACGTACGTAA IIIIIIIIII RG:Z:rgB\n"
            + "FC2:1:1:1:3 16 chr2 50 60 10M * 0 0 ACGTACGTAA ########## RG:Z:rgA OQ:Z:ABCDEFGHIJ\n"
            + "FC2:1:1:1:4 77 * 0 0 * * 0 0 ACGTACGTAA IIIIIIIIII RG:Z:rgB\n"
            + "FC2:1:1:1:4 141 * 0 0 * * 0 0 TTTTTCCCCC IIIIIIIIII RG:Z:rgB\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File dir;
    private File bam;

    @Before
    public void writeBam() throws Exception
    {
        dir = folder.getRoot();
        bam = writeBam("in.bam", HEADER + RECORDS);
    }

    /** Writes SAM text, with fields separated by spaces, as an indexed BAM file. */
    private File writeBam(String name, String sam) throws Exception
    {
        File file = new File(dir, name);
        SamReader reader = SamReaderFactory.makeDefault().open(
                SamInputResource.of(new ByteArrayInputStream(sam.replace(' ', '\t').getBytes(StandardCharsets.US_ASCII))));
        // Passes presorted as true because the records already follow the header's coordinate
        // order. The index is written when the writer closes.
        SAMFileWriter writer = new SAMFileWriterFactory().setCreateIndex(true).makeBAMWriter(reader.getFileHeader(), true, file);
        for (SAMRecord record : reader) writer.addAlignment(record);
        writer.close();
        return file;
    }

    private static void run(CommandLineProgram tool, Object... args)
    {
        String[] strings = new String[args.length];
        for (int i = 0; i < args.length; i++) strings[i] = args[i].toString();
        assertEquals(0, tool.instanceMain(strings));
    }

    /** The records of a SAM or BAM file as "name flag", or as whole SAM lines if full. */
    private static List<String> read(File file, boolean full)
    {
        List<String> records = new ArrayList<String>();
        for (SAMRecord record : SamReaderFactory.makeDefault().open(file))
        {
            records.add(full ? record.getSAMString().trim() : record.getReadName() + " " + record.getFlags());
        }
        return records;
    }

    private File write(String name, String text) throws Exception
    {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
        return file;
    }

    private static String text(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
    }

    @Test
    public void extractRegions() throws Exception
    {
        File bed = write("r.bed", "chr2\t40\t60\n");
        File out = new File(dir, "out.sam");
        // chr1:120-160 widened by 15 becomes 105-175 and catches the reads at 100-109 and 150-159,
        // but not their mates. The BED line adds the chr2 fragment at 50, and unmapped adds both
        // unplaced mates.
        run(new ExtractRegions(), "I=" + bam, "O=" + out, "INTERVAL=chr1:120-160,unmapped", "INTERVAL=" + bed, "PADDING=15");
        assertEquals(Arrays.asList("FC1:1:1:1:1 99", "FC1:2:1:1:2 97", "FC2:1:1:1:3 16", "FC2:1:1:1:4 77", "FC2:1:1:1:4 141"),
                read(out, false));

        // PADDING=-5 shrinks the interval to 110-395, and START_WITHIN keeps only reads that start
        // inside it. 150 and 300 pass; 100 and 400 fail, though 400 would pass without the
        // negative padding.
        run(new ExtractRegions(), "I=" + bam, "O=" + out, "INTERVAL=chr1:105-400", "START_WITHIN=true", "PADDING=-5");
        assertEquals(Arrays.asList("FC1:2:1:1:2 97", "FC1:1:1:1:1 147"), read(out, false));
    }

    @Test
    public void extractReads() throws Exception
    {
        // The blank line is skipped, and the trailing space after FC2:1:1:1:4 does not stop it
        // from matching. The interval then keeps only FC1:1:1:1:1's mate at 300.
        File ids = write("ids.txt", "FC1:1:1:1:1\n\nFC2:1:1:1:4 \n");
        File out = new File(dir, "out.sam");
        run(new ExtractReads(), "I=" + bam, "O=" + out, "ID_FILE=" + ids, "INTERVAL=chr1:250-350,unmapped");
        assertEquals(Arrays.asList("FC1:1:1:1:1 147", "FC2:1:1:1:4 77", "FC2:1:1:1:4 141"), read(out, false));
    }

    @Test
    public void extractReadGroups() throws Exception
    {
        File out = new File(dir, "out.sam");
        // INTERVAL=chr1 leaves out rgB's unmapped pair.
        run(new ExtractReadGroups(), "I=" + bam, "O=" + out, "READ_GROUP=rgB", "INTERVAL=chr1");
        assertEquals(Arrays.asList("FC1:2:1:1:2 97", "FC1:2:1:1:2 145"), read(out, false));
    }

    @Test
    public void convertPhred64Qualities() throws Exception
    {
        File in = write("in.sam", (HEADER + "r1 0 chr1 100 60 5M * 0 0 ACGTA @Jhhh\n").replace(' ', '\t'));
        File out = new File(dir, "out.sam");
        run(new ConvertPhred64Qualities(), "I=" + in, "O=" + out, "PLATFORM=ILLUMINA");
        String sam = text(out);
        // Phred+64 becomes Phred+33 by subtracting 31. '@' (64) is Q0 and becomes '!', 'J' (74) is
        // Q10 and becomes '+', and 'h' (104) is Q40 and becomes 'I'.
        assertEquals("r1\t0\tchr1\t100\t60\t5M\t*\t0\t0\tACGTA\t!+III", read(out, true).get(0));
        // PL is set on every header read group, including rgB, which no record here uses.
        assertEquals(true, sam.contains("@RG\tID:rgB\tLB:libB\tSM:s1\tPL:ILLUMINA"));
    }

    @Test
    public void findEnrichedRegions() throws Exception
    {
        StringBuilder sam = new StringBuilder("@HD VN:1.4 SO:coordinate\n@SQ SN:chr1 LN:1000\n@SQ SN:chr2 LN:500\n");
        // Five 10-base reads at 100 and five at 105 give depth 5 on 100-104, 10 on 105-109 and 5
        // on 110-114. The region is therefore 100-114, with mean 100 / 15 = 6.6666665.
        for (int i = 0; i < 10; i++) sam.append("a" + i + " 0 chr1 " + (i < 5 ? 100 : 105) + " 60 10M * 0 0 ACGTACGTAA IIIIIIIIII\n");
        // Read ci covers 200+i to 209+i, so depth is 5 at 205, 6 on 206-210 and 5 at 211, and
        // lower elsewhere. The mean is 40 / 7 = 5.714286.
        for (int i = 1; i <= 6; i++) sam.append("c" + i + " 16 chr2 " + (200 + i) + " 60 10M * 0 0 ACGTACGTAA IIIIIIIIII\n");
        File in = writeBam("cov.bam", sam.toString());
        File out = new File(dir, "out.txt");
        run(new FindEnrichedRegions(), "I=" + in, "O=" + out, "MINIMUM_DEPTH=5", "WINDOW_SIZE=100");
        assertEquals("chr1\t100\t114\t6.6666665\nchr2\t205\t211\t5.714286\n", text(out));

        run(new FindEnrichedRegions(), "I=" + in, "O=" + out, "MINIMUM_DEPTH=5", "WINDOW_SIZE=100", "INTERVAL=chr2");
        assertEquals("chr2\t205\t211\t5.714286\n", text(out));

        // Without O the regions are printed.
        PrintStream stdout = System.out;
        // System.out is put back in finally so that a failing run cannot leave later output going
        // into this buffer.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try
        {
            run(new FindEnrichedRegions(), "I=" + in, "MINIMUM_DEPTH=5", "WINDOW_SIZE=100", "INTERVAL=chr2");
        }
        finally
        {
            System.setOut(stdout);
        }
        assertEquals("chr2\t205\t211\t5.714286\n", printed.toString());
    }

    @Test
    public void splitBamIntoLanes() throws Exception
    {
        File summary = new File(dir, "summary.txt");
        run(new SplitBamIntoLanes(), "I=" + bam, "OUTPUT_DIR=" + dir, "OUTPUT_PREFIX=run", "SUMMARY_FILE=" + summary);
        // The lane comes from the read name, so FC1:2:... goes to run.FC1.2.bam and that file
        // holds only the rgB pair.
        assertEquals(Arrays.asList("FC1:2:1:1:2 97", "FC1:2:1:1:2 145"), read(new File(dir, "run.FC1.2.bam"), false));
        // FC2 lane 1 holds the chr2 fragment and the unmapped pair, three records in all.
        assertEquals(true, text(summary).contains("FC2\t1\t3\t0\n"));

        // Unaligned records keep their read groups, and are restored to the sequenced orientation
        // with the original qualities.
        run(new SplitBamIntoLanes(), "I=" + bam, "OUTPUT_DIR=" + dir, "SO=queryname", "INTERVAL=chr2,unmapped",
                "REMOVE_ALIGNMENT_INFO=true", "USE_ORIGINAL_BASE_QUALITIES=true");
        // The reverse-strand fragment becomes flag 4 with no position. Its bases are
        // reverse-complemented to TTACGTACGT, and its OQ qualities are reversed to JIHGFEDCBA,
        // with the OQ tag dropped. Without OUTPUT_PREFIX the file is FC2.1.bam.
        assertEquals(Arrays.asList("FC2:1:1:1:3\t4\t*\t0\t0\t*\t*\t0\t0\tTTACGTACGT\tJIHGFEDCBA\tRG:Z:rgA",
                "FC2:1:1:1:4\t77\t*\t0\t0\t*\t*\t0\t0\tACGTACGTAA\tIIIIIIIIII\tRG:Z:rgB",
                "FC2:1:1:1:4\t141\t*\t0\t0\t*\t*\t0\t0\tTTTTTCCCCC\tIIIIIIIIII\tRG:Z:rgB"), read(new File(dir, "FC2.1.bam"), true));
    }

    @Test
    public void splitBamIntoReadGroups() throws Exception
    {
        run(new SplitBamIntoReadGroups(), "I=" + bam, "OUTPUT_DIR=" + dir, "SO=queryname");
        // Each read group goes to a file named by its ID and sorted by read name.
        assertEquals(Arrays.asList("FC1:1:1:1:1 99", "FC1:1:1:1:1 147", "FC2:1:1:1:3 16"), read(new File(dir, "rgA.bam"), false));
        assertEquals(Arrays.asList("FC1:2:1:1:2 97", "FC1:2:1:1:2 145", "FC2:1:1:1:4 77", "FC2:1:1:1:4 141"),
                read(new File(dir, "rgB.bam"), false));
    }

    @Test
    public void splitSequences() throws Exception
    {
        run(new SplitSequences(), "I=" + bam, "OUTPUT_DIR=" + dir, "OUTPUT_PREFIX=b", "CHUNK_SIZE=3");
        // Seven records in chunks of three leave only the last unmapped mate for the third file.
        assertEquals(Arrays.asList("FC2:1:1:1:4 141"), read(new File(dir, "b.3.bam"), false));
        run(new SplitSequences(), "I=" + bam, "OUTPUT_DIR=" + dir, "OUTPUT_PREFIX=q", "SO=queryname");
        assertEquals(Arrays.asList("FC1:1:1:1:1 99", "FC1:1:1:1:1 147", "FC1:2:1:1:2 97", "FC1:2:1:1:2 145", "FC2:1:1:1:3 16",
                "FC2:1:1:1:4 77", "FC2:1:1:1:4 141"), read(new File(dir, "q.1.bam"), false));
        // Pairs held back until both mates are seen are still written in coordinate order.
        run(new SplitSequences(), "I=" + bam, "OUTPUT_DIR=" + dir, "OUTPUT_PREFIX=p", "EXCLUDE_UNPAIRED=true");
        assertEquals(Arrays.asList("FC1:1:1:1:1 99", "FC1:2:1:1:2 97", "FC1:1:1:1:1 147", "FC1:2:1:1:2 145", "FC2:1:1:1:4 77",
                "FC2:1:1:1:4 141"), read(new File(dir, "p.1.bam"), false));

        // Pairs go to two files, except in a chunk opened by an unpaired read.
        run(new SplitSequences(), "I=" + bam, "OUTPUT_DIR=" + dir, "OUTPUT_PREFIX=f", "CHUNK_SIZE=4", "OUTPUT_TYPE=fastq");
        // Chunk 1 holds both FC1 pairs. Their reverse-strand second reads come back
        // reverse-complemented, with /2 added. Chunk 2 opens with the fragment, so its three
        // records (12 lines) share one file.
        assertEquals("@FC1:1:1:1:1/2\nTTACGTACGT\n+\nIIIIIIIIII\n@FC1:2:1:1:2/2\nTTACGTACGT\n+\nIIIIIIIIII\n",
                text(new File(dir, "f.1.r2.fq")));
        assertEquals(12, text(new File(dir, "f.2.fq")).split("\n").length);

        File r1 = write("r1.fq", "@p1/1\nACGTA\n+\nIIIII\n@p2/1\nCCCCA\n+\nIIIIH\n@p3/1\nGGGGA\n+\nIIIIG\n");
        File r2 = write("r2.fq", "@p1/2\nTTTTA\n+\nHHHHH\n@p2/2\nAAAAC\n+\nHHHHG\n@p3/2\nGAGAG\n+\nHHHHF\n");
        // Chunk 1 holds p1 and p2 and chunk 2 holds p3. READ1_TRIM=1 drops the first base and
        // quality of each first read, so GGGGA/IIIIG becomes GGGA/IIIG.
        run(new SplitSequences(), "I=" + r1, "INPUT2=" + r2, "OUTPUT_DIR=" + dir, "OUTPUT_PREFIX=z", "CHUNK_SIZE=4",
                "OUTPUT_TYPE=compressedfastq", "READ1_TRIM=1");
        assertEquals("@p3/1\nGGGA\n+\nIIIG", IOUtil.readFully(IOUtil.openFileForReading(new File(dir, "z.2.r1.fq.gz"))));
    }
}
