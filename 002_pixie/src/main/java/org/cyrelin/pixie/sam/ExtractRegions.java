/*
 * Merges one or more indexed inputs in coordinate order, pulls out the records that overlap the
 * given intervals, optionally padded or shrunk, and writes them unchanged to a single output with
 * the requested sort order. The output header is the merged header with its sort order replaced,
 * and the writer is told the records arrive presorted only when coordinate order is requested.
 * Whether the loop finishes or fails, the iterator, the merged reader and the writer are all
 * closed.
 */
package org.cyrelin.pixie.sam;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.util.CloseableIterator;
import htsjdk.samtools.util.Log;
import htsjdk.samtools.util.ProgressLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.cyrelin.pixie.util.CommandLineProgram;

import picard.cmdline.Option;
import picard.cmdline.Usage;

public class ExtractRegions extends CommandLineProgram
{
	// Stock main method.
  public static void main(String[] argv) {
    new ExtractRegions().instanceMainWithExit(argv);
  }

	@Usage
	public String USAGE = getStandardUsagePreamble()
			+ "Extracts reads from a BAM file (or multiple BAM files) that overlap a specified set of regions.\n"
			+ "Values for the intervals can be samtools-style intervals (e.g. chr1, chr1:100-200), "
			+ "\"unmapped\" to specify completely unmapped reads/pairs, or can be a file containing "
			+ "a set of intervals in BED format (with zero-based coordinates).\n";

  @Option(shortName="I", doc="SAM or BAM input file(s), which must be in coordinate sort order and indexed.", minElements = 1)
  public List<File> INPUT = new ArrayList<>();

  @Option(doc="The output BAM file containing records overlapping the extracted regions.",
  		shortName="O", optional=true)
  public File OUTPUT;

  @Option(doc = "Interval(s) representing the regions from which to extract reads.", minElements = 1)
  public List<String> INTERVAL = new ArrayList<>();

  @Option(doc = "Only includes reads with alignment start positions contained within the specified intervals")
  public boolean START_WITHIN = false;

  @Option(doc = "The amount to pad each end of the intervals. Negative numbers are allowed and indicate "
  		+ "intervals should be shrunk. Resulting intervals less than 1 base long will be removed.")
  public int PADDING = 0;

  @Option(shortName="SO", doc="Sort order of output file")
  public SAMFileHeader.SortOrder SORT_ORDER = SAMFileHeader.SortOrder.coordinate;

  @Option(shortName="AS", doc="If true, assume that the input files are in the same sort order as the requested output sort order, even if their headers say otherwise.")
  public boolean ASSUME_SORTED = false;

  @Option(doc = "The logging interval (number of records between logging progress information).")
  public int LOGGING_INTERVAL = 1000000;

  private static final Log log = Log.getInstance(ExtractRegions.class);


  @Override
  protected int run()
  {
  	// Coordinate order is required because the records are fetched by interval queries;
  	// ASSUME_SORTED lets the inputs be accepted even when their headers claim another order.
  	MergingSAMFileReader reader = new MergingSAMFileReader(INPUT, SAMFileHeader.SortOrder.coordinate, ASSUME_SORTED);
  	// The merged header is cloned before its sort order is changed, so the reader's own merged
  	// header stays unchanged.
  	SAMFileHeader header = reader.getMergedHeader().clone();
  	header.setSortOrder(SORT_ORDER);

  	// This is true only for coordinate output, matching the order in which the merged inputs are
  	// read; for any other SORT_ORDER, false is passed to the writer.
  	boolean presorted = (SORT_ORDER == SAMFileHeader.SortOrder.coordinate);
  	@SuppressWarnings("resource")
		SAMFileWriter writer = SAMUtils.createSAMWriter(header, presorted, OUTPUT);

		ProgressLogger progress = new ProgressLogger(log, LOGGING_INTERVAL, "Read");
		// The iterator is built over the individual underlying readers, and PADDING is applied to
		// the intervals as the option describes.
		CloseableIterator<SAMRecord> iterator = SAMUtils.getIterator(reader.getReaders(),
				INTERVAL, START_WITHIN, PADDING);

		try
		{
			while (iterator.hasNext())
			{
				SAMRecord samRecord = iterator.next();
				// Each record is written exactly as read, with no filtering beyond the interval
				// query.
				writer.addAlignment(samRecord);
				progress.record(samRecord);
			}

			log.info(progress.getCount() + " records read");
		}
		finally
		{
			// Also reached when a record cannot be read or written.
			iterator.close();
			// The reader is closed after the iterator that draws from it, and the writer last.
			reader.close();
			writer.close();
		}

		return 0;
	}

}
