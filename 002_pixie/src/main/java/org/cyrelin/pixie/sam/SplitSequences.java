/*
 * Splits FASTQ, SAM or BAM input into a series of output chunks written by
 * ChunkingSequenceFileWriter, sized by CHUNK_SIZE. run validates the options, decides the input
 * kind from the file name ending and dispatches to splitSam or to one of the two splitFastq
 * overloads. Every path turns input into SAMRecord objects. FASTQ reads, and SAM reads when
 * alignment data is dropped, are rebuilt as unmapped records by the createSAMRecord overloads,
 * which apply the per-read trim and length cap and convert qualities through convertQualities. The
 * public option fields are state shared by all these methods, and run may rewrite OUTPUT_DIR,
 * INPUT2 and REMOVE_ALIGNMENT_INFO before any split starts.
 */
package org.cyrelin.pixie.sam;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.fastq.FastqReader;
import htsjdk.samtools.fastq.FastqRecord;
import htsjdk.samtools.util.FastqQualityFormat;
import htsjdk.samtools.util.IOUtil;
import htsjdk.samtools.util.Log;
import htsjdk.samtools.util.ProgressLogger;
import htsjdk.samtools.util.SequenceUtil;
import htsjdk.samtools.util.SolexaQualityConverter;
import htsjdk.samtools.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyrelin.pixie.util.CommandLineProgram;

import picard.cmdline.Option;
import picard.cmdline.Usage;

/**
 * Program class to split sequence file(s) into separate files each
 * containing no more than the specified number of records.
 */
public class SplitSequences extends CommandLineProgram
{
    /**
     * Shared by the whole class and also handed to each ProgressLogger, so progress lines go
     * through this class's logger.
     */
    private static final Log log = Log.getInstance(SplitSequences.class);

    @Usage
    public String USAGE = getStandardUsagePreamble()
            + "Splits sequence file(s) into separate chunks/files each containing a specified "
            + "number of records.\n";


    @Option(shortName="I", doc="The input sequence data file in FASTQ or BAM format")
    public File INPUT;

    @Option(doc="The input sequence data file for second read of paired end data when these are in FASTQ format.", optional=true)
    public File INPUT2;

    @Option(doc="Directory in which to output the split sequences files.", optional=true)
    public File OUTPUT_DIR;

    @Option(doc="The prefix used in naming the output FASTQ or BAM files.")
    public String OUTPUT_PREFIX = "seq";

    /**
     * run accepts only bam, fastq and compressedfastq and returns 1 before reading input for any
     * other value; either FASTQ type also makes splitSam hold mates back and write them together.
     */
    @Option(doc="The type of the sequence file to be written. Note that for FASTQ output the qualities " +
                "will be converted to the Sanger (Phred+33)) scale.")
    public SequenceFileType OUTPUT_TYPE = SequenceFileType.bam;

    /**
     * Must be positive, or run returns 1; it applies to every output type, since the same chunking
     * writer is used for FASTQ as for BAM.
     */
    @Option(doc="The maximum number of records to write into each BAM file.")
    public int CHUNK_SIZE = 10000000;

    @Option(shortName="SO", doc="Sort order of records within each of the output file(s) if writing in SAM/BAM format.", optional=true)
    public SAMFileHeader.SortOrder SORT_ORDER;

    @Option(doc="Set to true to exclude unpaired reads.")
    public boolean EXCLUDE_UNPAIRED = false;

    @Option(shortName="NON_PF", doc="Include non-PF reads from SAM/BAM input file(s).")
    public boolean INCLUDE_NON_PF_READS = false;

    @Option(doc="Include secondary alignments from SAM/BAM input file(s).")
    public boolean INCLUDE_SECONDARY = false;

    @Option(doc="Include supplementary alignments from SAM/BAM input file(s).")
    public boolean INCLUDE_SUPPLEMENTARY = false;

    @Option(doc="Output the original base qualities (taken from the OQ tag) instead of those in the QUAL field if reading from SAM/BAM file.")
    public boolean USE_ORIGINAL_BASE_QUALITIES = false;

    @Option(doc="Removes alignment information from SAM/BAM records if writing to SAM/BAM file.")
    public boolean REMOVE_ALIGNMENT_INFO = false;

    @Option(shortName="R1_TRIM", doc="The number of bases to trim from the beginning of read 1.")
    public int READ1_TRIM = 0;

