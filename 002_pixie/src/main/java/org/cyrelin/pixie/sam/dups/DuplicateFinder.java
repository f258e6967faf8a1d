package org.cyrelin.pixie.sam.dups;

import htsjdk.samtools.util.Log;
import htsjdk.samtools.util.SortingCollection;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.cyrelin.pixie.util.CodecReader;

/**
 * Reads ReadEnds in duplicate-finding order, groups equivalent reads, and collects every read
 * other than the best of each group into a collection sorted by reference position for
 * DuplicateMarker.
 */
public class DuplicateFinder
{
	private final Log log = Log.getInstance(DuplicateFinder.class);

	//We need an iterator which produces reads in a way so that
    //duplicates always appear together. This is naturally done if 
    //the reads are sorted in duplicate order
	private Iterator<ReadEnds> iterator;
    
    /**
     * the amount of reads to process before reporting a processing message
     */
    private int loggingInterval;
    
    /**
     * calculations are completed or not
     */
    private boolean calledFindDuplicates = false;
    
    /**
     * Sorted by reference index then alignment start through DuplicateReadComparator. Records
     * beyond maximumObjectsInMemory spill to tmpDirs.
     */
    private SortingCollection<DuplicateRead> duplicates;
    
    //summary statistics for reporting metrics after the algorithm has completed
    private long duplicateFragmentCount = 0;
    private long duplicatePairCount = 0;
    /**
     * Maps the size of each duplicate pair set (duplicates plus the kept pair) to the number of
     * sets of that size. TreeMap keeps the sizes in ascending order.
     */
    private Map<Integer, Long> duplicatePairCounts = new TreeMap<>();

    /**
     * Constructor
     * 
     * @param iterator the producer for the reads sorted in duplicate-finding order
     * @param loggingInterval the amount of reads to process before reporting a processing message
     */
    public DuplicateFinder(Iterator<ReadEnds> iterator, 
    		int maximumObjectsInMemory, Collection<File> tmpDirs,
    		int loggingInterval)
    {
    	this.iterator = iterator;
    	duplicates = SortingCollection.newInstance(DuplicateRead.class,
    			new DuplicateReadCodec(),
                new DuplicateReadComparator(),
                maximumObjectsInMemory,
                tmpDirs);
        this.loggingInterval = loggingInterval;
    }
    
    /**
     * Constructor
     * 
     * @param sortedReadEndsFiles the list of read-ends files sorted in duplicate-finding order
     */
    public DuplicateFinder(List<File> sortedReadEndsFiles, 
    		int maximumObjectsInMemory, Collection<File> tmpDirs,
    		int loggingInterval)
    {
    	this(sortedReadEndsFiles.toArray(new File[0]),
    			maximumObjectsInMemory, tmpDirs, loggingInterval);
    }
    
    /**
     * Constructor
     * 
     * @param sortedReadEndsFiles the array of read-ends files sorted in duplicate-finding order
     */
    public DuplicateFinder(File[] sortedReadEndsFiles, 
    		int maximumObjectsInMemory, Collection<File> tmpDirs,
    		int loggingInterval)
    {
    	iterator = CodecReader.getMergingIterator(sortedReadEndsFiles,
    			new ReadEndsCodec(), new ReadEndsComparator());
    	
    	duplicates = SortingCollection.newInstance(DuplicateRead.class,
    			new DuplicateReadCodec(),
                new DuplicateReadComparator(),
                maximumObjectsInMemory,
                tmpDirs);
        this.loggingInterval = loggingInterval;
    }
    
