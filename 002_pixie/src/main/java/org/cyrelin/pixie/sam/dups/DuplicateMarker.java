package org.cyrelin.pixie.sam.dups;

import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.metrics.MetricsFile;
import htsjdk.samtools.util.PeekableIterator;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import picard.sam.DuplicationMetrics;

/**
 * Flags SAM records listed by a duplicate iterator in reference order. Records must be passed in
 * the same reference order, because the iterator only moves forward and a set it has passed cannot
 * be revisited.
 */
public class DuplicateMarker
{
	private PeekableIterator<DuplicateRead> duplicateIterator;
	
	private int nextDuplicateReferenceIndex;
	private long nextDuplicatePosition;
	
	/**
	 * All duplicates at the current position. Membership is by read group and name only (see
	 * DuplicateRead.equals).
	 */
	private Set<DuplicateRead> nextDuplicateSet = new HashSet<>();
	/**
	 * One probe reused for every lookup. Only group and name are set, because equality uses
	 * nothing else.
	 */
	private DuplicateRead testRead = new DuplicateRead();
	
	private boolean noMoreDuplicates = false;
	private long duplicateCount = 0;
	private long markedDuplicateCount = 0;
	
	private Map<String, DuplicationMetrics> metricsByLibrary = new HashMap<>();
	private static final String UNKNOWN_LIBRARY = "Unknown Library";
	
	/**
	 * Constructor.
	 * 
	 * The iterator is expected to produce DuplicateRead instances
	 * in reference order.
	 * 
	 * @param duplicateIterator the duplicate reads in reference order
	 */
	@SuppressWarnings("unchecked")
	public DuplicateMarker(Iterator<DuplicateRead> duplicateIterator)
	{
		// readNextDuplicateSet needs peek. An iterator that is already peekable is used as it
		// stands.
		if(duplicateIterator instanceof PeekableIterator<?>)
		{
			this.duplicateIterator = (PeekableIterator<DuplicateRead>) duplicateIterator;
		}
		else
		{
			this.duplicateIterator =
				new PeekableIterator<DuplicateRead>(duplicateIterator);
		}
		
		// Loads the first set before any record is seen.
		readNextDuplicateSet();
	}
	
	public void markDuplicate(SAMRecord record)
	{
		// Clears any existing flag, so only records found in a duplicate set leave flagged.
		record.setDuplicateReadFlag(false);
		
		SAMReadGroupRecord readGroup = record.getReadGroup();
		DuplicationMetrics metrics = getDuplicationMetrics(readGroup);

		// Unmapped records are counted and returned below. Secondary and supplementary records
		// give no read ends, so they are neither counted as examined nor marked.
		if(record.getReadUnmappedFlag())
			++metrics.UNMAPPED_READS;
		else if(record.isSecondaryOrSupplementary())
			return;
		else if(record.getReadPairedFlag() && !record.getMateUnmappedFlag())
			++metrics.READ_PAIRS_EXAMINED;
		else
			++metrics.UNPAIRED_READS_EXAMINED;
		
		//don't bother marking duplicates for unmapped or non-primary reads
		if(noMoreDuplicates || record.getReadUnmappedFlag() ||
			record.getNotPrimaryAlignmentFlag())
		{
			return;
		}
		
		//find the duplicates associated with this record's
		//position, if they exist
		
		while((nextDuplicateReferenceIndex < record.getReferenceIndex()) ||
			((nextDuplicateReferenceIndex == record.getReferenceIndex()) &&
			(nextDuplicatePosition < record.getAlignmentStart())))
		{
			// Skips sets at positions behind this record. After exhaustion the MAX_VALUE sentinels
			// end the loop.
			readNextDuplicateSet();
		}

		if((nextDuplicateReferenceIndex != record.getReferenceIndex()) ||
			(nextDuplicatePosition != record.getAlignmentStart()))
		{
			//no duplicates here to mark
			return;
		}
		
		//Check if there is a duplicate read for the current record
		//in the set at this position, matched by read group and read name.
		
		testRead.setReadGroup(readGroup == null ? "" : readGroup.getReadGroupId());
		testRead.setReadName(record.getReadName());
		
		// A record at a duplicate position is flagged only if its group and name are in that
		// position's set.
		if (!nextDuplicateSet.contains(testRead))
		{
			return;
		}

		++markedDuplicateCount;
		
		record.setDuplicateReadFlag(true);
		
		// Pair duplicates are counted once per end and halved in writeMetrics.
		if (record.getReadPairedFlag() && !record.getMateUnmappedFlag())
			++metrics.READ_PAIR_DUPLICATES;
		else
			++metrics.UNPAIRED_READ_DUPLICATES;
	}
	