    /**
     * A null value, or any value of zero or less, leaves the trimmed read uncut; a positive value
     * cuts only when it is smaller than the remaining length.
     */
    @Option(shortName="R1_MAX_BASES", doc="The maximum number of bases to write from read 1 after trimming. If there are fewer than this many bases left after" +
                                  " trimming, all will be written.  If this value is null then all bases left after trimming will be written.", optional=true)
    public Integer READ1_MAX_BASES_TO_WRITE;

    @Option(shortName="R2_TRIM", doc="The number of bases to trim from the beginning of read 2.")
    public int READ2_TRIM = 0;

    @Option(shortName="R2_MAX_BASES", doc="The maximum number of bases to write from read 2 after trimming. If there are fewer than this many bases left after" +
                                          " trimming, all will be written.  If this value is null then all bases left after trimming will be written.", optional=true)
    public Integer READ2_MAX_BASES_TO_WRITE;

    /**
     * Selects the branch in convertQualities, which runs for every record built by
     * createSAMRecord, including records rebuilt from SAM/BAM input.
     */
    @Option(doc="The format in which quality scores are encoded in the input FASTQ file(s).")
    public FastqQualityFormat QUALITY_FORMAT = FastqQualityFormat.Standard;

    /**
     * Applied in getReadName, so it also decides whether paired FASTQ names such as r1/1 and r1/2
     * compare equal.
     */
    @Option(doc="Remove the barcode and/or read number suffixes from the ends of read names, e.g. /1, #GTATCGTCGT, #GTATCGTCGT/1")
    public boolean REMOVE_BARCODE_AND_READ_NUMBER = true;

    @Option(doc="The logging interval (number of records between logging progress information).")
    public int LOGGING_INTERVAL = 1000000;

    /**
     * One converter instance serves every conversion; it is used for the Solexa and Illumina
     * quality formats.
     */
    private static final SolexaQualityConverter solexaQualityConverter = SolexaQualityConverter.getSingleton();


    public static void main(final String[] args)
    {
        new SplitSequences().instanceMainWithExit(args);
    }

    @Override
    protected int run()
    {
        // Checked first, so a missing or unreadable INPUT fails before the output directory is
        // checked or any file is created.
        IOUtil.assertFileIsReadable(INPUT);

        // Without OUTPUT_DIR the chunks go to the process's current working directory.
        if (OUTPUT_DIR == null) OUTPUT_DIR = new File(System.getProperty("user.dir"));
        IOUtil.assertDirectoryIsWritable(OUTPUT_DIR);

        if (OUTPUT_TYPE != SequenceFileType.bam &&
            OUTPUT_TYPE != SequenceFileType.fastq &&
            OUTPUT_TYPE != SequenceFileType.compressedfastq)
        {
            log.error("Unsupported sequence file output type: " + OUTPUT_TYPE);
            return 1;
        }

        if (CHUNK_SIZE <= 0)
        {
            log.error("Cannot have negative or zero chunk size.");
            return 1;
        }

        if (EXCLUDE_UNPAIRED)
        {
            log.info("Excluding unpaired reads; assuming paired end data in input file(s).");
        }

        // Naming /dev/null as the second input counts as giving none, so the first file is then
        // split on its own.
        if ((INPUT2 != null) && (INPUT2.getAbsolutePath().equals("/dev/null"))) INPUT2 = null;

        // The input kind comes only from the name's ending, ignoring case: "reads.BAM" and "x.sam"
        // take the SAM path, while "reads.fq.gz" or any other ending is read as FASTQ; INPUT2 is
        // tested the same way and must be of the same kind.
        String name = INPUT.getName().toLowerCase();
        if (name.endsWith("bam") || name.endsWith("sam"))
        {
            List<File> bamFiles = new ArrayList<File>();
            bamFiles.add(INPUT);

            if (INPUT2 != null)
            {
                name = INPUT2.getName().toLowerCase();
                if (name.endsWith("bam") || name.endsWith("sam"))
                {
                    bamFiles.add(INPUT2);
                }
                else
                {
                    log.error("Incompatible input files, both files should be either FASTQ or BAM files.");
                    return 1;
                }
            }

            // Any positive trim or cap means records must be rebuilt by createSAMRecord, which
            // yields unmapped records, so alignment removal is switched on whatever the option
            // said.
            if (READ1_TRIM > 0 || (READ1_MAX_BASES_TO_WRITE != null && READ1_MAX_BASES_TO_WRITE > 0) ||
                READ2_TRIM > 0 || (READ2_MAX_BASES_TO_WRITE != null && READ2_MAX_BASES_TO_WRITE > 0))
            {
                if (!REMOVE_ALIGNMENT_INFO && (OUTPUT_TYPE == SequenceFileType.bam))
                {
                    log.info("Trimming results in loss of alignment information from the original BAM file.");
                }

                REMOVE_ALIGNMENT_INFO = true;
            }

            return splitSam(bamFiles);
        }
        else
        {
            log.info("Assuming input sequence data is in FASTQ format");
            // With a single FASTQ file every read is unpaired, so excluding unpaired reads would
            // leave nothing to write; that combination is rejected.
            if (INPUT2 == null)
            {
                if (EXCLUDE_UNPAIRED)
                {
                    log.error("INPUT2 should be specified if excluding unpaired reads");
                    return 1;
                }
                return splitFastq(INPUT);
            }
            else
            {
                IOUtil.assertFileIsReadable(INPUT2);
                return splitFastq(INPUT, INPUT2);
            }
        }
    }

