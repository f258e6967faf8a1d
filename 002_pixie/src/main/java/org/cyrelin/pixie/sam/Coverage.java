package org.cyrelin.pixie.sam;

import htsjdk.samtools.AlignmentBlock;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.reference.IndexedFastaSequenceFile;
import htsjdk.samtools.util.Interval;
import htsjdk.samtools.util.SequenceUtil;
import htsjdk.samtools.util.StringUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyrelin.pixie.variant.VariantUtils;

/**
 * Holds counts of the number of occurrences of each type of base and/or insertion/deletion at each position
 * covered by the reference.
 */
public class Coverage
{
	/**
	 * Genomic coordinates are 1-based and inclusive at both ends.
	 */
	private String referenceName;
	private int start;
	private int end;
	/**
	 * Flat table with OFFSETS.size() (10) slots per position, at index (position - start) * 10 +
	 * offset. For example, with start 100, the 'G' count at 102 is at 2 * 10 + 2 = 22.
	 */
	private int[] counts;
	/**
	 * Same layout as counts, but only reads not flagged as negative strand add to it.
	 */
	private int[] forwardStrandCounts;
	private int minimumMappingQuality;
	private int minimumBaseQuality;

	public static final byte LOW_BASE_QUALITY = 'B';
	public static final byte LOW_MAPPING_QUALITY = 'M';
	public static final byte INSERTION = 'I';
	public static final byte DELETION = 'D';

	/** The depth is the number of reads at the given position that are included in the pileup. */
	public static final byte DEPTH = 'Z';

	/**
	 * The insertion order fixes each slot: A, C, G, T at 0-3, then N, B, M, I, D, Z. getBaseCounts
	 * relies on A to T being contiguous and starting at 'A'.
	 */
	private static final Map<Byte, Integer> OFFSETS = new HashMap<>();
	static
	{
		int i = 0;
		OFFSETS.put((byte) 'A', i++);
		OFFSETS.put((byte) 'C', i++);
		OFFSETS.put((byte) 'G', i++);
		OFFSETS.put((byte) 'T', i++);
		OFFSETS.put((byte) 'N', i++);
		OFFSETS.put(LOW_BASE_QUALITY, i++);
		OFFSETS.put(LOW_MAPPING_QUALITY, i++);
		OFFSETS.put(INSERTION, i++);
		OFFSETS.put(DELETION, i++);
		OFFSETS.put(DEPTH, i++);
	}


	public Coverage(final Interval referenceRegion)
	{
		this(referenceRegion.getSequence(), referenceRegion.getStart(), referenceRegion.getEnd());
	}


	public Coverage(final Interval referenceRegion, final int minimumMappingQuality, final int minimumBaseQuality)
	{
		this(referenceRegion.getSequence(), referenceRegion.getStart(), referenceRegion.getEnd(),
				minimumMappingQuality, minimumBaseQuality);
	}


	public Coverage(final String referenceName, final int start, final int end)
	{
		this(referenceName, start, end, 0, 0);
	}


	public Coverage(final String referenceName, final int start, final int end,
			final int minimumMappingQuality, final int minimumBaseQuality)
	{
		// A region needs start >= 1 and end >= start, so it holds at least one position.
		if (referenceName == null || (start < 1) || (start > end))
		{
			throw new IllegalArgumentException("Invalid range (start, end) for pileup");
		}

		int length = end - start + 1;

		this.referenceName = referenceName;
		this.start = start;
		this.end = end;
		this.minimumMappingQuality = minimumMappingQuality;
		this.minimumBaseQuality = minimumBaseQuality;

		counts = new int[length * OFFSETS.size()];
		forwardStrandCounts = new int[length * OFFSETS.size()];
	}


	public String getReferenceName()
	{
		return referenceName;
	}


	public int getStart()
	{
		return start;
	}


	public int getEnd()
	{
		return end;
	}


	/**
	 * Keeps the counts for positions in both the old and new ranges. Positions that are newly
	 * covered start at zero, because records are not re-read. For example, going from 100-115 to
	 * 105-120 copies positions 105-115: srcPos 50, destPos 0, 110 ints.
	 */
	public void setBounds(final int start, final int end)
	{
		if ((start < 1) || (start > end))
		{
			throw new IllegalArgumentException("Invalid range (start, end) for pileup");
		}

		int length = end - start + 1;
		int[] newCounts = new int[length * OFFSETS.size()];
		int[] newForwardStrandCounts = new int[length * OFFSETS.size()];

		// Ranges that don't overlap copy nothing, so the result is all zeros.
		if (start <= this.end && end >= this.start)
		{
			int copyStart = Math.max(start, this.start);
			int copyEnd = Math.min(end, this.end);

			int srcPos = (copyStart - this.start) * OFFSETS.size();
			int destPos = (copyStart - start) * OFFSETS.size();
			length = (copyEnd - copyStart + 1) * OFFSETS.size();
			System.arraycopy(counts, srcPos, newCounts, destPos, length);
			System.arraycopy(forwardStrandCounts, srcPos, newForwardStrandCounts, destPos, length);
		}

		this.start = start;
		this.end = end;
		this.counts = newCounts;
		this.forwardStrandCounts = newForwardStrandCounts;
	}


