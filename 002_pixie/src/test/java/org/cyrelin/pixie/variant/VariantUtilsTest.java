package org.cyrelin.pixie.variant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.reference.IndexedFastaSequenceFile;

import org.cyrelin.pixie.sam.Coverage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VariantUtilsTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void findsVariantPositionsInCoverageFromIndexedBam() throws Exception {
        File fasta = new File(folder.getRoot(), "ref.fa");
        Files.write(fasta.toPath(), ">chr1\nACGTACGTACGTACGTACGT\n".getBytes(StandardCharsets.US_ASCII));
        Files.write(new File(folder.getRoot(), "ref.fa.fai").toPath(), "chr1\t20\t6\t20\t21\n".getBytes(StandardCharsets.US_ASCII));

        SAMFileHeader header = new SAMFileHeader();
        header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
        header.addSequence(new SAMSequenceRecord("chr1", 20));
        File bam = new File(folder.getRoot(), "reads.bam");
        SAMFileWriter writer = new SAMFileWriterFactory().setCreateIndex(true).makeBAMWriter(header, true, bam);
        // Reference 5-12 is ACGTACGT: two reads have T for G at 7 (one with a low quality base
        // there), one matches, one has a deletion at 9, and one has no stored sequence.
        String[][] reads = { { "8M", "ACTTACGT", "IIIIIIII" }, { "8M", "ACTTACGT", "II#IIIII" },
                             { "8M", "ACGTACGT", "IIIIIIII" }, { "4M1D3M", "ACGTCGT", "IIIIIII" }, { "8M", "*", "*" } };
        for (int i = 0; i < reads.length; i++) {
            SAMRecord record = new SAMRecord(header);
            record.setReadName("r" + i);
            record.setReferenceName("chr1");
            record.setAlignmentStart(5);
            record.setMappingQuality(60);
            record.setCigarString(reads[i][0]);
            record.setReadString(reads[i][1]);
            record.setBaseQualityString(reads[i][2]);
            record.setReadNegativeStrandFlag(i == 1);
            writer.addAlignment(record);
        }
        writer.close();

        Coverage coverage = new Coverage("chr1", 5, 12, 1, 10);
        // Strict validation takes a read with no stored sequence for an error, so the reads are
        // read as a tool reads them with VALIDATION_STRINGENCY=LENIENT.
        SamReader reader = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.LENIENT).open(bam);
        SAMRecordIterator iterator = reader.queryOverlapping("chr1", 5, 12);
        while (iterator.hasNext()) {
            coverage.addRecord(iterator.next());
        }
        iterator.close();
        reader.close();

        assertArrayEquals(new int[] { 0, 0, 2, 1 }, coverage.getBaseCounts(7));
        assertEquals(4, coverage.getDepth(7));
        assertEquals(1, coverage.getLowBaseQualityCount(7));
        assertEquals(1, coverage.getDeletionCount(9));
        assertEquals(3, coverage.getDepth(9));

        IndexedFastaSequenceFile reference = new IndexedFastaSequenceFile(fasta);
        // At 7 the depth net of low quality bases is 3, so the one counted T is a third.
        assertEquals(Arrays.asList(7), VariantUtils.getVariantPositions(reference, coverage, 0.3, 1, 3));
        reference.close();
    }
}