    /**
     * Reads every record of the merged input in order, keeps those passing the PF, secondary and
     * supplementary filters, optionally swaps in original qualities and rebuilds records without
     * alignment data, then writes them singly or as mate pairs. Returns 0 once all input is
     * consumed and 1, after closing writer and reader, when a record's pair flags are
     * inconsistent.
     */
    private int splitSam(List<File> bamFiles)
    {
        // Pairs are held back and handed to the writer together when unpaired reads are excluded
        // or when writing FASTQ.
        boolean writePairsTogether = EXCLUDE_UNPAIRED ||
                                     (OUTPUT_TYPE == SequenceFileType.fastq) ||
                                     (OUTPUT_TYPE == SequenceFileType.compressedfastq);
        // Keyed by read name; holds the first-seen mate of each pair until its partner arrives. A
        // paired record whose mate never turns up stays here and is not written.
        Map<String, SAMRecord> mateLookup = new HashMap<String, SAMRecord>();


        MergingSAMFileReader reader = new MergingSAMFileReader(bamFiles);

        SAMFileHeader header = reader.getMergedHeader();
        // Dropping alignment info starts from an empty header, so the input's reference sequences
        // and read groups are not carried over.
        SAMFileHeader outputHeader = (REMOVE_ALIGNMENT_INFO ? new SAMFileHeader() : header.clone());
        if (SORT_ORDER != null) outputHeader.setSortOrder(SORT_ORDER);

        // Pairs held back for writing together cannot keep a coordinate sort order.
        boolean presorted = header.getSortOrder() == outputHeader.getSortOrder();
        if (writePairsTogether &&
            outputHeader.getSortOrder() == SAMFileHeader.SortOrder.coordinate)
        {
            presorted = false;
        }

        // presorted is true only when input and output headers name the same sort order, and is
        // forced false in the held-back coordinate case; e.g. coordinate-sorted input, no
        // SORT_ORDER and BAM output without exclusion gives true.
        ChunkingSequenceFileWriter writer =
            new ChunkingSequenceFileWriter(OUTPUT_DIR, OUTPUT_PREFIX, OUTPUT_TYPE, CHUNK_SIZE,
                                           outputHeader, presorted);

        ProgressLogger progress = new ProgressLogger(log, LOGGING_INTERVAL, "Read");
        for (SAMRecord record : reader)
        {
            progress.record(record);

            // A record is kept only if all three filters pass: non-PF, secondary and supplementary
            // records are dropped unless the matching INCLUDE option is set.
            if ((INCLUDE_NON_PF_READS || !record.getReadFailsVendorQualityCheckFlag()) &&
                (INCLUDE_SECONDARY || !record.getNotPrimaryAlignmentFlag()) &&
                (INCLUDE_SUPPLEMENTARY || !record.getSupplementaryAlignmentFlag()))
            {
                if (USE_ORIGINAL_BASE_QUALITIES)
                {
                    // Done before any rebuild, so trimming and the rebuilt record work on the
                    // qualities this call leaves in the record.
                    SAMUtils.substituteOriginalBaseQualities(record);
                }

                if (REMOVE_ALIGNMENT_INFO)
                {
                    // Rebuilding chooses read-1 or read-2 trim settings from the first-of-pair
                    // flag and sets second-of-pair as its negation, so a paired read with both or
                    // neither flag set cannot be placed and aborts the run.
                    if (record.getReadPairedFlag() &&
                        (record.getFirstOfPairFlag() == record.getSecondOfPairFlag()))
                    {
                        log.error("Read ", record.getReadName(), " is flagged as paired but ",
                                  (record.getFirstOfPairFlag() ? "both" : "neither"), " of its ",
                                  "firstOfPair and secondOfPair flags are set.");
                        writer.close();
                        reader.close();
                        return 1;
                    }
                    // The rebuilt record replaces the input one for the rest of the loop, so the
                    // pairing checks below read the flags set by the rebuild.
                    record = createSAMRecord(header, record);
                }

                if (record.getReadPairedFlag())
                {
                    if (writePairsTogether)
                    {
                        String name = record.getReadName();
                        // remove both finds and clears the pending mate, so a third record with
                        // the same name starts a new pending pair instead of matching again.
                        SAMRecord mate = mateLookup.remove(name);
                        if (mate == null)
                        {
                            mateLookup.put(name, record);
                        }
                        else
                        {
                            // Two mates with the same first-of-pair flag cannot form a pair;
                            // otherwise the earlier-seen record is passed first, whichever read it
                            // is.
                            if (record.getFirstOfPairFlag() == mate.getFirstOfPairFlag())
                            {
                                log.error("Read pair ", record.getReadName(),
                                          " are both flagged as the ",
                                          (record.getFirstOfPairFlag() ? "first" : "second"),
                                          " read.");
                                writer.close();
                                reader.close();
                                return 1;
                            }
                            writer.write(mate, record);
                        }
                    }
                    else
                    {
                        writer.write(record);
                    }
                }
                else if (!EXCLUDE_UNPAIRED)
                {
                    writer.write(record);
                }
            }
        }

        // Reached only after the whole input is consumed; the writer is closed before its record
        // and chunk counts are logged.
        writer.close();
        reader.close();

        log.info(progress.getCount(), " SAM records read");
        log.info(writer.getRecordCount(), " records written to ", writer.getChunkCount(), " set of sequence file(s)");

        return 0;
    }

