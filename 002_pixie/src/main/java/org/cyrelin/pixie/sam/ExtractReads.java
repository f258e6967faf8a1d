/*
 * Loads a set of read names from ID_FILE, then scans the input, either all of it or only the
 * requested intervals, and writes every record whose read name is in that set. Because the match
 * is on the name alone, each record with a listed name is written, for example both mates of a
 * pair. Progress is logged for each record scanned, and the totals read and extracted are logged
 * at the end.
 */
package org.cyrelin.pixie.sam;

import htsjdk.samtools.SAMFileReader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.util.CloseableIterator;
import htsjdk.samtools.util.IOUtil;
import htsjdk.samtools.util.Log;
import htsjdk.samtools.util.ProgressLogger;
import htsjdk.samtools.util.RuntimeIOException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.cyrelin.pixie.util.CommandLineProgram;

import picard.cmdline.Option;
import picard.cmdline.Usage;

public class ExtractReads extends CommandLineProgram
{
	// Stock main() method.
	public static void main(String[] args)
	{
		new ExtractReads().instanceMainWithExit(args);
	}

	@Usage
	public String USAGE = getStandardUsagePreamble() + "Extracts reads from a BAM file matching a list of identifiers.\n";

	@Option(doc = "The input SAM or BAM file.",
			shortName = "I")
	public File INPUT;

	@Option(doc = "The output BAM file.",
			shortName = "O", optional=true)
	public File OUTPUT;

	@Option(doc = "A file containing a list of read identifiers.")
	public File ID_FILE;

	@Option(doc = "Interval(s) representing the regions from which to extract reads, e.g. chr1:1001-2000; this can also be used to specify BED file(s).")
	public List<String> INTERVAL = new ArrayList<>();

	@Option(doc = "Only includes reads with alignment start positions contained within the specified intervals")
	public boolean START_WITHIN = false;

	@Option(doc = "The logging interval (number of records between logging progress information).")
	public int LOGGING_INTERVAL = 1000000;

	private static final Log log = Log.getInstance(ExtractReads.class);

	@Override
	protected int run()
	{
		IOUtil.assertFileIsReadable(INPUT);

		// The IDs are loaded before the input is opened or the output created, so a bad ID file
		// fails before any output is written.
		Set<String> ids = readIdFile();
		log.info("Read " + ids.size() + " identifiers");

		SAMFileReader reader = new SAMFileReader(INPUT);
		// A clone of the input header is used for the output, carrying over its sequence
		// dictionary.
		SAMFileWriter writer = SAMUtils.createSAMWriter(
				reader.getFileHeader().clone(), true, OUTPUT);
		// A null or empty INTERVAL list means the whole input is read; otherwise only records that
		// SAMUtils returns for the intervals are considered.
		CloseableIterator<SAMRecord> iterator =
				((INTERVAL != null) && !INTERVAL.isEmpty())
						? SAMUtils.getIterator(reader, INTERVAL, START_WITHIN)
								: reader.iterator();

		ProgressLogger progress = new ProgressLogger(log, LOGGING_INTERVAL, "Read");
		int found = 0;

		while (iterator.hasNext())
		{
			SAMRecord samRecord = iterator.next();
			// This is an exact, case-sensitive string match against the trimmed IDs from the file.
			if (ids.contains(samRecord.getReadName()))
			{
				writer.addAlignment(samRecord);
				++found;
			}

			progress.record(samRecord);
		}

		log.info(progress.getCount() + " records read");
		log.info("Extracted " + found + " records matching the specified identifiers");

		iterator.close();
		reader.close();
		writer.close();

		return 0;
	}


	/**
	 * Reads one ID per line, trimming surrounding whitespace and skipping blank lines; repeated
	 * IDs collapse into one set entry. An IOException is rethrown as htsjdk's unchecked
	 * RuntimeIOException, so run needs no throws clause.
	 */
	private Set<String> readIdFile()
	{
		try
		{
			Set<String> ids = new HashSet<>();
			IOUtil.assertFileIsReadable(ID_FILE);
			// A missing or unreadable file has already failed the assertion above, before this
			// reader is opened.
			BufferedReader reader = new BufferedReader(new FileReader(ID_FILE));
			String line = null;
			while ((line = reader.readLine()) != null)
			{
				String id = line.trim();
				if (!id.isEmpty())
				{
					ids.add(id);
				}
			}

			reader.close();

			return ids;
		}
		catch (IOException e)
		{
			throw new RuntimeIOException(e);
		}
	}

}
