/*
 * Supports command-line tools that collect read pairs whose mapping departs from a normal pair. A
 * pair is discordant when its mates lie on different references, have an unexpected orientation,
 * or have an insert size above a per-library limit. Those limits come from readSampleSheet, which
 * must run first or DEFAULT_MAX_INSERT_SIZE applies throughout. getDiscordantReadPairs reads two
 * intervals, filters records, matches mates by read name and keeps pairs that join both intervals.
 */
package org.cyrelin.pixie.sv;

import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamPairUtil;
import htsjdk.samtools.util.CloseableIterator;
import htsjdk.samtools.util.CoordMath;
import htsjdk.samtools.util.IOUtil;
import htsjdk.samtools.util.Interval;
import htsjdk.samtools.util.RuntimeIOException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.cyrelin.pixie.sam.MergingSAMFileReader;
import org.cyrelin.pixie.sam.SAMUtils;
import org.cyrelin.pixie.util.CommandLineProgram;

import picard.cmdline.Option;

public abstract class AnalyzeDiscordantReadPairs extends CommandLineProgram
{
	@Option(doc = "The sample sheet containing the maximum insert size for each read group for a normally mapped read pair.", optional = true)
	public File SAMPLE_SHEET;

	@Option(doc = "The normal read pair orientation, e.g. FR for most paired end seuqencing, RF for mate pair libraries.")
	public SamPairUtil.PairOrientation NORMAL_ORIENTATION = SamPairUtil.PairOrientation.FR;

	@Option(doc = "The default maximum insert size for read pairs to be considered mapped normally.")
	public int DEFAULT_MAX_INSERT_SIZE = 500;

	@Option(doc = "The minimum mapping quality for read pairs to be clustered.")
	public int MIN_MAPPING_QUALITY = 30;

	private File[] tempDirs;
	/**
	 * Library name to maximum normal insert size; filled only by readSampleSheet.
	 */
	private Map<String,Integer> maximumInsertSizes = new HashMap<String,Integer>();

	protected File[] getTempDirs()
	{
		// Converted once and cached, so later changes to TMP_DIR are not seen.
		if (tempDirs == null)
		{
			tempDirs = TMP_DIR.toArray(new File[0]);
		}

		return tempDirs;
	}

	protected File newTempFile(String prefix, String suffix)
	{
		try
		{
			return IOUtil.newTempFile(prefix, suffix, getTempDirs());
		}
		catch (IOException e)
		{
			throw new RuntimeIOException(e);
		}
	}
	
