/*
 * Reads the sequence dictionary from the header of a SAM/BAM file, has IntervalUtils split the
 * reference into the requested number of region sets, and writes each set to its own BED file,
 * logging how many reference bases it spans. Only the header is used; no alignment records are
 * read.
 */
package org.cyrelin.pixie.sam;

import htsjdk.samtools.SAMFileReader;
import htsjdk.samtools.util.IOUtil;
import htsjdk.samtools.util.Interval;
import htsjdk.samtools.util.Log;

import java.io.File;
import java.util.List;

import org.cyrelin.pixie.interval.IntervalUtils;
import org.cyrelin.pixie.util.CommandLineProgram;

import picard.cmdline.Option;
import picard.cmdline.Usage;

public class CreateReferenceSequenceRegions extends CommandLineProgram
{
	// Stock main() method.
	public static void main(String[] args)
	{
		new CreateReferenceSequenceRegions().instanceMainWithExit(args);
	}

	@Usage
	public String USAGE = getStandardUsagePreamble()
			+ "Creates BED files for the specified number of equal-size regions based on "
			+ "the reference sequences in the header of the given SAM/BAM file.\n";

	@Option(doc = "The SAM/BAM file from which to obtain details of the reference sequence.",
			shortName = "I")
	public File INPUT;

	@Option(doc = "The prefix for output BED files; these will have extensions of the form .<number>.bed.")
	public File OUTPUT_PREFIX;

	@Option(doc = "The number of equal-sized regions covering the reference sequence.")
	public int NUMBER_OF_REGIONS;

	private static final Log log = Log.getInstance(CreateReferenceSequenceRegions.class);


	@Override
	protected int run()
	{
		IOUtil.assertFileIsReadable(INPUT);

		SAMFileReader reader = new SAMFileReader(INPUT);

		// Each inner list holds the intervals of one region, and the outer list's order sets the
		// numbering of the output files.
		List<List<Interval>> regionSets = IntervalUtils.getRegions(
				reader.getFileHeader().getSequenceDictionary(), NUMBER_OF_REGIONS);

		for (int i = 0; i < regionSets.size(); ++i)
		{
			// Regions are numbered from 1, so the first set goes to <prefix>.1.bed and is logged
			// as region 1.
			int regionNumber = i + 1;
			List<Interval> intervals = regionSets.get(i);

			// The total is kept as a long so that a region spanning more bases than an int can
			// hold does not overflow.
			long length = 0;
			for (Interval interval : intervals)
			{
				// Interval ends are inclusive, so an interval from 101 to 200 adds 100 bases.
				length += interval.getEnd() - interval.getStart() + 1;
			}

			log.info("Region " + regionNumber + "; length: " + length);

			// OUTPUT_PREFIX is a File, so its path string is used; a prefix of out/part with
			// region 3 gives out/part.3.bed.
			String filename = OUTPUT_PREFIX + "." + regionNumber + ".bed";

			IntervalUtils.writeBEDFile(filename, intervals);
		}

		reader.close();

		return 0;
	}

}
