/*
 * Compares two indexed FASTA references: it reads an optional name mapping, checks both sequence
 * dictionaries to find the sequences the files share, then compares each shared sequence in chunks
 * and logs length mismatches, base differences or case-only differences. The mapping must be
 * loaded before any comparison, because both comparison steps translate file-1 names through it.
 * The exit code is 1 only when a dictionary is missing; any other difference is only logged and
 * still gives 0.
 */
package org.cyrelin.pixie.fasta;

import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.reference.ReferenceSequenceFile;
import htsjdk.samtools.reference.ReferenceSequenceFileFactory;
import htsjdk.samtools.util.IOUtil;
import htsjdk.samtools.util.Log;
import htsjdk.samtools.util.RuntimeIOException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyrelin.pixie.util.CommandLineProgram;

import picard.cmdline.Option;
import picard.cmdline.Usage;

/**
 * Command-line program to compare two indexed FASTA reference sequences in order to determine if their bases are identical,
 * reporting sequences that match only when case is ignored.
 * Both files are required to have their own sequence dictionary (.dict file) in order to assist the matching process.
 *
 */
public class CompareReferenceSequences extends CommandLineProgram
{
    @Usage
    public String USAGE =
        getStandardUsagePreamble()
        + "Compares reference sequences from two indexed FASTA files.\n";

    @Option(doc="The first indexed FASTA file.")
    public File INPUT1;

    @Option(doc="The second indexed FASTA file.")
    public File INPUT2;

    @Option(doc="File containing a mapping of names of reference sequences.", optional=true)
    private File NAME_MAPPING;

    /**
     * Maps file-1 names to file-2 names; nameMapping2 holds the same pairs reversed. If a name
     * repeats in the mapping file, its later line overwrites the earlier one.
     */
    private Map<String,String> nameMapping1 = new HashMap<String,String>();
    private Map<String,String> nameMapping2 = new HashMap<String,String>();

    private final Log log = Log.getInstance(CompareReferenceSequences.class);

    public static void main(String[] args)
    {
        new CompareReferenceSequences().instanceMainWithExit(args);
    }

    protected int run()
    {
        // Must run first, since both compareSequenceDictionaries and compareReferenceSequence look
        // names up in the mappings it fills.
        readNameMapping();

        ReferenceSequenceFile ref1 = ReferenceSequenceFileFactory.getReferenceSequenceFile(INPUT1);
        ReferenceSequenceFile ref2 = ReferenceSequenceFileFactory.getReferenceSequenceFile(INPUT2);

        List<String> referenceSequenceNames = compareSequenceDictionaries(ref1, ref2);
        // Null means a dictionary was missing; mismatched totals or unique sequences still return
        // a list.
        if (referenceSequenceNames == null) {
            return 1;
        }

        for (String name : referenceSequenceNames) {
            compareReferenceSequence(name, ref1, ref2);
        }

        return 0;
    }

    private void readNameMapping()
    {
        if (NAME_MAPPING == null) return;

        try {
            BufferedReader reader = IOUtil.openFileForBufferedReading(NAME_MAPPING);
            String line = null;

            while ( (line = reader.readLine()) != null) {
                // Lines without exactly two tab-separated fields are skipped; "chr1\t" splits to
                // one field, because split drops trailing empty strings.
                String[] fields = line.split("\t");
                if (fields.length != 2) continue;
                String name1 = fields[0].trim();
                String name2 = fields[1].trim();
                if (name1.isEmpty() || name2.isEmpty()) continue;
                // For a line "chr1\t1", this stores chr1→1 here and 1→chr1 in the reverse map.
                nameMapping1.put(name1, name2);
                nameMapping2.put(name2, name1);
            }

            reader.close();

        } catch (IOException e) {
            throw new RuntimeIOException(e);
        }
    }

