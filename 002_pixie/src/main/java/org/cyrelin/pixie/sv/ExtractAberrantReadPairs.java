/*
 * Selects read pairs in which either mate is discordant, clipped or unmapped, or has a
 * supplementary alignment, from one or more merged SAM/BAM inputs. Coordinate-sorted input is
 * handled in two passes. The first pass writes aberrant read names to temporary files, one file
 * per reference index of the read and of its mate. The second pass rereads the input, loads one
 * reference's name set at a time and writes the records whose names match. Input in any other
 * order, or NAME_SORT_MODE, instead groups records by query name, sorting first when needed, and
 * judges each group as a whole. Both paths share isClipped and isDiscordant, so the insert size
 * bounds read during validation apply to either path.
 */
package org.cyrelin.pixie.sv;

import htsjdk.samtools.BAMRecordCodec;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileHeader.SortOrder;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordQueryNameComparator;
import htsjdk.samtools.SamPairUtil;
import htsjdk.samtools.SamPairUtil.PairOrientation;
import htsjdk.samtools.util.IOUtil;
import htsjdk.samtools.util.Log;
import htsjdk.samtools.util.PeekableIterator;
import htsjdk.samtools.util.ProgressLogger;
import htsjdk.samtools.util.SortingCollection;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.cyrelin.pixie.sam.MergingSAMFileReader;
import org.cyrelin.pixie.sam.SAMUtils;
import org.cyrelin.pixie.util.CommandLineProgram;

import picard.cmdline.Option;
import picard.cmdline.Usage;

/**
 * Extracts discordant (i.e. unusual orientation/insert size), soft/hard clipped and/or
 * unmapped read pairs from the input BAM files(s).
 * <p>
 * If either member of a read pair is selected then both members are extracted.
 */
public class ExtractAberrantReadPairs extends CommandLineProgram
{
	private static final Log log = Log.getInstance(ExtractAberrantReadPairs.class);

	@Usage
	public String USAGE = getStandardUsagePreamble()  +
			"Extracts discordant, soft/hard-clipped and/or unmapped read pairs from the given BAM file(s).\n";

    @Option(shortName="I", doc="SAM or BAM input file(s).", minElements=1)
	public List<File> INPUT = new ArrayList<>();

    @Option(shortName="O", doc="The output BAM file containing discordant read pairs, clipped reads and unmapped reads.", optional=true)
	public File OUTPUT;

    @Option(shortName="SO", doc="Sort order of records in output BAM file.")
	public SortOrder SORT_ORDER = SortOrder.queryname;

    @Option(doc="Include discordant read pairs where the orientation or insert size are abnormal,")
	public boolean INCLUDE_DISCORDANT = true;

    @Option(doc="The normal read pair orientation, e.g. FR for most paired end sequencing, RF for mate pair libraries.")
    public PairOrientation NORMAL_ORIENTATION = PairOrientation.FR;

    @Option(doc="Insert size bounds file containing the minimum and maximum insert size for normal read pairs "
    		  + "on separate lines (overrides MIN_INSERT_SIZE and MAX_INSERT_SIZE settings).", optional=true)
    public File INSERT_SIZE_BOUNDS_FILE;

    @Option(doc="The minimum insert size for a normal read pair; read pairs with inferred insert size lower than this value will be extracted.")
    public int MIN_INSERT_SIZE = 0;

    @Option(doc="The maximum insert size for a normal read pair; read pairs with inferred insert size greater than this value will be extracted.")
    public int MAX_INSERT_SIZE = 1000;

    @Option(doc="Include read pairs where one end is soft/hard-clipped.")
    public boolean INCLUDE_CLIPPED = false;

    @Option(doc="The minimum number of clipped bases required for the read to be included.")
    public int MIN_CLIPPING_LENGTH = 10;

    @Option(doc="Include read pairs where one end is unmapped.")
    public boolean INCLUDE_ONE_END_UNMAPPED = false;