    /**
     * Runs through the specified reads sequentially to identify duplicate reads.
     * Returns an iterator that will return reads in reference order.
     */
    public synchronized Iterator<DuplicateRead> findDuplicates()
    {
        // A repeat call does not rerun the pass. It returns an iterator over the collection filled
        // by the first call.
        if(calledFindDuplicates) return duplicates.iterator();

        calledFindDuplicates = true;
        log.info("Finding duplicates");

        //we have to consider the unpaired reads and paired reads separately because
        //they have a different duplicate-identification logic
        ReadEnds firstFragment = null;
        List<ReadEnds> fragments = new ArrayList<ReadEnds>();
        
        boolean currentSetContainsPairs = false;
        
        ReadEnds firstPair = null;
        List<ReadEnds> pairs = new ArrayList<ReadEnds>();
        
        // With no input reads, the result is an iterator over an empty collection.
        if(iterator.hasNext())
        {
        	ReadEnds read = iterator.next();
        	
        	firstFragment = read;
        	
        	if(read.isPaired())
        	{
        		firstPair = read;
        		pairs.add(read);
        		currentSetContainsPairs = true;
        	}
        	else
        	{
        		fragments.add(read);
        		currentSetContainsPairs = false;
        	}
        	
            // Counts the read already consumed above.
            long count = 1;

            while(iterator.hasNext())
            {
            	read = iterator.next();
                
                //Collate any pairs that have identical coordinates
                if(areEquivalentFragments(firstFragment, read))
                {
                	// Inside a fragment set, pair subsets are split by mate position. Equivalent
                	// pairs must therefore arrive next to each other in the input order.
                	if(read.isPaired())
                	{
                		currentSetContainsPairs = true;
                		
                		// Null when the fragment set began with an unpaired read.
                		if(firstPair == null)
                			firstPair = read;
                		else if(!areEquivalentPairs(firstPair, read))
                		{
                			// Flushes the finished pair subset. Fragments keep accumulating until
                			// the whole fragment set ends.
                			findDuplicatePairs(pairs);
                			firstPair = read;
                			pairs.clear();
                		}
                		
                		pairs.add(read);
                	}
                	else
                		fragments.add(read);
                }
                //If the reads don't match then do the marking For each set:
                //1 where we have only unpaired reads, just mark 
                //each read depending on the scoring strategy
                //2 where we have one or more pairs and one or more 
                //unpaired reads, just mark the unpaired reads as duplicates
                //3 mark the paired reads as duplicates for each chunk of reads
                //in a pair
                else
                {
                	// currentSetContainsPairs becomes true once any paired read joins the set.
                	// Every fragment in that set is then a duplicate.
                	findDuplicateFragments(fragments, currentSetContainsPairs);
                    findDuplicatePairs(pairs);
                    
                    fragments.clear();
                    pairs.clear();
                    
                    firstFragment = read;
                    firstPair = null;
                    
                    if(read.isPaired())
                    {
                    	firstPair = read;
                    	pairs.add(read);
                    	currentSetContainsPairs = true;
                    }
                    else
                    {
                    	fragments.add(read);
                    	currentSetContainsPairs = false;
                    }                    
                }
                
                count++;
                
                // loggingInterval must be positive, because zero makes this modulo throw
                // ArithmeticException.
                if(count % loggingInterval == 0)
                	log.info("Read: " + count + "; " + 
                		duplicateFragmentCount + " duplicate fragments, " + 
                		duplicatePairCount + " duplicate pairs");
            }

            // Flushes the last set, which the loop never closes.
            findDuplicateFragments(fragments, currentSetContainsPairs);
            findDuplicatePairs(pairs);

            log.info("Identified " + duplicateFragmentCount + " duplicate fragments, " + 
            		duplicatePairCount + " duplicate pairs from " + count + " reads");

            return duplicates.iterator();
        }
        else
        {
        	log.info("No reads from which to find duplicates");
            return duplicates.iterator();
        }
    }
    
    /**
     * Determines if two ReadEnds objects represent equivalent fragments.
     * For the purpose of identifying duplicate fragments, two fragments
     * are identical when they have identical alignment positions,
     * orientations and libraries.
     * 
     * @return true if the specified ReadEnds objects represent equivalent
     * fragments, otherwise false
     */
    private boolean areEquivalentFragments(ReadEnds read1, ReadEnds read2)
    {
        return read1.getCoordinate() == read2.getCoordinate() &&
        	read1.getOrientation() == read2.getOrientation() &&
        	read1.getReferenceIndex() == read2.getReferenceIndex() &&
        	read1.getLibrary().equals(read2.getLibrary());
    }
    
    /**
     * Determines if two ReadEnds objects represent equivalent pairs.
     * For the purpose of identifying duplicate pairs, two pairs are
     * equivalent when the alignment positions of their pair-mates
     * are identical.
     * 
     * @return true if the specified ReadEnds objects represent equivalent
     * pairs, otherwise false
     */
    private boolean areEquivalentPairs(ReadEnds read1, ReadEnds read2)
    {
        // A read not matched with its mate is never equivalent to another. It always forms a
        // subset of its own, and a subset of one is never marked.
        return read1.isMatchedWithMate() && read2.isMatchedWithMate() &&
        	read1.getMateCoordinate() == read2.getMateCoordinate() &&
        	read1.getMateOrientation() == read2.getMateOrientation() &&
        	read1.getMateReferenceIndex() == read2.getMateReferenceIndex();
    }
    