    /**
     * Turns each FASTQ entry into an unpaired, unmapped SAMRecord with the read-1 trim settings
     * and writes it; the header is empty apart from any SORT_ORDER, and presorted is false.
     */
    private int splitFastq(File fastqFile)
    {
        FastqReader fastqReader = new FastqReader(fastqFile);

        SAMFileHeader header = new SAMFileHeader();
        if (SORT_ORDER != null) header.setSortOrder(SORT_ORDER);

        ChunkingSequenceFileWriter writer =
            new ChunkingSequenceFileWriter(OUTPUT_DIR, OUTPUT_PREFIX, OUTPUT_TYPE, CHUNK_SIZE,
                                           header, false);

        ProgressLogger progress = new ProgressLogger(log, LOGGING_INTERVAL, "Read");
        for (FastqRecord fastqRecord : fastqReader)
        {
            String readName = getReadName(fastqRecord);
            SAMRecord record = createSAMRecord(header, readName, fastqRecord);

            writer.write(record);

            progress.record(record);
        }

        fastqReader.close();

        writer.close();

        log.info(progress.getCount(), " FASTQ records read");
        log.info(writer.getRecordCount(), " records written to ", writer.getChunkCount(), " set of sequence file(s)");

        return 0;
    }

    /**
     * Reads both files in lockstep, one record from each per step, requires their cleaned names to
     * match, and writes each pair in a single call.
     */
    private int splitFastq(File fastqFile1, File fastqFile2)
    {
        FastqReader fastqReader1 = new FastqReader(fastqFile1);
        FastqReader fastqReader2 = new FastqReader(fastqFile2);

        SAMFileHeader header = new SAMFileHeader();
        if (SORT_ORDER != null) header.setSortOrder(SORT_ORDER);

        ChunkingSequenceFileWriter writer =
            new ChunkingSequenceFileWriter(OUTPUT_DIR, OUTPUT_PREFIX, OUTPUT_TYPE, CHUNK_SIZE,
                                           header, false);

        ProgressLogger progress = new ProgressLogger(log, LOGGING_INTERVAL, "Read");
        // The loop ends at the end of the shorter file; leftover records in the longer one are
        // never written.
        while (fastqReader1.hasNext() && fastqReader2.hasNext())
        {
            FastqRecord fastqRecord1 = fastqReader1.next();
            FastqRecord fastqRecord2 = fastqReader2.next();

            String readName = getReadName(fastqRecord1);
            String readName2 = getReadName(fastqRecord2);
            // Names are compared after getReadName, so "r7 1:N" and "r7 2:N" match by cutting at
            // the space, while "r7/1" and "r7/2" match only when REMOVE_BARCODE_AND_READ_NUMBER is
            // true.
            if (!readName.equals(readName2))
            {
                log.error("Mismatching read names in input FASTQ files: " +
                          fastqRecord1.getReadHeader() + ", " + fastqRecord2.getReadHeader());
                fastqReader1.close();
                fastqReader2.close();
                writer.close();
                return 1;
            }

            SAMRecord[] records = createSAMRecords(header, readName, fastqRecord1, fastqRecord2);

            writer.write(records[0], records[1]);

            progress.record(records[0]);
            progress.record(records[1]);
        }

        // Tested before the readers are closed; unequal counts still let every matched pair be
        // written, then give exit status 1.
        boolean differentLengths = fastqReader1.hasNext() || fastqReader2.hasNext();

        fastqReader1.close();
        fastqReader2.close();

        writer.close();

        // Each pair adds two records to the progress count, hence the division by two.
        log.info(progress.getCount() / 2, " pairs of FASTQ records read");
        log.info(writer.getRecordCount(), " records written to ",
                 writer.getChunkCount(), " sets of sequence file(s)");

        if (differentLengths)
        {
            log.error("Paired FASTQ files have different numbers of records.");
            return 1;
        }

        return 0;
    }