    @Option(doc="Include read pairs where both ends are unmapped.")
    public boolean INCLUDE_BOTH_ENDS_UNMAPPED = false;

    @Option(doc="Include read pairs with supplementary alignments.")
    public boolean INCLUDE_SUPPLEMENTARY = false;

    /**
     * Has an effect only together with INCLUDE_SUPPLEMENTARY; every write site checks both flags.
     */
    @Option(doc="Output supplementary alignments (only applies if including read pairs with supplementary alignments).")
    public boolean OUTPUT_SUPPLEMENTARY = false;

    @Option(doc="Run in mode in which sequence reads are sorted into query name order first (gives more control over memory requirements).")
    public boolean NAME_SORT_MODE = false;

    @Option(doc="The logging interval (number of records between logging progress information).")
    public int LOGGING_INTERVAL = 1000000;

    /**
     * Cache of TMP_DIR as an array, filled on first use by getTempDirs.
     */
    private File[] tempDirs;

    /**
     * Temporary file of aberrant read names for each reference index. Entries remain after the
     * writers close, so the second pass in run can reread them. The key
     * NO_ALIGNMENT_REFERENCE_INDEX can appear when a mate has no reference.
     */
    private Map<Integer, File> aberrantReadFiles = new HashMap<>();
    /**
     * Open writer for each file in aberrantReadFiles; closeAberrantReadWriters closes and removes
     * all of them.
     */
    private Map<Integer, PrintWriter> aberrantReadWriters = new HashMap<>();

	public static void main(String[] args)
	{
		new ExtractAberrantReadPairs().instanceMainWithExit(args);
	}

	/**
	 * Loads the bounds file, if one is given, so its values replace MIN_INSERT_SIZE and
	 * MAX_INSERT_SIZE. A missing file, an unreadable file or a non-numeric line becomes a single
	 * validation error rather than an exception.
	 */
	@Override
	protected String[] customCommandLineValidation()
	{
		try
		{
			readInsertSizeBounds();
		}
		catch (Exception e)
		{
			log.error(e);
			return new String[] { "Error reading insert size bounds file" };
		}
		return super.customCommandLineValidation();
	}

