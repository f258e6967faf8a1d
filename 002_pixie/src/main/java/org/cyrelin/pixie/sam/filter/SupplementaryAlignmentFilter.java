/*
 * Rejects SAM records that carry the supplementary-alignment flag; for a pair, the pair is
 * rejected if either of the two records carries it.
 */
package org.cyrelin.pixie.sam.filter;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.filter.SamRecordFilter;

public class SupplementaryAlignmentFilter implements SamRecordFilter
{
	public SupplementaryAlignmentFilter()
	{
	}

	@Override
	public boolean filterOut(SAMRecord record)
	{
		return record.getSupplementaryAlignmentFlag();
	}

	@Override
	public boolean filterOut(SAMRecord record1, SAMRecord record2)
	{
		return record1.getSupplementaryAlignmentFlag() || record2.getSupplementaryAlignmentFlag();
	}
}
