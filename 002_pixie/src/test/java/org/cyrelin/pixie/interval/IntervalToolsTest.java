/*
 * Runs two interval tools end to end on small tab-separated files in a temporary folder. One adds
 * to each input location a column naming the annotations it overlaps. The other spreads BED
 * intervals over numbered files so that no file holds two overlapping intervals. Each test checks
 * the exit status and the exact output text.
 */
package org.cyrelin.pixie.interval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IntervalToolsTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the text as UTF-8 under the folder root, replacing any earlier file of that name.
     */
    private File write(String name, String text) throws IOException {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void annotatesEachLocationWithOverlappingAnnotations() throws Exception {
        File input = write("loc.txt", "chrom\tstart\tend\tid\nchr1\t100\t200\tv1\nchr1\t500\t600\nchr2\t50\t60\tv3\nchr1\t100\t200\tv1b\n");
        File annotations = write("ann.txt", "#c\nchr1\t150\t160\tG1\nchr1\t190\t300\tG2\nchr1\t180\t195\tG1\nchr2\t61\t70\tG3\n");
        File output = new File(folder.getRoot(), "out.txt");

        // Batches of two annotation locations take the batched overlap search.
        int status = new AnnotateGenomicLocations().instanceMain(new String[] {
            "INPUT=" + input, "INPUT_HEADER_LINES=1", "ANNOTATION_FILE=" + annotations,
            "ANNOTATION_HEADER_LINE_REGEX=#.*", "ANNOTATION_COLUMN=4", "ANNOTATION_HEADER=genes",
            "ANNOTATION_VALUE=hit", "PADDING=1", "MAX_RECORDS_IN_RAM=2", "OUTPUT=" + output, "QUIET=true" });

        assertEquals(0, status);
        // The header gains the ANNOTATION_HEADER column, and each matched row gets
        // ANNOTATION_VALUE then each distinct name it meets, so v1 meets G1 twice and G2 once and
        // gets hit,G1,G2. chr1 500-600 meets nothing, and its missing id stays an empty field. v3
        // ends at 60, so only PADDING=1 lets it reach G3 at 61.
        assertEquals("chrom\tstart\tend\tid\tgenes\n"
            + "chr1\t100\t200\tv1\thit,G1,G2\n"
            + "chr1\t500\t600\t\t\n"
            + "chr2\t50\t60\tv3\thit,G3\n"
            + "chr1\t100\t200\tv1b\thit,G1,G2\n", read(output));
    }

    @Test
    public void splitsIntervalsIntoNonOverlappingBedFiles() throws Exception {
        File input = write("iv.bed", "track name=x\nchr1\t0\t100\ta\t0\t-\nchr1\t50\t150\tb\nchr1\t120\t200\nchr1\t160\t300\tc\nchr2\t10\t20\td\n");
        String prefix = new File(folder.getRoot(), "list").getPath();

        int status = new CreateNonOverlappingIntervalLists().instanceMain(new String[] {
            "INPUT=" + input, "OUTPUT_PREFIX=" + prefix, "QUIET=true" });

        assertEquals(0, status);
        // b and c (150 < 160) share the first file, and a and 120-200 (100 ≤ 120) share the
        // second. Named lines gain score 0 and strand +, while the three-column line stays as it
        // is.
        assertEquals("chr1\t50\t150\tb\t0\t+\nchr1\t160\t300\tc\t0\t+\nchr2\t10\t20\td\t0\t+\n", read(new File(prefix + "1.bed")));
        assertEquals("chr1\t0\t100\ta\t0\t-\nchr1\t120\t200\n", read(new File(prefix + "2.bed")));
        assertFalse(new File(prefix + "3.bed").exists());
    }
}
