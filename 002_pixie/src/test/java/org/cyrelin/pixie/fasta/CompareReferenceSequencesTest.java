/*
 * Writes tiny FASTA files with matching .fai index and .dict files into a temporary folder, then
 * runs CompareReferenceSequences on two of them through instanceMain. The tool's stderr is
 * captured and searched for the messages expected for sequences that are unique, identical,
 * differing only in case or differing.
 */
package org.cyrelin.pixie.fasta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CompareReferenceSequencesTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Writes an indexed FASTA with its dictionary; each sequence is on one line. */
    private File fasta(String name, String... sequences) throws IOException {
        StringBuilder fasta = new StringBuilder();
        StringBuilder index = new StringBuilder();
        StringBuilder dict = new StringBuilder("@HD\tVN:1.4\n");
        for (int i = 0; i < sequences.length; i += 2) {
            fasta.append('>').append(sequences[i]).append('\n');
            int length = sequences[i + 1].length();
            // Index columns are name, length, offset of the first base, bases per line and bytes
            // per line; fasta.length() is read after the header is appended, so for ">chr1\n" the
            // offset is 6, and a 14-base line gives 14 and 15.
            index.append(sequences[i] + "\t" + length + "\t" + fasta.length() + "\t" + length + "\t" + (length + 1) + "\n");
            // Dictionary lines give each sequence's name and length, following the @HD header.
            dict.append("@SQ\tSN:" + sequences[i] + "\tLN:" + length + "\n");
            fasta.append(sequences[i + 1]).append('\n');
        }
        File file = new File(folder.getRoot(), name + ".fa");
        Files.write(file.toPath(), fasta.toString().getBytes(StandardCharsets.US_ASCII));
        Files.write(new File(folder.getRoot(), name + ".fa.fai").toPath(), index.toString().getBytes(StandardCharsets.US_ASCII));
        Files.write(new File(folder.getRoot(), name + ".dict").toPath(), dict.toString().getBytes(StandardCharsets.US_ASCII));
        return file;
    }

    @Test
    public void reportsMatchingDifferingAndUniqueSequences() throws Exception {
        // chr1 and "1" hold the same bases, chr2 differs only in letter case, chr3 differs in its
        // last base, and chr4 and chrX each appear in one file only.
        File ref1 = fasta("r1", "chr1", "ACGTACGTACGTAC", "chr2", "AAAACCCC", "chr3", "GGGG", "chr4", "TTTT");
        File ref2 = fasta("r2", "1", "ACGTACGTACGTAC", "chr2", "aaaaCCCC", "chr3", "GGGA", "chrX", "TT");
        File mapping = new File(folder.getRoot(), "map.txt");
        // The tab-separated mapping pairs chr1 with sequence 1 in the second file, so neither is
        // reported as unique.
        Files.write(mapping.toPath(), "chr1\t1\n".getBytes(StandardCharsets.US_ASCII));

        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        int status;
        try {
            // The tool's messages are read from stderr; finally restores the original stream even
            // if instanceMain throws, so later tests still print normally.
            System.setErr(new PrintStream(log, true));
            status = new CompareReferenceSequences().instanceMain(new String[] {
                "INPUT1=" + ref1, "INPUT2=" + ref2, "NAME_MAPPING=" + mapping, "QUIET=true" });
        } finally {
            System.setErr(err);
        }

        String output = log.toString();
        // The captured log is the assertion message, so any failing check shows the tool's full
        // output.
        assertEquals(output, 0, status);
        assertTrue(output, output.contains("Unique to file 1: chr4\n"));
        assertTrue(output, output.contains("Unique to file 2: chrX\n"));
        assertFalse(output, output.contains("Unique to file 1: chr1\n"));
        // 14 is the length of the chr1 sequence written above.
        assertTrue(output, output.contains("Comparing sequences for chr1, length 14\n"));
        assertFalse(output, output.contains("differ for chr1"));
        assertTrue(output, output.contains("Sequences match but with differing case for chr2\n"));
        assertTrue(output, output.contains("Sequences differ for chr3\n"));
    }
}
