/*
 * Tests three SAM tools on tiny coordinate-sorted SAM files that share one header, with chr1 of
 * 1000 and chr2 of 500 bases. The tools cut the reference into equal BED regions, list reads whose
 * duplicate flag differs between two files, and count pairs whose unmapped flags disagree. The
 * last tool runs in its own JVM through the command-line entry point, so its log is read from the
 * process output.
 */
package org.cyrelin.pixie.sam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.cyrelin.pixie.util.CommandLineProgram;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SamInspectionToolsTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final String HEADER = "@HD\tVN:1.4\tSO:coordinate\n@SQ\tSN:chr1\tLN:1000\n@SQ\tSN:chr2\tLN:500\n@RG\tID:rg1\tLB:lib1\tSM:s1\n";

    /**
     * Each record string gives the first nine SAM fields separated by spaces, which become tabs.
     * Every record gets the same four-base sequence, qualities and rg1 read group, so each CIGAR
     * must cover four bases.
     */
    private File sam(String name, String... records) throws IOException {
        StringBuilder text = new StringBuilder(HEADER);
        for (String record : records) {
            text.append(record.replace(' ', '\t')).append("\tACGT\tIIII\tRG:Z:rg1\n");
        }
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.US_ASCII));
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void writesEqualRegionsOfTheReferenceAsBedFiles() throws Exception {
        File input = sam("h.sam");
        String prefix = new File(folder.getRoot(), "reg").getPath();

        int status = new CreateReferenceSequenceRegions().instanceMain(new String[] {
            "INPUT=" + input, "OUTPUT_PREFIX=" + prefix, "NUMBER_OF_REGIONS=4", "QUIET=true" });

        assertEquals(0, status);
        // The 1500 reference bases split into four regions of 375: chr1 0-375, then 375-750, then
        // chr1 750-1000 plus chr2 0-125 (250 + 125), then chr2 125-500.
        assertEquals("chr1\t0\t375\n", read(new File(prefix + ".1.bed")));
        assertEquals("chr1\t750\t1000\nchr2\t0\t125\n", read(new File(prefix + ".3.bed")));
        assertEquals("chr2\t125\t500\n", read(new File(prefix + ".4.bed")));
        assertFalse(new File(prefix + ".5.bed").exists());
    }

    @Test
    public void writesRecordsWhoseDuplicateFlagsDiffer() throws Exception {
        File sam1 = sam("d1.sam", "r1 0 chr1 100 60 4M * 0 0", "r2 1024 chr1 100 60 4M * 0 0", "r3 1024 chr2 50 60 4M * 0 0");
        File sam2 = sam("d2.sam", "r1 1024 chr1 100 60 4M * 0 0", "r2 1024 chr1 100 60 4M * 0 0", "r3 0 chr2 50 60 4M * 0 0");
        File output = new File(folder.getRoot(), "diff.txt");

        int status = new CompareDuplicates().instanceMain(new String[] {
            "INPUT1=" + sam1, "INPUT2=" + sam2, "OUTPUT=" + output, "QUIET=true" });

        assertEquals(0, status);
        // r1 has flag 1024 only in d2 and r3 only in d1, so each line names the file where the
        // flag is set. r2 is flagged in both files and is not listed.
        assertEquals("d2.sam\tr1\tchr1:100\nd1.sam\tr3\tchr2:50\n", read(output));
    }

    @Test
    public void countsPairsWithMismatchedUnmappedFlags() throws Exception {
        // p2's first read says its mate is mapped, but the mate is unmapped; p3's mates are apart.
        File input = sam("m.sam", "p1 99 chr1 100 60 4M = 200 104", "p3 73 chr1 300 60 4M = 300 0",
            "p1 147 chr1 200 60 4M = 100 -104", "p2 65 chr1 400 60 4M = 500 0",
            "p2 133 chr1 400 0 * = 400 0", "p3 133 chr1 300 0 * = 300 0");
        File tmp = folder.newFolder("tmp");

        // The tool reports through its class-wide log, so it is run as the pixie start runs it.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), CommandLineProgram.class.getName(),
            "FindMateMappedMismatches", "INPUT=" + input, "TMP_DIR=" + tmp, "QUIET=true").redirectErrorStream(true).start();
        String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);

        assertEquals(output, 0, process.waitFor());
        // p2's flag 65 lacks the mate-unmapped bit 8, yet its mate's flag 133 has the unmapped bit
        // 4, which gives the one mismatch. p3's flag 73 sets bit 8 and matches its mate. TMP_DIR
        // must be empty again after the run.
        assertTrue(output, output.contains("6 records; 3 pairs; 1 mismatches of unmapped flags\n"));
        assertEquals(0, tmp.list().length);
    }
}