	protected void readSampleSheet() throws IOException
	{
		if (SAMPLE_SHEET == null)
		{
			return;
		}

		BufferedReader reader = new BufferedReader(new FileReader(SAMPLE_SHEET));
		try
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				// Expects the library name, a tab, then an integer size. A line without a tab or
				// with a non-integer size throws, and a repeated library keeps its last value.
				String[] fields = line.split("\t");
				maximumInsertSizes.put(fields[0], Integer.parseInt(fields[1]));
			}
		}
		finally
		{
			reader.close();
		}
	}

	protected int getMaximumInsertSize(SAMRecord record)
	{
		// With no read group the default limit applies; otherwise the read group's library selects
		// the limit.
		SAMReadGroupRecord readGroup = record.getReadGroup();
		if (readGroup == null)
		{
			return DEFAULT_MAX_INSERT_SIZE;
		}
		return getMaximumInsertSize(readGroup.getLibrary());
	}

	protected int getMaximumInsertSize(String library)
	{
		if (library == null || library.isEmpty())
		{
			return DEFAULT_MAX_INSERT_SIZE;
		}

		Integer maximumInsertSize = maximumInsertSizes.get(library);
		return (maximumInsertSize == null ? DEFAULT_MAX_INSERT_SIZE : maximumInsertSize.intValue());
	}

	protected boolean isDiscordant(SAMRecord record)
	{
		int maximumInsertSize = getMaximumInsertSize(record);
		return isDiscordant(record, NORMAL_ORIENTATION, maximumInsertSize);
	}

	protected boolean isDiscordant(SAMRecord record, SamPairUtil.PairOrientation normalOrientation, int maximumInsertSize)
	{
		if (record.getReadUnmappedFlag() || record.getMateUnmappedFlag())
		{
			// Pairs with an unmapped read or mate are never discordant.
			return false;
		}

		// The indices are boxed Integers, so they are compared by value.
		if (!Objects.equals(record.getReferenceIndex(), record.getMateReferenceIndex()))
		{
			// Translocation.
			return true;
		}

		SamPairUtil.PairOrientation orientation = SamPairUtil.getPairOrientation(record);
		if (orientation != normalOrientation)
		{
			// Read orientation is wrong.
			return true;
		}

		// The rightmost mate has a negative inferred insert size, so its magnitude is compared;
		// with the default 500, a size of -650 is discordant while 480 is not.
		int insertSize = Math.abs(record.getInferredInsertSize());
		if (insertSize > maximumInsertSize)
		{
			// Insert size is greater than allowed.
			return true;
		}

		return false;
	}

	protected List<SAMRecord[]> getDiscordantReadPairs(MergingSAMFileReader reader, Interval interval1, Interval interval2)
	{
		// Read all BAM files for both of the intervals and keep only discordant read pairs.
		Map<String,SAMRecord> readLookup = new HashMap<String,SAMRecord>();
		List<SAMRecord[]> pairs = new ArrayList<>();
		List<Interval> intervals = new ArrayList<Interval>();
		intervals.add(interval1);
		intervals.add(interval2);

		CloseableIterator<SAMRecord> iterator = SAMUtils.getIterator(reader.getReaders(), intervals, true);

		while (iterator.hasNext())
		{
			SAMRecord record = iterator.next();

			if (record.getNotPrimaryAlignmentFlag() ||
				record.getReadUnmappedFlag() ||
				record.getMateUnmappedFlag() ||
				record.getDuplicateReadFlag() ||
				record.getMappingQuality() < MIN_MAPPING_QUALITY)
			{
				continue;
			}

			// AM and MQ, when present, must also reach the threshold, so a pair is dropped if
			// either mate maps poorly; absent tags exclude nothing.
			Integer lowestSegmentMappingQuality = (Integer)record.getAttribute("AM");
			if (lowestSegmentMappingQuality != null && lowestSegmentMappingQuality < MIN_MAPPING_QUALITY)
			{
				continue;
			}

			Integer mateMappingQuality = (Integer)record.getAttribute("MQ");
			if (mateMappingQuality != null && mateMappingQuality < MIN_MAPPING_QUALITY)
			{
				continue;
			}

			if (!isDiscordant(record))
			{
				continue;
			}

			// Skip pairs on the same reference that have no inferred insert size.
			if (record.getInferredInsertSize() == 0 && record.getReferenceName().equals(record.getMateReferenceName()))
			{
				continue;
			}

			String readName = record.getReadName();
			// The first mate seen waits in readLookup, and the second removes it to form the pair.
			// A pair is kept only if both mates pass every filter, and a waiting mate whose
			// partner never arrives is discarded.
			SAMRecord mate = readLookup.remove(readName);

			if (mate == null)
			{
				readLookup.put(readName, record);
			}
			else
			{
				// One mate must be consistent with each interval, in either order; the
				// first-of-pair read is stored at index 0.
				if (isReadConsistentWithInterval(record, interval1) && isReadConsistentWithInterval(mate, interval2) ||
					isReadConsistentWithInterval(record, interval2) && isReadConsistentWithInterval(mate, interval1))
				{
					if (record.getFirstOfPairFlag())
					{
						pairs.add(new SAMRecord[]{ record, mate });
					}
					else
					{
						pairs.add(new SAMRecord[]{ mate, record });
					}
				}
			}
		}

		iterator.close();
		return pairs;
	}

	protected boolean isReadConsistentWithInterval(SAMRecord read, Interval interval)
	{
		// The read's span including clipped bases must lie inside the interval on the same
		// reference, and its strand must match the interval's. For a negative-strand interval
		// 1000-2000, a negative-strand read spanning 990-1090 with clips fails.
		return (interval.getSequence().equals(read.getReferenceName()) &&
		        CoordMath.encloses(interval.getStart(), interval.getEnd(),
		                           read.getUnclippedStart(), read.getUnclippedEnd()) &&
		        read.getReadNegativeStrandFlag() == interval.isNegativeStrand());
	}
}