	/**
	 * Reads the insert size minimum and maximum bounds from the insert bounds file.
	 */
	private void readInsertSizeBounds() throws IOException, NumberFormatException
	{
		if (INSERT_SIZE_BOUNDS_FILE == null)
			return;

		BufferedReader reader = new BufferedReader(new FileReader(INSERT_SIZE_BOUNDS_FILE));
		try
		{
			// Line one is the minimum and line two the maximum. A file with fewer than two lines
			// hands parseInt a null, which throws NumberFormatException; any lines after the
			// second are ignored.
			MIN_INSERT_SIZE = Integer.parseInt(reader.readLine());
			MAX_INSERT_SIZE = Integer.parseInt(reader.readLine());
		}
		finally
		{
			reader.close();
		}

		log.info("Overriding minimum and maximum insert size settings with those in "
				+ INSERT_SIZE_BOUNDS_FILE.getName());
		log.info("Minimum insert size: " + MIN_INSERT_SIZE);
		log.info("Maximum insert size: " + MAX_INSERT_SIZE);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int run()
	{
		try
		{
			MergingSAMFileReader reader = new MergingSAMFileReader(INPUT);

			SAMFileHeader header = reader.getMergedHeader();
			// The two-pass path depends on coordinate order in two ways: all reads of one
			// reference must arrive together, and unmapped reads must come only at the end. Any
			// other input order falls back to name-sort mode.
			if (NAME_SORT_MODE || header.getSortOrder() != SortOrder.coordinate)
			{
				reader.close();
				return runNameSortMode();
			}

			header = header.clone();

			// True only when the requested output order is coordinate, which is the order the
			// second pass writes records in.
			boolean preSorted = (SORT_ORDER == header.getSortOrder());
			header.setSortOrder(SORT_ORDER);

			// Names of reads that have a supplementary alignment. Unlike the per-reference name
			// files, this set stays in memory for the whole run.
			Set<String> supplementaryReadNames = new HashSet<>();
			ProgressLogger progress = new ProgressLogger(log, LOGGING_INTERVAL, "Read");
			for (SAMRecord record : reader)
			{
				progress.record(record);

				int referenceIndex = record.getReferenceIndex();
				if (referenceIndex == SAMRecord.NO_ALIGNMENT_REFERENCE_INDEX)
				{
					// Stop processing when we reach the unmapped reads
					break;
				}

				if (record.getNotPrimaryAlignmentFlag())
					continue; // discard secondary alignments

				if (!record.getReadPairedFlag())
					continue; // unpaired reads not processed

				if (record.getSupplementaryAlignmentFlag())
				{
					// Save query names of reads with supplementary reads
					if (INCLUDE_SUPPLEMENTARY)
						supplementaryReadNames.add(record.getReadName());

					continue;
				}

				boolean aberrant = false;
				// An unmapped record that still has a reference index sits beside its mapped mate,
				// so it marks a pair with one end unmapped. isDiscordant rejects the mapped mate
				// because its mate is unmapped, so the pair is caught only through this record.
				if (record.getReadUnmappedFlag())
				{
					aberrant = INCLUDE_ONE_END_UNMAPPED;
				}
				else
				{
					aberrant =  (INCLUDE_CLIPPED && isClipped(record))
						     || (INCLUDE_DISCORDANT && isDiscordant(record));
				}

				if (aberrant)
					addAberrantRead(record);
			}
			log.info("Read " + progress.getCount() + " records");

			if (INCLUDE_SUPPLEMENTARY)
				log.info("Reads with supplementary alignments: " + supplementaryReadNames.size() + " (stored in memory)");

			reader.close();
			// The input is reopened so that the second pass starts again from the first record.
			reader = new MergingSAMFileReader(INPUT);

			// Step 2 - output read pairs where one or both members
			// are discordant or clipped, and read pairs where one
			// or both members are unmapped

			// Close aberrant read files
			closeAberrantReadWriters();
			// The name files were closed just above, which puts their buffered names on disk
			// before getAberrantReadNames reads them.
			SAMFileWriter writer = SAMUtils.createSAMWriter(header, preSorted, OUTPUT);

			progress = new ProgressLogger(log, LOGGING_INTERVAL, "Read");
			ProgressLogger writeProgress = new ProgressLogger(log, LOGGING_INTERVAL, "Written");

			int currentReferenceIndex = -1;
			Set<String> aberrantReadNames = null;
			int maxAberrantReadNames = 0;

			for (SAMRecord record : reader)
			{
				progress.record(record);

				if (record.getNotPrimaryAlignmentFlag())
					continue; // discard secondary alignments

				if (!record.getReadPairedFlag())
					continue; // unpaired reads not processed

				if (record.getSupplementaryAlignmentFlag()
				&& (!INCLUDE_SUPPLEMENTARY || !OUTPUT_SUPPLEMENTARY))
					continue; // discard supplementary alignments

				boolean output = false;
				int referenceIndex = record.getReferenceIndex();

				// In coordinate order each reference's records are contiguous, so names are
				// reloaded only when the reference index changes, and only one reference's set is
				// held at a time. maxAberrantReadNames tracks the largest set for the log.
				// Example: a read on reference 3 whose mate is on reference 7 is listed in both
				// files, so each mate is found when its own reference is reached.
				if (aberrantReadNames == null || referenceIndex != currentReferenceIndex)
				{
					aberrantReadNames = getAberrantReadNames(referenceIndex);
					maxAberrantReadNames = Math.max (maxAberrantReadNames, aberrantReadNames.size());
					currentReferenceIndex = referenceIndex;
				}

				// Records without a reference form the tail of a coordinate-sorted file. When
				// INCLUDE_BOTH_ENDS_UNMAPPED is set, each paired primary record there is written
				// without a name check.
				if (referenceIndex == SAMRecord.NO_ALIGNMENT_REFERENCE_INDEX)
				{
					if (!INCLUDE_BOTH_ENDS_UNMAPPED)
						break; // rest of file unmapped reads
					output = true;
				}
				else
				{
					String readName = record.getReadName();

					if (INCLUDE_SUPPLEMENTARY && supplementaryReadNames.contains(readName))
					{
						output = true;
					}
					else
					{
						output = aberrantReadNames.contains (readName);
					}
				}

				if (output)
				{
					writeProgress.record(record);
					writer.addAlignment(record);
				}
			}

			log.info("Read " + progress.getCount() + " records");
			log.info("Written " + writeProgress.getCount() + " records");
			log.info("Maximum aberrant read names stored in memory: " + maxAberrantReadNames);

			reader.close();
			writer.close();

			return 0;
		}
		catch (IOException e)
		{
			log.error("Unexpected read/write error");
			log.error(e);
			return 1;
		}
	}

	/**
	 * Gets the temporary directories as an array for the aberrant read files.
	 */
	private File[] getTempDirs()
	{
		if (tempDirs == null)
			tempDirs = TMP_DIR.toArray(new File[0]);

		return tempDirs;
	}

	/**
	 * Add aberrant read to appropriate scratch file based on read/mate reference index.
	 */
	private void addAberrantRead(SAMRecord record) throws IOException
	{
		String readName = record.getReadName();

		int referenceIndex = record.getReferenceIndex();
		addAberrantRead(readName, referenceIndex);

		int mateReferenceIndex = record.getMateReferenceIndex();
		// Listing the name under the mate's reference as well lets the second pass find the mate
		// when it reaches that reference. The check avoids a second entry in the same file when
		// both mates share a reference.
		if (mateReferenceIndex != referenceIndex)
			addAberrantRead(readName, mateReferenceIndex);
	}

	/**
	 * Creates the temporary file and its writer for a reference index on first use. Names may
	 * repeat within a file, for example when both mates are aberrant; the set built by
	 * getAberrantReadNames removes the duplicates.
	 */
	private void addAberrantRead(String readName, int referenceIndex) throws IOException
	{
		PrintWriter writer = aberrantReadWriters.get(referenceIndex);
		if (writer == null)
		{
			File file = IOUtil.newTempFile("aberrant", ".txt", getTempDirs());
			aberrantReadFiles.put(referenceIndex, file);
			writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));
			aberrantReadWriters.put(referenceIndex, writer);
		}