	public int getCount(final byte base, final int referencePosition)
	{
		// The lookup ignores case. A symbol with no slot is rejected rather than returned as zero.
		final Integer offset = OFFSETS.get(StringUtil.toUpperCase(base));
		if (offset == null)
		{
			throw new IllegalArgumentException("Unrecognized base: " + base);
		}

		if (referencePosition < start || referencePosition > end)
		{
			throw new IllegalArgumentException("Position out of range: " + referencePosition);
		}

		int index = ((referencePosition - start) * OFFSETS.size()) + offset;

		return counts[index];
	}


	public int getCount(final char base, final int referencePosition)
	{
		return getCount((byte) base, referencePosition);
	}


	public int[] getCounts(final int referencePosition)
	{
		if (referencePosition < start || referencePosition > end)
		{
			throw new IllegalArgumentException("Position out of range: " + referencePosition);
		}

		int index = (referencePosition - start) * OFFSETS.size();
		return Arrays.copyOfRange(counts, index, index + OFFSETS.size());
	}


	public int[] getBaseCounts(final int referencePosition)
	{
		if (referencePosition < start || referencePosition > end)
		{
			throw new IllegalArgumentException("Position out of range: " + referencePosition);
		}

		int index = ((referencePosition - start) * OFFSETS.size()) + OFFSETS.get((byte) 'A');
		// Returns only the A, C, G and T counts, in that order.
		return Arrays.copyOfRange(counts, index, index + 4);
	}


	public int getDepth(final int referencePosition)
	{
		return getCount(DEPTH, referencePosition);
	}


	public int getLowMappingQualityCount(final int referencePosition)
	{
		return getCount(LOW_MAPPING_QUALITY, referencePosition);
	}


	public int getLowBaseQualityCount(final int referencePosition)
	{
		return getCount(LOW_BASE_QUALITY, referencePosition);
	}


	public int getInsertionCount(final int referencePosition)
	{
		return getCount(INSERTION, referencePosition);
	}


	public int getDeletionCount(final int referencePosition)
	{
		return getCount(DELETION, referencePosition);
	}


	/**
	 * Returns null for a symbol with no slot.
	 */
	public static Integer getOffset(final byte base)
	{
		return OFFSETS.get(StringUtil.toUpperCase(base));
	}


