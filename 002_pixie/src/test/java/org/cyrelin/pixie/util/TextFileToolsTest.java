/*
 * Runs the merge and split text tools on small files in a temporary folder and compares the whole
 * output text. The merge test shows which regex-matched header lines are kept from each input. The
 * split test shows that every chunk repeats both the counted header lines and the regex-matched
 * ones.
 */
package org.cyrelin.pixie.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TextFileToolsTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File write(String name, String text) throws IOException {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void mergesFilesWithHeaderLinesFoundByRegex() throws Exception {
        // The expected output keeps a's #late line, though it matches the regex and comes after
        // data, while b's matching lines ##v2 and #name are dropped.
        File a = write("a.txt", "##v1\n#name\tv\na\t1\n#late\n");
        File b = write("b.txt", "##v2\n#name\tv\nb\t2\n");
        File merged = new File(folder.getRoot(), "m.txt");

        int status = new MergeTextFiles().instanceMain(new String[] {
            "INPUT=" + a, "INPUT=" + b, "OUTPUT=" + merged, "HEADER_LINE_REGEX=#.*", "QUIET=true" });

        assertEquals(0, status);
        assertEquals("##v1\n#name\tv\na\t1\n#late\nb\t2\n", read(merged));
    }

    @Test
    public void splitsIntoChunksEachWithTheHeaderLines() throws Exception {
        File input = write("s.txt", "#h\nname\n1\n2\n3\n4\n5\n");
        File dir = folder.newFolder("out");

        // HEADER_LINES=1 takes #h and the regex takes name, so both head every chunk; five data
        // lines with CHUNK_SIZE=2 give chunks of 2, 2 and 1, numbered from 1.
        int status = new SplitTextFile().instanceMain(new String[] {
            "INPUT=" + input, "OUTPUT_DIR=" + dir, "OUTPUT_PREFIX=part", "HEADER_LINES=1",
            "HEADER_LINE_REGEX=name", "CHUNK_SIZE=2", "QUIET=true" });

        assertEquals(0, status);
        assertEquals("#h\nname\n1\n2\n", read(new File(dir, "part1.txt")));
        assertEquals("#h\nname\n3\n4\n", read(new File(dir, "part2.txt")));
        assertEquals("#h\nname\n5\n", read(new File(dir, "part3.txt")));
        // No extra empty chunk is written after the data runs out.
        assertFalse(new File(dir, "part4.txt").exists());
    }
}