    private SAMRecord createSAMRecord(SAMFileHeader header, String readName, FastqRecord fastqRecord)
    {
        return createSAMRecord(header, readName,
                               fastqRecord.getReadString(), fastqRecord.getBaseQualityString(),
                               READ1_TRIM, READ1_MAX_BASES_TO_WRITE, false, false);
    }

    /**
     * Both records take the first file's cleaned name; record 0 is first of pair with read-1 trim
     * settings, record 1 is second of pair with read-2 settings.
     */
    private SAMRecord[] createSAMRecords(SAMFileHeader header, String readName,
                                         FastqRecord fastqRecord1, FastqRecord fastqRecord2)
    {
        SAMRecord[] samRecords = new SAMRecord[2];
        samRecords[0] =
            createSAMRecord(header, readName,
                            fastqRecord1.getReadString(), fastqRecord1.getBaseQualityString(),
                            READ1_TRIM, READ1_MAX_BASES_TO_WRITE, true, true);
        samRecords[1] =
            createSAMRecord(header, readName,
                            fastqRecord2.getReadString(), fastqRecord2.getBaseQualityString(),
                            READ2_TRIM, READ2_MAX_BASES_TO_WRITE, true, false);
        return samRecords;
    }

    /**
     * Builds an unmapped copy of an existing record holding only its name, bases, qualities and
     * pairing flags; positions, mate positions and tags are not copied.
     */
    private SAMRecord createSAMRecord(SAMFileHeader header, SAMRecord samRecord)
    {
        String readName       = samRecord.getReadName();
        String readString     = samRecord.getReadString();
        String baseQualityString = samRecord.getBaseQualityString();

        // For reverse reads we need to reinstate original orientation.
        if (samRecord.getReadNegativeStrandFlag())
        {
            readString = SequenceUtil.reverseComplement(readString);
            baseQualityString = StringUtil.reverseString(baseQualityString);
        }

        if (samRecord.getReadPairedFlag())
        {
            // The first-of-pair flag alone picks read-1 versus read-2 settings; splitSam rejects
            // records where it equals the second-of-pair flag before calling here.
            if (samRecord.getFirstOfPairFlag())
            {
                //NB: READ1_TRIM and READ1_MAX_BASES_TO_WRITE forced to work on read as sequenced
                //    here, OK for (non-RNA-Seq) paired end data.
                return createSAMRecord(header, readName,
                                       readString, baseQualityString,
                                       READ1_TRIM, READ1_MAX_BASES_TO_WRITE, true, true);
            }
            else
            {
                //NB: READ2_TRIM and READ2_MAX_BASES_TO_WRITE forced to work on read as sequenced
                //    here, OK for (non-RNA-Seq) paired end data.
                return createSAMRecord(header, readName,
                                       readString, baseQualityString,
                                       READ2_TRIM, READ2_MAX_BASES_TO_WRITE, true, false);
            }
        }
        else
        {
            return createSAMRecord(header, readName,
                                   readString, baseQualityString,
                                   READ1_TRIM, READ1_MAX_BASES_TO_WRITE, false, false);
        }
    }

