/*
 * Builds a reference with a known repeat and a BAM of four discordant pairs, then clusters the
 * pairs with ClusterDiscordantReadPairs. It runs CheckForNormalReadPairMapping on those clusters,
 * using a BLAT client and the reference directory. It checks that the cluster whose reads also map
 * as normal pairs lists them, and that only their records reach the output BAM.
 */
package org.cyrelin.pixie.sv;

import static org.junit.Assert.assertEquals;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordSetBuilder;
import htsjdk.samtools.SAMSequenceRecord;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CheckForNormalReadPairMappingTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * chr1 (4000 random bases) repeats 1301-1500 at 3001-3200. Pairs p1, p2 (+ at 1001/1011, - at
     * 3001/3011 in the repeat; p2's first read has one mismatch) also map as normal pairs with the
     * second read at 1301/1311; q1, q2 (+ at 201/211, - at 2001/2011) map only as in the BAM.
     * BLAT is the gfClient stand-in in stubs/.
     */
    @Test
    public void findsNormalMappingsOfClusteredDiscordantPairs() throws Exception
    {
        File dir = folder.getRoot();
        File refDir = folder.newFolder("ref");
        char[] bases = new char[4000];
        // The fixed seed makes the 4000 bases the same on every run, which keeps the expected
        // lines stable.
        Random random = new Random(11);
        for (int i = 0; i < bases.length; i++)
            bases[i] = "ACGT".charAt(random.nextInt(4));
        // Copies 0-based 1300-1499 to 3000-3199, so reads at 3001 and 3011 also match 1301 and
        // 1311.
        System.arraycopy(bases, 1300, bases, 3000, 200);
        String ref = new String(bases);
        Files.write(new File(refDir, "chr1.fa").toPath(), (">chr1\n" + ref + "\n").getBytes(StandardCharsets.UTF_8));

        SAMFileHeader header = new SAMFileHeader();
        header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
        header.addSequence(new SAMSequenceRecord("chr1", 4000));
        SAMReadGroupRecord readGroup = new SAMReadGroupRecord("rg1");
        readGroup.setSample("s1");
        readGroup.setLibrary("lib1");
        SAMRecordSetBuilder builder = new SAMRecordSetBuilder(true, SAMFileHeader.SortOrder.coordinate);
        builder.setHeader(header);
        builder.setReadGroup(readGroup);
        builder.setReadLength(100);
        String[] names = { "p1", "p2", "q1", "q2" };
        int[][] starts = { { 1001, 3001 }, { 1011, 3011 }, { 201, 2001 }, { 211, 2011 } };
        for (int i = 0; i < names.length; i++)
        {
            // Each pair has a forward first read and a reverse second read, both 100M.
            List<SAMRecord> pair = builder.addPair(names[i], 0, starts[i][0], starts[i][1], false, false, "100M", "100M", false, true, 30);
            for (SAMRecord record : pair)
            {
                // Bases are taken from the reference at the 1-based start converted to 0-based, so
                // every read matches exactly except p2's first read, whose base 50 is changed.
                char[] read = ref.substring(record.getAlignmentStart() - 1, record.getAlignmentStart() + 99).toCharArray();
                if (i == 1 && record.getFirstOfPairFlag())
                    read[50] = read[50] == 'A' ? 'C' : 'A';
                record.setReadString(new String(read));
            }
        }
        File bam = new File(dir, "reads.bam");
        SAMFileWriter writer = new SAMFileWriterFactory().setCreateIndex(true).makeBAMWriter(builder.getHeader(), false, bam);
        for (SAMRecord record : builder)
            writer.addAlignment(record);
        writer.close();

        assertEquals(0, new ClusterDiscordantReadPairs().instanceMain(new String[] { "I=" + bam, "O=" + dir + "/c.txt" }));
        File client = new File("../stubs/gfClient").getAbsoluteFile();
        assertEquals(0, new CheckForNormalReadPairMapping().instanceMain(new String[] { "I=" + bam,
                "INPUT_SV=" + dir + "/c.txt", "SV_FILE_INCLUDES_ID_COLUMN=true", "OUTPUT_SV=" + dir + "/n.txt",
                "O=" + dir + "/n.bam", "BLAT_CLIENT_PATH=" + client, "BLAT_SEQ_DIR=" + refDir }));

        String[] lines = new String(Files.readAllBytes(new File(dir, "n.txt").toPath()), StandardCharsets.UTF_8).split("\n");
        // There is a header line and one line per cluster.
        assertEquals(3, lines.length);
        // In the q cluster, 1691 is 2001 - 310, and the read-name column is empty.
        assertEquals("1\tDEL\t2\tchr1\t201\t310\t+\t2\t1\tchr1\t2001\t2110\t-\t2\t1\t1691\ts1=2"
                + "\t2\t2\t200.00\t0.00\t200.00\t0.00\t0\t\t\t\t\t", lines[1]);
        // In the p cluster, 1891 is 3001 - 1110, and p1 and p2 are listed.
        assertEquals("2\tDEL\t2\tchr1\t1001\t1110\t+\t2\t1\tchr1\t3001\t3110\t-\t2\t1\t1891\ts1=2"
                + "\t2\t2\t199.00\t1.00\t200.00\t0.00\t2\t199.00\t1.00\t200.00\t0.00\tp1 p2", lines[2]);
        // n.bam holds both records of p1 and of p2.
        assertEquals("p1 p2 p1 p2", SvTestBams.names(new File(dir, "n.bam")));
    }
}
