/*
 * Extracts reads that are unmapped or clipped by at least MIN_CLIPPED_BASES, writing both mates
 * when either one qualifies. Input is first put into query name order, through a SortingCollection
 * unless the merged header already says queryname. It is then walked so that each primary record
 * is paired with the next primary record of the same name. Secondary and supplementary records are
 * counted but never written. Selected mates have their mate information set from each other before
 * writing, and a primary record with no same-named neighbour is judged alone.
 */
package org.cyrelin.pixie.sv;

import htsjdk.samtools.BAMRecordCodec;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileHeader.SortOrder;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordQueryNameComparator;
import htsjdk.samtools.SamPairUtil;
import htsjdk.samtools.util.Log;
import htsjdk.samtools.util.PeekableIterator;
import htsjdk.samtools.util.ProgressLogger;
import htsjdk.samtools.util.SortingCollection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.cyrelin.pixie.sam.MergingSAMFileReader;
import org.cyrelin.pixie.sam.SAMUtils;
import org.cyrelin.pixie.util.CommandLineProgram;

import picard.cmdline.Option;
import picard.cmdline.Usage;

public class ExtractClippedAndUnmappedReads extends CommandLineProgram
{
	private static final Log log = Log.getInstance(ExtractClippedAndUnmappedReads.class);

	@Usage
	public String USAGE = getStandardUsagePreamble() +
			"Extracts soft/hard-clipped and unmapped reads from a BAM file.\n" +
			"For paired end data, both reads are extracted if one or both are clipped or unmapped.\n";

    @Option(shortName="I", doc="SAM or BAM input file(s).", minElements=1)
	public List<File> INPUT = new ArrayList<>();

    @Option(shortName="O", doc="The output BAM file containing clipped and unmapped reads in name sorted order.", optional=true)
	public File OUTPUT;

    @Option(shortName="SO", doc="Sort order of records in output BAM file.")
	public SortOrder SORT_ORDER = SortOrder.queryname;

    @Option(doc="The minimum number of clipped bases required for the read to be extracted.")
	public int MIN_CLIPPED_BASES = 10;

    @Option(doc="Include read pairs where one end is unmapped.")
    public boolean INCLUDE_ONE_END_UNMAPPED = true;

    @Option(doc="Include read pairs where both ends are unmapped.")
    public boolean INCLUDE_BOTH_ENDS_UNMAPPED = false;

    @Option(doc="The logging interval (number of records between logging progress information).")
    public int LOGGING_INTERVAL = 1000000;

	public static void main(String[] args)
	{
		new ExtractClippedAndUnmappedReads().instanceMainWithExit(args);
	}

	@Override
	protected int run()
	{
		MergingSAMFileReader reader = new MergingSAMFileReader(INPUT);

		SAMFileHeader header = reader.getMergedHeader().clone();
		header.setSortOrder(SORT_ORDER);
		SAMFileWriter writer = SAMUtils.createSAMWriter(header, (SORT_ORDER == SortOrder.queryname), OUTPUT);

		SortingCollection<SAMRecord> sorter = null;
		PeekableIterator<SAMRecord> iterator;

		// Input that is already name-sorted is streamed as is; otherwise every record, including
		// secondary and supplementary ones, is sorted first.
		if (reader.getMergedHeader().getSortOrder() == SortOrder.queryname)
		{
			iterator = new PeekableIterator<SAMRecord>(reader.iterator());
		}
		else
		{
			log.info("Sorting SAM input into query name order.");
			sorter = SortingCollection.newInstance(SAMRecord.class, new BAMRecordCodec(header),
					new SAMRecordQueryNameComparator(), MAX_RECORDS_IN_RAM, TMP_DIR);

			ProgressLogger progress = new ProgressLogger(log, LOGGING_INTERVAL, "Read");

			for (SAMRecord record : reader)
			{
				sorter.add(record);
				progress.record(record);
			}

			iterator = new PeekableIterator<SAMRecord>(sorter.iterator());
			log.info("Sorting SAM input by query name complete.");
		}

		int count = 0;
		ProgressLogger progress = new ProgressLogger(log, LOGGING_INTERVAL, "Read");

		while (iterator.hasNext())
		{
			SAMRecord rec1 = iterator.next();

			// Each pass of the outer loop starts from a primary record; a stray secondary or
			// supplementary record here is only counted.
			if (rec1.getNotPrimaryAlignmentFlag() || rec1.getSupplementaryAlignmentFlag())
			{
				progress.record(rec1);
				continue;
			}

			SAMRecord rec2 = null;

			// Secondary and supplementary records between primaries are consumed and counted but never
			// written.
			while (iterator.hasNext())
			{
				// peek examines the next primary without consuming it, so a record that turns out
				// not to be the mate is left to start the next pass of the outer loop.
				rec2 = iterator.peek();
				if (!rec2.getNotPrimaryAlignmentFlag() && !rec2.getSupplementaryAlignmentFlag())
					break;

				iterator.next();
				progress.record(rec2);
				rec2 = null;
			}

			// Query name order puts mates next to each other, so a matching name marks rec2 as the
			// mate, and it is consumed here.
			if (rec2 != null && rec1.getReadName().equals(rec2.getReadName()))
			{
				iterator.next();

				// Clipping is tested at both ends of both mates. Example: with the default of 10,
				// a mate with 12 leading clipped bases selects the pair even when neither end is
				// unmapped.
				if (  (INCLUDE_BOTH_ENDS_UNMAPPED && rec1.getReadUnmappedFlag() && rec2.getReadUnmappedFlag())
				   || (INCLUDE_ONE_END_UNMAPPED && (rec1.getReadUnmappedFlag() ^ rec2.getReadUnmappedFlag()))
				   || (rec1.getAlignmentStart() - rec1.getUnclippedStart() >= MIN_CLIPPED_BASES)
				   || (rec1.getUnclippedEnd() - rec1.getAlignmentEnd() >= MIN_CLIPPED_BASES)
				   || (rec2.getAlignmentStart() - rec2.getUnclippedStart() >= MIN_CLIPPED_BASES)
				   || (rec2.getUnclippedEnd() - rec2.getAlignmentEnd() >= MIN_CLIPPED_BASES))
				{
					// Set mate information on both records of the pair
					SamPairUtil.setMateInfo(rec1, rec2, header);

					count += 2;
					writer.addAlignment(rec1);
					writer.addAlignment(rec2);
				}

				progress.record(rec1, rec2);
			}
			else
			{
				// An unpaired record, or one whose mate never appears beside it, is written on its
				// own when it is unmapped with INCLUDE_ONE_END_UNMAPPED set, or clipped by at
				// least MIN_CLIPPED_BASES at either end.
				if ((INCLUDE_ONE_END_UNMAPPED && rec1.getReadUnmappedFlag())
				 || (rec1.getAlignmentStart() - rec1.getUnclippedStart() >= MIN_CLIPPED_BASES)
				 || (rec1.getUnclippedEnd() - rec1.getAlignmentEnd() >= MIN_CLIPPED_BASES))
				{
					count++;
					writer.addAlignment(rec1);
				}
				progress.record(rec1);
			}
		}

		log.info("Extracted " + count + " soft/hard-clipped and/or unmapped records (including paired reads) from "
				+ progress.getCount() + " in input BAM file(s).");

		iterator.close();
		if (sorter != null)
			sorter.cleanup();

		reader.close();
		writer.close();

		return 0;
	}

}