    private List<String> compareSequenceDictionaries(ReferenceSequenceFile ref1, ReferenceSequenceFile ref2)
    {
        List<String> referenceSequenceNames = new ArrayList<String>();

        SAMSequenceDictionary dict1 = ref1.getSequenceDictionary();
        SAMSequenceDictionary dict2 = ref2.getSequenceDictionary();
        if (dict1 == null || dict2 == null) {
            log.error("Missing sequence dictionary for one or both input reference FASTA files.");
            return null;
        }
        // Differing totals are only reported; matching of sequences by name still goes ahead.
        if (dict1.getReferenceLength() != dict2.getReferenceLength()) {
            log.info("Reference sequences have different lengths");
            log.info("Reference 1: " + dict1.getReferenceLength());
            log.info("Reference 2: " + dict2.getReferenceLength());
        } else {
            log.info("Reference length: " + dict1.getReferenceLength());
        }

        List<SAMSequenceRecord> sequences1 = dict1.getSequences();
        List<SAMSequenceRecord> sequences2 = dict2.getSequences();
        if (sequences1.size() != sequences2.size()) {
            log.info("Reference sequence files have different numbers of sequences");
            log.info("Reference 1: " + sequences1.size());
            log.info("Reference 2: " + sequences2.size());
        } else {
            log.info("Reference sequences: " + sequences1.size());
        }

        Set<String> names2 = new HashSet<String>();
        for (SAMSequenceRecord sequence2 : sequences2) {
            String name2 = sequence2.getSequenceName();
            names2.add(name2);
        }

        for (SAMSequenceRecord sequence1 : sequences1) {
            String name1 = sequence1.getSequenceName();
            // A name absent from the mapping is looked up unchanged in file 2.
            String name2 = nameMapping1.get(name1);
            if (name2 == null) {
                name2 = name1;
            }
            if (names2.contains(name2)) {
                // The list holds file-1 names in file-1 dictionary order, and
                // compareReferenceSequence expects file-1 names.
                referenceSequenceNames.add(name1);
            } else {
                log.info("Unique to file 1: " + name1);
            }
        }

        for (SAMSequenceRecord sequence2 : sequences2) {
            String name2 = sequence2.getSequenceName();
            // Since the list holds file-1 names, each file-2 name is translated back before the
            // check, so a mapped pair is not reported as unique.
            String name1 = nameMapping2.get(name2);
            if (name1 == null) {
                name1 = name2;
            }
            if (!referenceSequenceNames.contains(name1)) {
                log.info("Unique to file 2: " + name2);
            }
        }

        return referenceSequenceNames;
    }

    private void compareReferenceSequence(String name, ReferenceSequenceFile ref1, ReferenceSequenceFile ref2)
    {
        String name1 = name;
        // getSequence cannot miss here: the name came from dict1, and its file-2 counterpart was
        // confirmed present in names2.
        int length1 = ref1.getSequenceDictionary().getSequence(name1).getSequenceLength();

        String name2 = nameMapping1.get(name1);
        if (name2 == null) {
            name2 = name1;
        }
        int length2 = ref2.getSequenceDictionary().getSequence(name2).getSequenceLength();

        // A length mismatch ends the check for this sequence before any bases are read.
        if (length1 != length2) {
            log.info("Reference sequence " + name + " has different lengths");
            return;
        }

        int length = length1;

        log.info("Comparing sequences for " + name + ", length " + length);

        boolean caseDiffers = false;

        int chunkSize = 10000;
        // Positions are 1-based and inclusive; for length 25000 the chunks are 1–10000,
        // 10001–20000 and 20001–25000.
        for (int start = 1; start <= length; start += chunkSize) {

            int stop = Math.min(start + chunkSize - 1, length);

            String seq1 = new String(ref1.getSubsequenceAt(name1, start, stop).getBases());
            String seq2 = new String(ref2.getSubsequenceAt(name2, start, stop).getBases());

            if (!seq1.equals(seq2)) {

                // A case-only difference does not stop the loop, since a later chunk may still
                // differ in bases, and then only "Sequences differ" is logged.
                if (seq1.toLowerCase().equals(seq2.toLowerCase())) {
                    caseDiffers = true;
                } else {
                    log.info("Sequences differ for " + name);
                    return;
                }

            }
        }

        // Identical sequences log nothing beyond the "Comparing" line.
        if (caseDiffers) {
            log.info("Sequences match but with differing case for " + name);
        }
    }
}
