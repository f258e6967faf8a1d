/*
 * Runs the structural-variant tools on the tumour and normal BAMs that SvTestBams.write puts in a
 * temporary folder, and compares their text and BAM outputs with exact expected strings. writeBams
 * runs before every test, so each test starts from freshly written files and a rebuilt input
 * prefix. The discordant-pair test also writes a sample sheet and a hand-built SAM file, to check
 * which reads are picked for the output BAM when a read has a supplementary part. Cluster files
 * are compared from their second line on, so the wording of the header line does not affect the
 * checks.
 */
package org.cyrelin.pixie.sv;

import static org.junit.Assert.assertEquals;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReaderFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SvToolsTest
{
    /**
     * A new empty folder is made for each test and deleted afterwards, so output from one test
     * never reaches another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File dir;
    private String input;

    @Before
    public void writeBams()
    {
        dir = folder.getRoot();
        SvTestBams.write(dir);
        // Two I= options, tumour first; every tool call below reuses this prefix through args.
        input = "I=" + new File(dir, "tumour.bam") + " I=" + new File(dir, "normal.bam");
    }

    private String[] args(String options)
    {
        // Splitting on single spaces means no folder path or option value may contain a space.
        return (input + " " + options).split(" ");
    }

    private String read(String name) throws Exception
    {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void clustersDiscordantReadPairs() throws Exception
    {
        // One tab-separated line each for libT and libN; only the first run below is given this
        // sheet.
        Files.write(new File(dir, "sheet.txt").toPath(), "libT\t1000\nlibN\t1000\n".getBytes(StandardCharsets.UTF_8));
        // MAX_RECORDS_IN_RAM=1 makes every sort spill its records through the codecs.
        assertEquals(0, new ClusterDiscordantReadPairs().instanceMain(args("O=" + dir + "/c.txt OUTPUT_READS=" + dir
                + "/r.txt OUTPUT_BAM=" + dir + "/p.bam SAMPLE_SHEET=" + dir + "/sheet.txt CASE_SAMPLE=tumour MAX_RECORDS_IN_RAM=1")));
        // The deletion row is kept in a variable so the MIN_CLUSTER_SIZE=3 run can be checked
        // against a trimmed copy. Its value 3871 equals 5000 - 1129.
        String del = "1\tDEL\t4\tchr1\t1000\t1129\t+\t4\t1\tchr1\t5000\t5129\t-\t4\t1\t3871\tnormal=1,tumour=3\t3\t1\n";
        assertEquals(del + "2\tDIF\t2\tchr1\t20000\t20119\t+\t2\t1\tchr2\t3000\t3129\t-\t2\t1\t\ttumour=2\t2\t\n",
                read("c.txt").substring(read("c.txt").indexOf('\n') + 1));
        assertEquals("1\ttumour\tT\td1\tchr1\t1000\t+\tchr1\t5000\t-\n1\ttumour\tT\td2\tchr1\t1010\t+\tchr1\t5010\t-\n"
                + "1\ttumour\tT\td3\tchr1\t1020\t+\tchr1\t5020\t-\n1\tnormal\tN\td4\tchr1\t1030\t+\tchr1\t5030\t-\n"
                + "2\ttumour\tT\tt1\tchr1\t20000\t+\tchr2\t3000\t-\n2\ttumour\tT\tt2\tchr1\t20020\t+\tchr2\t3030\t-\n", read("r.txt"));
        // The expected names follow coordinate order: the d first ends at 1000 to 1030, their
        // mates at 5000 to 5030, then t1 and t2 on chr1 and their mates on chr2.
        assertEquals("d1 d2 d3 d4 d1 d2 d3 d4 t1 t2 t1 t2", SvTestBams.names(new File(dir, "p.bam")));
        // Without the sample sheet w1, w2 (insert 800) are discordant too, but no cluster has 3 pairs except the deletion.
        assertEquals(0, new ClusterDiscordantReadPairs().instanceMain(args("O=" + dir + "/c3.txt MIN_CLUSTER_SIZE=3")));
        // In this run the deletion row is expected without its last two columns, so del loses its
        // final five characters (tab, 3, tab, 1, newline) and a newline is added back.
        assertEquals(del.substring(0, del.length() - 5) + "\n", read("c3.txt").substring(read("c3.txt").indexOf('\n') + 1));
        // e1's supplementary part is paired with e1's mate too, so the mate is picked twice for the BAM.
        String bases = new String(new char[100]).replace('\0', 'A') + " " + new String(new char[100]).replace('\0', 'I');
        String sam = "@HD VN:1.4 SO:coordinate\n@SQ SN:chr1 LN:100000\n@RG ID:E SM:e LB:libE\n";
        for (String record : new String[] { "e1 97 1000 100M 5000 4100", "e1 2145 1005 50S50M 5000 4095", "e2 97 1010 100M 5010 4100",
                "e3 97 1020 100M 5020 4100", "e1 145 5000 100M 1000 -4100", "e2 145 5010 100M 1010 -4100", "e3 145 5020 100M 1020 -4100" })
            sam += record.replaceFirst(" (\\d+) (\\d+) (\\S+)", " $1 chr1 $2 60 $3 =") + " " + bases + " RG:Z:E\n";
        // Every space, in the header lines as well as the records, becomes the tab that SAM text
        // needs.
        Files.write(new File(dir, "e.sam").toPath(), sam.replace(' ', '\t').getBytes(StandardCharsets.UTF_8));
        // This run has only the SAM input, the cluster file and the BAM; it gets no sample sheet
        // and no case sample.
        assertEquals(0, new ClusterDiscordantReadPairs().instanceMain(("I=" + dir + "/e.sam O=" + dir + "/e.txt OUTPUT_BAM=" + dir + "/e.bam").split(" ")));
        assertEquals("e1 e1 e2 e3 e1 e2 e3", SvTestBams.names(new File(dir, "e.bam")));
    }

    @Test
    public void clustersSplitReads() throws Exception
    {
        assertEquals(0, new ClusterSplitReads().instanceMain(args("O=" + dir + "/c.txt OUTPUT_READS=" + dir
                + "/r.txt OUTPUT_BAM=" + dir + "/s.bam")));
        // The fifteenth column, 9941, equals 40000 - 30059.
        assertEquals("1\t2\tchr1\t30059\t30059\t255.00\t2\t1\tchr1\t40000\t40000\t20.00\t2\t1\t9941\ttumour=2\n",
                read("c.txt").substring(read("c.txt").indexOf('\n') + 1));
        assertEquals("1\ttumour\tT\ts1\tchr1\t30000\t30059\tchr1\t40000\t40000\n"
                + "1\ttumour\tT\ts2\tchr1\t30002\t30059\tchr1\t40000\t40000\n", read("r.txt"));
        assertEquals("s1 s2 s1 s2 s1 s2", SvTestBams.names(new File(dir, "s.bam")));
        // Without case samples the supplementary parts (MAPQ 20) are filtered too.
        assertEquals(0, new ClusterSplitReads().instanceMain(args("O=" + dir + "/c30.txt MIN_MAPPING_QUALITY=30")));
        assertEquals("", read("c30.txt").substring(read("c30.txt").indexOf('\n') + 1));
    }

    @Test
    public void extractsClippedAndUnmappedReads() throws Exception
    {
        assertEquals(0, new ExtractClippedAndUnmappedReads().instanceMain(args("O=" + dir + "/x.bam")));
        assertEquals("c1 c1 s1 s1 s2 s2 u1 u1", SvTestBams.names(new File(dir, "x.bam")));
        // The split reads come out with their real mates, not with their own supplementary parts.
        StringBuilder mates = new StringBuilder();
        // Flags 99 and 147 are the first and second ends of a properly paired pair, and each s
        // record's mate start points at the other end.
        for (SAMRecord record : SamReaderFactory.makeDefault().open(new File(dir, "x.bam")))
            if (record.getReadName().startsWith("s"))
                mates.append(record.getFlags()).append(':').append(record.getMateAlignmentStart()).append(' ');
        assertEquals("99:30200 147:30000 99:30200 147:30002 ", mates.toString());
    }

    @Test
    public void extractsAberrantReadPairs() throws Exception
    {
        assertEquals(0, new ExtractAberrantReadPairs().instanceMain(args("O=" + dir
                + "/x.bam INCLUDE_CLIPPED=true INCLUDE_ONE_END_UNMAPPED=true")));
        // With both include options the expected reads are the clipped, unmapped and split reads
        // of the previous test plus the discordant d and t pairs.
        assertEquals("c1 c1 d1 d1 d2 d2 d3 d3 d4 d4 s1 s1 s2 s2 t1 t1 t2 t2 u1 u1", SvTestBams.names(new File(dir, "x.bam")));
    }
}