    /**
     * Adds the unpaired read ends in the specified list to the list of duplicate
     * reads. All are added when the set also contains paired reads; otherwise
     * all except the highest scoring read are added.
     */
    private void findDuplicateFragments(List<ReadEnds> fragments, boolean setContainsPairs)
    {
    	//When the set of reads includes one or more paired reads as well
    	//as the unpaired fragments, we mark all of the unpaired fragments
    	//as duplicates.
    	
    	//Skip the more expensive scoring mechanism and just mark all unpaired
    	//reads as duplicates.
    	if(setContainsPairs)
    	{
    		for(ReadEnds read : fragments)
    		{
    			addDuplicate(read);
    			// Counts every read here. The scored branch below counts distinct ids instead.
    			duplicateFragmentCount++;
    		}
    	}
    	//Otherwise, we need to choose one of the fragments in the list as the
    	//original and mark all of the others as duplicates.
    	else if(fragments.size() > 1)
    	{
    		//find read with highest score, and write all other reads
    		//to duplicate list
    		
    		ReadEnds best = null;
    		// best == null forces the first read to be taken. The strict > keeps the earliest read
    		// in the list when scores tie.
    		int bestScore = 0;
    		
    		for(ReadEnds read : fragments)
    		{
    			if((best == null) || (read.getScore() > bestScore))
    			{
    				best = read;
    				bestScore = read.getScore();
    			}
    		}
    		
    		// Reads are identified by "readGroup:readName". Every read sharing the best read's id
    		// is kept, not only the best read itself.
    		String bestId = best.getReadGroup() + ":" + best.getReadName();
    		Set<String> duplicateIds = new HashSet<>();
    		
    		for(ReadEnds read : fragments)
    		{
    			String id = read.getReadGroup() + ":" + read.getReadName();
    			
    			if(!id.equals(bestId))
    			{
    				duplicateIds.add(id);
    				addDuplicate(read);
    			}
    		}
    		
    		// Counts distinct ids, which can be fewer than the reads added.
    		duplicateFragmentCount += duplicateIds.size();
    	}
    }

    /**
     * Adds the paired read ends in the specified list, except the highest
     * scoring one, to the list of duplicate reads. A set is only processed
     * from the leftmost end of its pairs.
     */
    private void findDuplicatePairs(List<ReadEnds> pairs)
    {
    	//If there is only one pair in the list, then the pair
    	//cannot be duplicates.
    	if(pairs.size() < 2)
    		return;
    	
        //Skip the set when seen from the rightmost end of the pairs,
        //so each set of pairs is handled only once.
        ReadEnds first = pairs.get(0);
        
        // Handles the set only from the end whose coordinate is not greater than its mate's, with
        // orientation breaking a tie. For example, coordinate 500 with mate 100 is skipped, while
        // coordinate 100 with mate 500 is processed. addDuplicate marks both ends from that one
        // visit.
        if((first.getCoordinate() > first.getMateCoordinate()) ||
        	((first.getCoordinate() == first.getMateCoordinate()) &&
        	(first.getOrientation() > first.getMateOrientation())))
        {
        	return;
        }
        
		ReadEnds best = null;
		// Ties keep the earliest read, as in findDuplicateFragments.
		int bestScore = 0;

		for(ReadEnds read : pairs)
		{
			if((best == null) || (read.getScore() > bestScore))
			{
				best = read;
				bestScore = read.getScore();
			}
		}

		String bestId = best.getReadGroup() + ":" + best.getReadName();
		Set<String> duplicateIds = new HashSet<>();

		for(ReadEnds read : pairs)
		{
			String id = read.getReadGroup() + ":" + read.getReadName();
			
			if(!id.equals(bestId))
			{
				duplicateIds.add(id);
				addDuplicate(read);
			}
		}
		
		duplicatePairCount += duplicateIds.size();
		// The set size is the duplicate ids plus the kept pair, so 3 duplicate ids are recorded
		// under key 4.
		addDuplicatePairCount(duplicateIds.size() + 1);
    }
    
    /**
     * Writes one record at the read's own position and, when the mate is matched, a second record
     * at the mate's position. DuplicateMarker can then flag both ends by read group and name.
     */
    private void addDuplicate(ReadEnds read)
    {
    	DuplicateRead duplicate = new DuplicateRead();
    	
    	duplicate.setReadName(read.getReadName());
    	duplicate.setReadGroup(read.getReadGroup());
    	duplicate.setReferenceIndex(read.getReferenceIndex());
    	duplicate.setAlignmentStart(read.getAlignmentStart());
    	
    	duplicates.add(duplicate);
    	
    	if(!read.isMatchedWithMate())
    		return;
    	
    	duplicate = new DuplicateRead();
    	
    	duplicate.setReadName(read.getReadName());
    	duplicate.setReadGroup(read.getReadGroup());
    	duplicate.setReferenceIndex(read.getMateReferenceIndex());
    	duplicate.setAlignmentStart(read.getMateAlignmentStart());
    	
    	duplicates.add(duplicate);
    }
    
    /**
     * Increments the tally for the given set size, starting from 0.
     */
    private void addDuplicatePairCount(int setSize)
    {
        long total = 0;
    	
    	if(duplicatePairCounts.containsKey(setSize))
    		total = duplicatePairCounts.get(setSize);
    	
    	total++;
    	
        //NB: duplicate count is length + 1
    	duplicatePairCounts.put(setSize, total);
    }
}
