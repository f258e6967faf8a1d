/*
 * Copies a SAM or BAM file while subtracting 31 from every base quality, moving Phred+64 values
 * onto the Phred+33 scale. It can also set one platform on every read group in a cloned header.
 * Records stream one at a time from the reader into a writer built from that header, keeping input
 * order, and the finally block closes both the reader and the writer.
 */
package org.cyrelin.pixie.sam;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.util.IOUtil;
import htsjdk.samtools.util.Log;
import htsjdk.samtools.util.ProgressLogger;
import htsjdk.samtools.util.RuntimeIOException;

import java.io.File;
import java.io.IOException;

import org.cyrelin.pixie.util.CommandLineProgram;

import picard.cmdline.Option;
import picard.cmdline.Usage;

public class ConvertPhred64Qualities extends CommandLineProgram
{
	@Usage
	public String USAGE =
			getStandardUsagePreamble() +
			"Converts Phred+64 base quality scores to the Sanger/Phred+33 scale " +
			"and optionally adds the Illumina platform to read groups.\n";
	
	@Option(shortName = "I", doc = "The input SAM or BAM file.")
	public File INPUT;
	
	@Option(shortName = "O", doc = "The output BAM file.", optional = true)
	public File OUTPUT;
	
	@Option(doc = "The platform to add to the read group records in the SAM header.", optional = true)
	public String PLATFORM = null;
	
	@Option(doc = "The logging interval (number of records between logging progress information).")
	public int LOGGING_INTERVAL = 1000000;
	
	private static final Log log = Log.getInstance(ConvertPhred64Qualities.class);
	/**
	 * 64 - 33 = 31. For example, Q30 in Phred+64 is ASCII 94; read on the +33 scale that gives 61,
	 * and 61 - 31 restores 30.
	 */
	private static final int phred64offset = 64 - 33;
	
	public static void main(String[] args)
	{
		new ConvertPhred64Qualities().instanceMainWithExit(args);
	}
	
	@Override
	protected int run()
	{
		IOUtil.assertFileIsReadable(INPUT);
		
		SamReaderFactory samReaderFactory = SamReaderFactory.makeDefault()
			.enable(SamReaderFactory.Option.INCLUDE_SOURCE_IN_RECORDS)
			.validationStringency(VALIDATION_STRINGENCY);

		SamReader reader = samReaderFactory.open(INPUT);
		// The header is cloned so that setting the platform changes only the output header, not
		// the reader's.
		SAMFileHeader header = reader.getFileHeader().clone();
		if(PLATFORM != null)
		{
			for(SAMReadGroupRecord readGroup : header.getReadGroups())
			{
				readGroup.setPlatform(PLATFORM);
			}
		}
		SAMFileWriter writer = SAMUtils.createSAMWriter(header, true, OUTPUT);
		ProgressLogger progress = new ProgressLogger(log, LOGGING_INTERVAL, "Read");
		
		try
		{
			for(final SAMRecord record : reader)
			{
				byte[] baseQualities = record.getBaseQualities();
				// Each quality byte is shifted in place with no range check.
				for(int i = 0 ; i < baseQualities.length ; ++i)
				{
					baseQualities[i] -= phred64offset;
				}
				// The array is set back on the record, so the change takes effect whether or not
				// getBaseQualities returned the stored array.
				record.setBaseQualities(baseQualities);
				writer.addAlignment(record);
				progress.record(record);
			}
			// ProgressLogger counts every record passed to record(), so this equals the number of
			// records written.
			log.info(progress.getCount() + " records read");
		}
		finally
		{
			// Also reached when a record cannot be read or written.
			try
			{
				reader.close();
			}
			catch(IOException e)
			{
				throw new RuntimeIOException(e);
			}
			writer.close();
		}
		
		return 0;
	}
}