	private void readNextDuplicateSet()
	{
		// Sentinels that place an exhausted stream after every record position.
		nextDuplicateReferenceIndex = Integer.MAX_VALUE;
		nextDuplicatePosition = Long.MAX_VALUE;
		
		nextDuplicateSet.clear();
		
		if(!duplicateIterator.hasNext())
		{
			duplicateIterator.close();
			noMoreDuplicates = true;
			return;
		}
		
		DuplicateRead duplicate = duplicateIterator.next();
		
		++duplicateCount;
		
		nextDuplicateSet.add(duplicate);
		
		nextDuplicateReferenceIndex = duplicate.getReferenceIndex();
		nextDuplicatePosition = duplicate.getAlignmentStart();
		
		while(duplicateIterator.hasNext())
		{
			// Peeks so that the first read of the next position stays in the iterator.
			duplicate = duplicateIterator.peek();
			
			if((duplicate.getReferenceIndex() != nextDuplicateReferenceIndex) ||
				(duplicate.getAlignmentStart() != nextDuplicatePosition))
			{
				//peeked ahead to next set of duplicate fragments
				return;
			}

			duplicate = duplicateIterator.next();
			
			++duplicateCount;
			
			nextDuplicateSet.add(duplicate);
		}
	}
	
	public long getDuplicateCount()
	{
		return duplicateCount;
	}
	
	public long getMarkedDuplicateCount()
	{
		return markedDuplicateCount;
	}
	
	private DuplicationMetrics getDuplicationMetrics(SAMReadGroupRecord readGroup)
	{
		// Records without a read group, or whose read group names no library, are pooled under
		// UNKNOWN_LIBRARY.
		String library = (readGroup == null || readGroup.getLibrary() == null ? UNKNOWN_LIBRARY : readGroup.getLibrary());
		
		DuplicationMetrics metrics = metricsByLibrary.get(library);
		
		if (metrics == null)
		{
			metrics = new DuplicationMetrics();
			metrics.LIBRARY = library;
			
			metricsByLibrary.put(library, metrics);
		}
		
		return metrics;
	}
	
	public void writeMetrics(File outputFile, MetricsFile<DuplicationMetrics, Double> metricsFile)
	{
		//have to calculate metrics-by-library
		
		for (Map.Entry<String, DuplicationMetrics> entry : metricsByLibrary.entrySet())
		{
			DuplicationMetrics metrics = entry.getValue();
			
            // Divide these by 2 because they are incremented once for each element of a pair.
			metrics.READ_PAIRS_EXAMINED /= 2;
			// Integer division, so an odd count rounds down.
			metrics.READ_PAIR_DUPLICATES /= 2;
			
			metrics.calculateDerivedMetrics();
			
			metricsFile.addMetric(metrics);
		}
		
        // The ROI histogram is written only when exactly one library was seen.
        if(metricsByLibrary.size() == 1)
        {
        	DuplicationMetrics metrics = metricsByLibrary.values().iterator().next();
        	metricsFile.setHistogram(metrics.calculateRoiHistogram());
        }
        
		metricsFile.write(outputFile);
	}
}