	public void addRecord(final SAMRecord samRecord)
	{
		// Records on another reference or wholly outside the range add nothing.
		if (!referenceName.equals(samRecord.getReferenceName())) { return; }
		if (samRecord.getAlignmentStart() > end || samRecord.getAlignmentEnd() < start) { return; }

		byte[] readBases = samRecord.getReadBases();
		// A record with no stored sequence, such as a secondary alignment, adds nothing.
		if (readBases.length == 0) { return; }
		// Lowercase read bases are uppercased so they land in the same slots as uppercase ones.
		StringUtil.toUpperCase(readBases);
		byte[] baseQualities = samRecord.getBaseQualities();
		List<AlignmentBlock> alignmentBlocks = samRecord.getAlignmentBlocks();

		for (AlignmentBlock alignmentBlock : alignmentBlocks)
		{
			int referenceStart = alignmentBlock.getReferenceStart();
			// Blocks come in increasing reference order, so no later block can reach the range.
			if (referenceStart > end)
			{
				break;
			}

			// Check this alignment block overlaps the region of interest.
			int referenceEnd = referenceStart + alignmentBlock.getLength() - 1;
			if (referenceEnd < start)
			{
				continue;
			}

			// Iterate over the read bases covered by the alignment block.
			for (int i = 0; i < alignmentBlock.getLength(); ++i)
			{
				int referencePosition = alignmentBlock.getReferenceStart() + i;

				// Do nothing until we approach the region of interest.
				if (referencePosition < start)
				{
					continue;
				}
				// Ignore the rest of this record once we move past the right hand edge of the region of interest.
				else if (referencePosition > end)
				{
					break;
				}

				// We have reached the region of interest, so we have to add this record's contribution.
				int readPosition = alignmentBlock.getReadStart() + i - 1; // 0-based
				byte base = readBases[readPosition];
				if (!(SequenceUtil.isNoCall(base) || SequenceUtil.isValidBase(base)))
				{
					throw new IllegalStateException("Read contains non-standard base (" + base + ")");
				}
												
				// Low mapping quality takes precedence over low base quality. The read base is
				// then counted under M or B instead of its own letter. Without stored qualities no
				// base counts as low quality.
				if (samRecord.getMappingQuality() < minimumMappingQuality)
				{
					base = LOW_MAPPING_QUALITY;
				}
				else if (baseQualities.length > 0 && baseQualities[readPosition] < minimumBaseQuality)
				{
					base = LOW_BASE_QUALITY;
				}

				int positionIndex = (referencePosition - this.start) * OFFSETS.size();

				// Always increment the total read depth, so we can use this in calculations for, e.g.,
				// allele frequency regardless of base quality or read mapping quality.
				int index = positionIndex + OFFSETS.get(DEPTH);
				++(counts[index]);
				if (!samRecord.getReadNegativeStrandFlag())
				{
					++(forwardStrandCounts[index]);
				}

				// A valid symbol with no slot of its own adds to depth only.
				Integer offset = OFFSETS.get(base);
				if (offset != null)
				{
					index = positionIndex + offset;
					++(counts[index]);
					if (!samRecord.getReadNegativeStrandFlag())
					{
						++(forwardStrandCounts[index]);
					}
				}
			}
		}
		
		// Low mapping quality reads contribute no insertion or deletion counts. Indel counts are
		// never added to depth.
		if (samRecord.getMappingQuality() < minimumMappingQuality)
		{
			return;
		}

		// Check for insertions and deletions between the alignment blocks and increment the relevant counts.
		for (int i = 1; i < alignmentBlocks.size(); ++i)
		{
			AlignmentBlock prevBlock = alignmentBlocks.get(i-1);
			AlignmentBlock thisBlock = alignmentBlocks.get(i);

			// thisStart is the last reference position of the previous block, and thisEnd is the
			// first position of the next block.
			int thisStart = prevBlock.getReferenceStart() + prevBlock.getLength() - 1;
			int thisEnd = thisBlock.getReferenceStart();
			int offset = OFFSETS.get(INSERTION);

			// Adjacent blocks (difference 1) mean read bases sit between them, so the insertion is
			// counted at both flanking positions. For example, a block ending at 109 followed by
			// one starting at 110 counts 109 and 110. A next block starting at 113 instead counts
			// deletions at 111 and 112.
			if ((thisEnd - thisStart) > 1)
			{
				// Difference of 2 or more indicates there are gaps on the reference between these two blocks,
				// corresponding to deletions in this record.
				offset = OFFSETS.get(DELETION);
				++thisStart;
				--thisEnd;
			}

			// Clips the span to the range and makes it 0-based. A span wholly outside the range
			// leaves thisStart > thisEnd, so the loop adds nothing.
			thisStart = Math.max(thisStart, start) - start;
			thisEnd = Math.min(thisEnd, end) - start;

			for (int j = thisStart; j <= thisEnd; ++j)
			{
				int index = (j * OFFSETS.size()) + offset;
				++(counts[index]);
				if (!samRecord.getReadNegativeStrandFlag())
				{
					++(forwardStrandCounts[index]);
				}
			}
		}
  }


	public static void main(String[] args) throws Exception
	{
		String referenceName = "chr10";
		int start = 52740505;
		int end = 52740520;

		Coverage coverage = new Coverage(referenceName, start, end, 1, 10);

		SamReaderFactory samReaderFactory = SamReaderFactory.makeDefault()
				.enable(SamReaderFactory.Option.INCLUDE_SOURCE_IN_RECORDS)
				.validationStringency(ValidationStringency.SILENT);
		SamReader reader = samReaderFactory.open(new File("/jdoe/icgc/benchmark/mb99/bam/tumour_MB99.bwamem.strelka.bam"));
		SAMRecordIterator iterator = reader.queryOverlapping(referenceName, start, end);

		while (iterator.hasNext())
		{
			SAMRecord record = iterator.next();
			coverage.addRecord(record);
		}
		iterator.close();
		reader.close();

		// Print initial set of pileups.
		for (int position = start; position <= end; ++position)
		{
			System.out.print(referenceName + "\t" + position);
			int[] values = coverage.getCounts(position);
			for (int i = 0; i < values.length; ++i)
			{
				System.out.print("\t" + values[i]);
			}
			System.out.println();
		}

		// Quick check of whether variant calling works.
		IndexedFastaSequenceFile referenceSequence = new IndexedFastaSequenceFile(new File("/jdoe/reference_data/Genomes/homo_sapiens/GRCh37_g1k/fasta/singlefile/homo_sapiens.fa"));
		List<Integer> variantPositions = VariantUtils.getVariantPositions(referenceSequence, coverage, 0.05, 2, 0);
		for (int pos : variantPositions)
		{
			System.out.println(pos);
		}
		referenceSequence.close();

		// Move 5 bp to the right, and print pileups again.
		start += 5;
		end += 5;

		coverage.setBounds(start, end);
		for (int position = start; position <= end; ++position)
		{
			System.out.print(referenceName + "\t" + position);
			int[] values = coverage.getCounts(position);
			for (int i = 0; i < values.length; ++i)
			{
				System.out.print("\t" + values[i]);
			}
			System.out.println();
		}
	}

}