    /**
     * Builder used by every path: the record is always flagged unmapped, and for pairs the mate is
     * also flagged unmapped.
     */
    private SAMRecord createSAMRecord(SAMFileHeader header,
                                      String readName, String readString, String baseQualityString,
                                      int basesToTrim, Integer maxBasesToWrite,
                                      boolean paired, boolean firstOfPair)
    {
        SAMRecord samRecord = new SAMRecord(header);
        samRecord.setReadName(readName);
        samRecord.setReadUnmappedFlag(true);

        try
        {
            // Trim comes before the cap: a 100-base read with trim 10 and cap 50 keeps bases 11 to
            // 60. A trim equal to the length leaves an empty read; a longer trim throws and is
            // reported below.
            if (basesToTrim > 0)
            {
                readString        = readString.substring(basesToTrim);
                baseQualityString = baseQualityString.substring(basesToTrim);
            }

            // The cap applies only when strictly smaller than what remains; a cap of 90 on 90
            // remaining bases does nothing.
            if (maxBasesToWrite != null && maxBasesToWrite > 0 && maxBasesToWrite < readString.length())
            {
                readString        = readString.substring(0, maxBasesToWrite);
                baseQualityString = baseQualityString.substring(0, maxBasesToWrite);
            }
        }
        catch (StringIndexOutOfBoundsException e)
        {
            throw new RuntimeException(
                "Failed attempt to trim read " + readName + "; likely due to read being shorter than the length to trim");
        }

        // The quality characters are converted in place before being stored, so the record holds
        // binary scores rather than text.
        byte[] baseQualities = StringUtil.stringToBytes(baseQualityString);
        convertQualities(baseQualities, QUALITY_FORMAT);

        samRecord.setReadString(readString);
        samRecord.setBaseQualities(baseQualities);

        if (paired)
        {
            samRecord.setReadPairedFlag(true);
            samRecord.setMateUnmappedFlag(true);
            samRecord.setFirstOfPairFlag(firstOfPair);
            samRecord.setSecondOfPairFlag(!firstOfPair);
        }

        return samRecord;
    }

    /**
     * Reduces a FASTQ header line to a read name that paired files can compare.
     */
    private String getReadName(FastqRecord fastqRecord)
    {
        String readName = fastqRecord.getReadHeader();
        // Everything from the first space on is dropped, e.g. "r7 1:N:0" becomes "r7".
        int index = readName.indexOf(" ");
        if (index != -1) readName = readName.substring(0, index);
        if (REMOVE_BARCODE_AND_READ_NUMBER)
        {
            // Three calls in this order remove both suffix orders: "r7#ACGT/1" loses /1 then
            // #ACGT, while "r7/1#ACGT" loses #ACGT in the second call and /1 in the third. Only a
            // single digit after the slash and upper-case letters after # match.
            readName = readName.replaceFirst("/[0-9]$", "").replaceFirst("#[A-Z]+$", "").replaceFirst("/[0-9]$", "");
        }
        return readName;
    }

    /**
     * Rewrites the array in place; Standard uses htsjdk's SAMUtils, not this package's, to
     * subtract the Phred+33 offset, while Solexa and Illumina go through the shared converter.
     */
    private void convertQualities(byte[] qualities, FastqQualityFormat qualityFormat) 
    {
        switch(qualityFormat)
        {
        case Standard:
            htsjdk.samtools.SAMUtils.fastqToPhred(qualities);
            break;
        case Solexa:
            solexaQualityConverter.convertSolexaQualityCharsToPhredBinary(qualities);
            break;
        case Illumina:
            solexaQualityConverter.convertSolexa_1_3_QualityCharsToPhredBinary(qualities);
            break;
        }
    }
}