		writer.println(readName);
	}

	/**
	 * Must run before any name file is reread, because closing flushes the buffered names. Only
	 * the writers map is cleared; aberrantReadFiles keeps the file paths.
	 */
	private void closeAberrantReadWriters()
	{
		for (PrintWriter writer : aberrantReadWriters.values())
		{
			writer.close();
		}
		aberrantReadWriters.clear();
	}

	/**
	 * Returns the names listed for one reference index, or an empty set when no aberrant read
	 * touched that reference.
	 */
	private Set<String> getAberrantReadNames(int referenceIndex) throws IOException
	{
		Set<String> aberrantReadNames = new HashSet<>();

		File file = aberrantReadFiles.get(referenceIndex);
		if (file == null)
			return aberrantReadNames;

		BufferedReader reader = new BufferedReader(new FileReader(file));

		String readName = null;
		while ((readName = reader.readLine()) != null)
			aberrantReadNames.add(readName);

		reader.close();
		return aberrantReadNames;
	}

	/**
	 * Judges read pairs by grouping all records that share a query name, so no temporary name
	 * files are needed. Unsorted input goes through a SortingCollection bounded by
	 * MAX_RECORDS_IN_RAM, and secondary and unpaired records are dropped before sorting.
	 */
	private int runNameSortMode()
	{
		MergingSAMFileReader reader = new MergingSAMFileReader(INPUT);

		SAMFileHeader header = reader.getMergedHeader().clone();
		boolean nameSorted = (header.getSortOrder() == SortOrder.queryname);
		boolean coordinateSorted = (header.getSortOrder() == SortOrder.coordinate);

		header.setSortOrder(SORT_ORDER);
		SAMFileWriter writer = SAMUtils.createSAMWriter(header, (SORT_ORDER == SortOrder.queryname), OUTPUT);

		SortingCollection<SAMRecord> sorter = null;
		PeekableIterator<SAMRecord> iterator;

		if (!nameSorted)
		{
			log.info("Sorting SAM input into query name order.");
			sorter = SortingCollection.newInstance(SAMRecord.class, new BAMRecordCodec(reader.getMergedHeader()),
					new SAMRecordQueryNameComparator(), MAX_RECORDS_IN_RAM, TMP_DIR);

			ProgressLogger progress = new ProgressLogger(log, LOGGING_INTERVAL, "Read");

			for (SAMRecord record : reader)
			{
				if (record.getNotPrimaryAlignmentFlag())
					continue; // discard secondary alignments

				if (!record.getReadPairedFlag())
					continue; // unpaired reads not processed

				// In coordinate-sorted input the whole unmapped tail can be skipped when pairs
				// with both ends unmapped are not wanted.
				if (!INCLUDE_BOTH_ENDS_UNMAPPED && coordinateSorted && record.getReferenceIndex() == SAMRecord.NO_ALIGNMENT_REFERENCE_INDEX)
					break; // stop at first unmapped record

				sorter.add(record);
				progress.record(record);
			}
			log.info("Read " + progress.getCount() + " records");

			iterator = new PeekableIterator<SAMRecord>(sorter.iterator());
			log.info("Sorting SAM input by query name complete.");
		}
		else
		{
			// Input that is already name-sorted is read directly; its secondary and unpaired
			// records are filtered in the loop below.
			iterator = new PeekableIterator<SAMRecord>(reader.iterator());
		}

		long recordCount = 0, readPairCount = 0;
		ProgressLogger progress = new ProgressLogger(log, LOGGING_INTERVAL, "Read");

		String currentReadName = null;
		SAMRecord read1 = null, read2 = null;

		List<SAMRecord> records = new ArrayList<SAMRecord>();

		while (iterator.hasNext())
		{
			SAMRecord record = iterator.next();
			progress.record(record);

			if (record.getNotPrimaryAlignmentFlag())
				continue; // discard secondary alignments

			if (!record.getReadPairedFlag())
				continue; // unpaired reads not processed

			String readName = record.getReadName();

			// A change of name closes the previous group, which is judged and written before the
			// new record is added. Example: for records A/1, A/2, B/1, reaching B writes A's group
			// and then starts B's.
			if (currentReadName != null && !currentReadName.equals(readName))
			{
				int count = writeAberrantReadPairs(writer, read1, read2, records);
				recordCount += count;
				if (count > 0) readPairCount++;

				read1 = null;
				read2 = null;
				records.clear();
			}

			currentReadName = readName;
			records.add(record);

			// Supplementary records stay in the group, both for output and for the clipping and
			// supplementary checks. They never become read1 or read2, which must be the primary
			// mates.
			if (record.getSupplementaryAlignmentFlag())
				continue;

			if (record.getFirstOfPairFlag())
			{
				read1 = record;
			}
			else if (record.getSecondOfPairFlag())
			{
				read2 = record;
			}
		}

		// The last group has no later name change to trigger it, so it is flushed here.
		int count = writeAberrantReadPairs(writer, read1, read2, records);
		recordCount += count;
		if (count > 0) readPairCount++;

		log.info("Extracted " + readPairCount + " aberrant read pairs"
		   + " (" + recordCount + " records) from " + progress.getCount() + " in input BAM file(s).");

		iterator.close();
		if (sorter != null)
			sorter.cleanup();

		reader.close();
		writer.close();

		return 0;
	}

	/**
	 * Returns the number of records written for one name group. It returns 0 when the group is not
	 * selected or lacks either primary mate; the caller counts a pair only when the result is
	 * above 0.
	 */
	private int writeAberrantReadPairs(SAMFileWriter writer,
			SAMRecord read1, SAMRecord read2, List<SAMRecord> records)
	{
		if (read1 == null || read2 == null)
			return 0;

		int count = 0;

		// Unmapped status is judged from the two primary mates, clipping and supplementary status
		// from every record in the group, and discordance from either primary mate.
		if (isUnmapped(read1, read2)
			|| isSupplementary(records)
			|| isClipped(records)
			|| (INCLUDE_DISCORDANT && (isDiscordant(read1) || isDiscordant(read2))))
		{
			for (SAMRecord record : records)
			{
				// Supplementary records are written only when both INCLUDE_SUPPLEMENTARY and
				// OUTPUT_SUPPLEMENTARY are set; every other record of a selected group is written.
				if (record.getSupplementaryAlignmentFlag()
				&& (!INCLUDE_SUPPLEMENTARY || !OUTPUT_SUPPLEMENTARY))
					continue;

				writer.addAlignment(record);
				count++;
			}
		}

		return count;
	}

	private boolean isUnmapped(SAMRecord read1, SAMRecord read2)
	{
		if (INCLUDE_BOTH_ENDS_UNMAPPED
		 && read1.getReadUnmappedFlag()
		 && read2.getReadUnmappedFlag())
			return true;

		// The XOR selects pairs with exactly one unmapped end, so this test never overlaps with
		// the both-unmapped test above.
		if (INCLUDE_ONE_END_UNMAPPED
		 && (read1.getReadUnmappedFlag() ^ read2.getReadUnmappedFlag()))
			return true;

		return false;
	}

	private boolean isSupplementary(List<SAMRecord> records)
	{
		if (INCLUDE_SUPPLEMENTARY)
		{
			for (SAMRecord record : records)
			{
				if (record.getSupplementaryAlignmentFlag())
					return true;
			}
		}

		return false;
	}

	private boolean isClipped(List<SAMRecord> records)
	{
		if (INCLUDE_CLIPPED)
		{
			for (SAMRecord record : records)
			{
				if (isClipped(record))
					return true;
			}
		}

		return false;
	}

	private boolean isClipped(SAMRecord record)
	{
		// Counts clipped bases at each end as the gap between the unclipped and aligned
		// coordinates. Example: an alignment starting at 1000 with 15 leading clipped bases has an
		// unclipped start of 985, giving 15, which meets the default MIN_CLIPPING_LENGTH of 10.
		// Unmapped reads never count as clipped.
		return  !record.getReadUnmappedFlag()
			&& (   record.getAlignmentStart() - record.getUnclippedStart() >= MIN_CLIPPING_LENGTH
				|| record.getUnclippedEnd() - record.getAlignmentEnd() >= MIN_CLIPPING_LENGTH);
	}

	/**
	 * A pair is discordant if the mates are on different references, if its orientation differs
	 * from NORMAL_ORIENTATION, or if its absolute inferred insert size lies outside the bounds. An
	 * unmapped read or mate rules out all three tests.
	 */
	private boolean isDiscordant(SAMRecord record)
	{
		if (record.getReadUnmappedFlag() || record.getMateUnmappedFlag())
			return false;

		// Mate is mapped to different chromosome (common for translocations)
		if (!Objects.equals(record.getReferenceIndex(), record.getMateReferenceIndex()))
			return true;

		// Inverted or everted read pair (common for inversions)
		PairOrientation orientation = SamPairUtil.getPairOrientation(record);
		if (orientation != NORMAL_ORIENTATION)
			return true;

		// Insert size too large or too small (common for deletions and duplications)
		int insertSize = Math.abs(record.getInferredInsertSize());
		// Both bounds count as normal. With the defaults 0 and 1000, an insert size of 1000 is
		// normal and 1001 is discordant.
		return (insertSize < MIN_INSERT_SIZE || insertSize > MAX_INSERT_SIZE);
	}

}
