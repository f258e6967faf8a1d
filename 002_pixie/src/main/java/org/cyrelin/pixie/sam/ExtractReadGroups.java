/*
 * Copies to the output each record whose read group ID is one of the values given in READ_GROUP,
 * reading either the whole input or only the requested intervals. Every record read is counted for
 * progress logging, whether it matches or not, and the number extracted is logged at the end.
 */
package org.cyrelin.pixie.sam;

import htsjdk.samtools.SAMFileReader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.util.CloseableIterator;
import htsjdk.samtools.util.IOUtil;
import htsjdk.samtools.util.Log;
import htsjdk.samtools.util.ProgressLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.cyrelin.pixie.util.CommandLineProgram;

import picard.cmdline.Option;
import picard.cmdline.Usage;

public class ExtractReadGroups extends CommandLineProgram
{
	// Stock main() method.
	public static void main(String[] args)
	{
		new ExtractReadGroups().instanceMainWithExit(args);
	}

	@Usage
	public String USAGE = getStandardUsagePreamble() + "Extracts reads from a BAM file matching the specified read group identifiers.\n";

	@Option(doc = "The input SAM or BAM file.",
			shortName = "I")
	public File INPUT;

	@Option(doc = "The output BAM file.",
			shortName = "O", optional=true)
	public File OUTPUT;

	/**
	 * Each value is compared with a record's read group ID, and minElements = 1 makes at least one
	 * value required.
	 */
	@Option(doc = "A file containing a list of read identifiers.", minElements = 1)
	public Set<String> READ_GROUP = new HashSet<>();

	@Option(doc = "Interval(s) representing the regions from which to extract reads.")
	public List<String> INTERVAL = new ArrayList<>();

	@Option(doc = "Only includes reads with alignment start positions contained within the specified intervals")
	public boolean START_WITHIN = false;

	@Option(doc = "The logging interval (number of records between logging progress information).")
	public int LOGGING_INTERVAL = 1000000;

	private static final Log log = Log.getInstance(ExtractReadGroups.class);

	@Override
	protected int run()
	{
		IOUtil.assertFileIsReadable(INPUT);

		SAMFileReader reader = new SAMFileReader(INPUT);
		// The writer is given a clone of the input header, so the output keeps the input's
		// sequence dictionary and read group definitions.
		SAMFileWriter writer = SAMUtils.createSAMWriter(
				reader.getFileHeader().clone(), true, OUTPUT);
		// With a null or empty INTERVAL list the whole file is scanned; otherwise SAMUtils limits
		// the scan to those intervals, and START_WITHIN is passed through.
		CloseableIterator<SAMRecord> iterator =
				((INTERVAL != null) && !INTERVAL.isEmpty())
						? SAMUtils.getIterator(reader, INTERVAL, START_WITHIN)
								: reader.iterator();

		ProgressLogger progress = new ProgressLogger(log, LOGGING_INTERVAL, "Read");
		int count = 0;

		while (iterator.hasNext())
		{
			SAMRecord samRecord = iterator.next();
			// htsjdk returns null here when the record carries no read group, and such a record is
			// never written.
			SAMReadGroupRecord readGroupRecord = samRecord.getReadGroup();

			if ((readGroupRecord != null) && READ_GROUP.contains(readGroupRecord.getReadGroupId()))
			{
				writer.addAlignment(samRecord);
				++count;
			}

			// Progress is recorded for every record, so the final count is all records scanned,
			// not just those extracted.
			progress.record(samRecord);
		}

		log.info(progress.getCount() + " records read");
		log.info("Extracted " + count + " records matching the specified read group identifiers.");

		// The writer is closed last, after the input side has been released.
		iterator.close();
		reader.close();
		writer.close();

		return 0;
	}

}
