/*
 * Finds positions in a coverage region where a non-reference base is frequent enough to suggest a
 * variant. It compares the reference bases fetched for the same span with the per-base counts held
 * by Coverage.
 */
package org.cyrelin.pixie.variant;

import htsjdk.samtools.reference.IndexedFastaSequenceFile;

import java.util.ArrayList;
import java.util.List;

import org.cyrelin.pixie.sam.Coverage;

public class VariantUtils
{
	/**
	 * Returns positions in ascending order, each at most once, because the inner loop breaks after
	 * the first qualifying allele.
	 */
	public static List<Integer> getVariantPositions(IndexedFastaSequenceFile referenceSequence,
			                                        Coverage coverage,
			                                        double minimumAlleleFraction,
			                                        int minimumAlleleCount,
			                                        int minimumDepth)
	{
		List<Integer> variantPositions = new ArrayList<Integer>();
		byte[] referenceBases = referenceSequence.getSubsequenceAt(coverage.getReferenceName(),
				                                                   coverage.getStart(),
				                                                   coverage.getEnd()).getBases();
		// Start and end are both inclusive, so this length matches the fetched reference bases.
		int coverageLength = coverage.getEnd() - coverage.getStart() + 1;
		for (int i = 0; i < coverageLength; ++i)
		{
			int position = coverage.getStart() + i;
			byte referenceBase = referenceBases[i];
			Integer referenceBaseOffset = Coverage.getOffset(referenceBase);
			// Positions whose reference base has no offset are skipped.
			if (referenceBaseOffset != null)
			{
				// Low-quality bases are subtracted from the depth; holding it as a double keeps
				// the fraction below from using integer division.
				double depth = coverage.getDepth(position) - coverage.getLowBaseQualityCount(position);
				if (depth < minimumDepth)
					continue;
				int[] baseCounts = coverage.getBaseCounts(position);
				for (int j = 0; j < baseCounts.length; ++j)
				{
					if (j != referenceBaseOffset.intValue())
					{
						int alleleCount = baseCounts[j];
						double alleleFraction = alleleCount / depth;
						// Both thresholds must hold; 3 reads at depth 20 give 0.15, which passes a
						// 0.1 fraction with a minimum count of 3.
						if (alleleCount >= minimumAlleleCount && alleleFraction >= minimumAlleleFraction)
						{
							variantPositions.add(position);
							break;
						}
					}
				}
			}
		}
		
		return variantPositions;
	}
}
