package org.cyrelin.pixie.sv;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordSetBuilder;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Writes two small coordinate-sorted, indexed BAMs (read length 100, all bases A, MAPQ 255 but 20
 * for the supplementary parts):
 * tumour.bam (read group T, library libT) holds a deletion (forward reads d1-d3 at chr1:1000-1020,
 * reverse mates at chr1:5000-5020), a translocation (t1, t2 at chr1:20000-20020 and
 * chr2:3000-3030), pairs w1, w2 with an insert of about 800, a clipped pair c1 (20S80M), a pair u1
 * with an unmapped mate and split reads s1, s2 (60M40S/58M42S at chr1:30000 with supplementary
 * parts at chr1:40000); normal.bam (read group N, library libN) holds a fourth deletion pair d4 and
 * a normal pair n2. Bases T at chr1:1050 (d1-d4) and G at chr1:1100 (d4, n2) give two SNVs.
 */
public class SvTestBams
{
    public static void write(File dir)
    {
        SAMRecordSetBuilder tumour = builder("T", "tumour", "libT");
        tumour.addPair("d1", 0, 1000, 5000, false, false, "100M", "100M", false, true, 30);
        tumour.addPair("d2", 0, 1010, 5010, false, false, "100M", "100M", false, true, 30);
        tumour.addPair("d3", 0, 1020, 5020, false, false, "100M", "100M", false, true, 30);
        tumour.addPair("t1", 0, 1, 20000, 3000, false, false, "100M", "100M", false, true, false, false, 30);
        tumour.addPair("t2", 0, 1, 20020, 3030, false, false, "100M", "100M", false, true, false, false, 30);
        tumour.addPair("w1", 0, 12000, 12700, false, false, "100M", "100M", false, true, 30);
        tumour.addPair("w2", 0, 12010, 12710, false, false, "100M", "100M", false, true, 30);
        tumour.addPair("c1", 0, 9000, 9200, false, false, "20S80M", "100M", false, true, 30);
        tumour.addPair("u1", 0, 10000, 10000, false, true, "100M", null, false, false, 30);
        tumour.addPair("s1", 0, 30000, 30200, false, false, "60M40S", "100M", false, true, 30);
        tumour.addPair("s2", 0, 30002, 30200, false, false, "58M42S", "100M", false, true, 30);
        supplementary(tumour, "s1", "60S40M");
        supplementary(tumour, "s2", "58S42M");
        SAMRecordSetBuilder normal = builder("N", "normal", "libN");
        normal.addPair("d4", 0, 1030, 5030, false, false, "100M", "100M", false, true, 30);
        normal.addPair("n2", 0, 1040, 1300, false, false, "100M", "100M", false, true, 30);
        writeBam(tumour, new File(dir, "tumour.bam"));
        writeBam(normal, new File(dir, "normal.bam"));
    }

    private static SAMRecordSetBuilder builder(String id, String sample, String library)
    {
        SAMFileHeader header = new SAMFileHeader();
        header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
        header.addSequence(new SAMSequenceRecord("chr1", 100000));
        header.addSequence(new SAMSequenceRecord("chr2", 100000));
        SAMReadGroupRecord readGroup = new SAMReadGroupRecord(id);
        readGroup.setSample(sample);
        readGroup.setLibrary(library);
        SAMRecordSetBuilder builder = new SAMRecordSetBuilder(true, SAMFileHeader.SortOrder.coordinate);
        builder.setHeader(header);
        builder.setReadGroup(readGroup);
        builder.setReadLength(100);
        return builder;
    }

    private static void supplementary(SAMRecordSetBuilder builder, String name, String cigar)
    {
        SAMRecord record = builder.addFrag(name, 0, 40000, false, false, cigar, null, 30);
        record.setReadPairedFlag(true);
        record.setFirstOfPairFlag(true);
        record.setSupplementaryAlignmentFlag(true);
        record.setMappingQuality(20);
        record.setMateReferenceIndex(0);
        record.setMateAlignmentStart(30200);
        record.setMateNegativeStrandFlag(true);
    }

    private static void writeBam(SAMRecordSetBuilder builder, File file)
    {
        SAMFileWriter writer = new SAMFileWriterFactory().setCreateIndex(true).makeBAMWriter(builder.getHeader(), false, file);
        for (SAMRecord record : builder)
        {
            byte[] bases = new byte[100];
            Arrays.fill(bases, (byte) 'A');
            setBase(record, bases, 1050, 'T', "d");
            setBase(record, bases, 1100, 'G', "d4", "n2");
            record.setReadBases(bases);
            writer.addAlignment(record);
        }
        writer.close();
    }

    private static void setBase(SAMRecord record, byte[] bases, int position, char base, String... names)
    {
        for (String name : names)
            if (record.getReadName().startsWith(name) && !record.getReadNegativeStrandFlag()
                && record.getAlignmentStart() <= position && position <= record.getAlignmentEnd())
                bases[position - record.getAlignmentStart()] = (byte) base;
    }

    /** The read names in a BAM, in file order, separated by spaces. */
    public static String names(File bam) throws IOException
    {
        StringBuilder names = new StringBuilder();
        SamReader reader = SamReaderFactory.makeDefault().open(bam);
        for (SAMRecord record : reader)
            names.append(names.length() == 0 ? "" : " ").append(record.getReadName());
        reader.close();
        return names.toString();
    }
}
