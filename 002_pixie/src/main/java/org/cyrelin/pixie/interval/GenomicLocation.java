package org.cyrelin.pixie.interval;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A location on a reference sequence with an optional id and a strand; after construction start is
 * always less than or equal to end.
 */
public class GenomicLocation implements Comparable<GenomicLocation>
{
    private String id;
    private String chromosome;
    private long start;
    private long end;
    private boolean isNegativeStrand;


    /**
     * Constructor. The strand is inferred from the order of the start
     * and end arguments.
     *
     * @param chromosome the chromosome or other reference sequence name
     * @param start the start base of the location
     * @param end the end base of the location
     */
    public GenomicLocation(String chromosome, long start, long end)
    {
        // The strand is negative only when start is greater than end, e.g. (chr1, 200, 100) is
        // stored as 100 to 200 on the negative strand.
        this(chromosome, start, end, start > end);
    }

    /**
     * Constructor. The strand is inferred from the order of the start
     * and end arguments.
     *
     * @param id an identifier
     * @param chromosome the chromosome or other reference sequence name
     * @param start the start base of the location
     * @param end the end base of the location
     */
    public GenomicLocation(String id, String chromosome, long start, long end)
    {
        this(chromosome, start, end);
        setId(id);
    }

    /**
     * Constructor.
     *
     * @param chromosome the chromosome or other reference sequence name
     * @param start the start base of the location
     * @param end the end base of the location
     * @param isNegativeStrand true if the location is on the negative (reverse) strand
     */
    public GenomicLocation(String chromosome, long start, long end, boolean isNegativeStrand)
    {
        this.chromosome = chromosome;

        // Positions are swapped so start never exceeds end; the strand flag is kept exactly as
        // passed.
        if (start <= end)
        {
            this.start = start;
            this.end   = end;
        }
        else
        {
            this.start = end;
            this.end   = start;
        }

        this.isNegativeStrand = isNegativeStrand;
    }

    /**
     * Constructor.
     *
     * @param id an identifier
     * @param chromosome the chromosome or other reference sequence name
     * @param start the start base of the location
     * @param end the end base of the location
     * @param isNegativeStrand true if the location is on the negative (reverse) strand
     */
    public GenomicLocation(String id, String chromosome, long start, long end, boolean isNegativeStrand)
    {
        this(chromosome, start, end, isNegativeStrand);
        setId(id);
    }


    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getChromosome()
    {
        return chromosome;
    }

    public long getStart()
    {
        return start;
    }

    public long getEnd()
    {
        return end;
    }

    public boolean isNegativeStrand()
    {
        return isNegativeStrand;
    }


    public long length()
    {
        // Both ends are inclusive: start 10 and end 20 give a length of 11.
        return end - start + 1;
    }

    public boolean overlaps(GenomicLocation other)
    {
        if (!chromosome.equals(other.chromosome))
            return false;

        // Inclusive bounds, so sharing a single base counts: 10-20 and 20-30 overlap.
        return start <= other.getEnd() && end >= other.getStart();
    }

	/**
	 * True when this location lies wholly before the other in compareTo order: an earlier
	 * chromosome name, or the same chromosome and ending before the other starts.
	 */
	private boolean isBeforeAndNonOverlapping(GenomicLocation other)
	{
		return chromosome.compareTo(other.getChromosome()) < 0 || (chromosome.equals(other.getChromosome()) && end < other.getStart());
	}

	private boolean isAfterAndNonOverlapping(GenomicLocation other)
	{
		return chromosome.compareTo(other.getChromosome()) > 0 || (chromosome.equals(other.getChromosome()) && start > other.getEnd());
	}

    /**
     * Compares with other locations on chromosome, then start, then end.
     */
    @Override
    public int compareTo(GenomicLocation other)
    {
        // Chromosome names compare as plain strings, so "chr10" sorts before "chr2"; findOverlaps
        // depends on this order matching isBeforeAndNonOverlapping and isAfterAndNonOverlapping.
        int returnValue = chromosome.compareTo(other.getChromosome());
        if (returnValue != 0) return returnValue;

        if (start < other.getStart()) return -1;
        if (start > other.getStart()) return 1;

        if (end < other.getEnd()) return -1;
        if (end > other.getEnd()) return 1;

        return 0;
    }

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof GenomicLocation)
		{
			GenomicLocation other = (GenomicLocation)obj;

			// Strand takes part in equality but not in compareTo, so two locations differing only
			// in strand compare as 0 yet are not equal.
			return chromosome.equals(other.getChromosome()) &&
                   start == other.getStart() &&
                   end == other.getEnd() &&
                   isNegativeStrand == other.isNegativeStrand;
		}
		else
		{
			return false;
		}
	}

	private boolean createdHashCode = false;
	private int hashCode = 0;

	@Override
	public int hashCode()
	{
		if (!createdHashCode)
		{
			// Strand is left out of the hash; equal locations still share a hash because equals
			// also requires the same chromosome, start and end.
			hashCode = chromosome.hashCode() + Long.hashCode(start) + Long.hashCode(end);
		}

		return hashCode;
	}

    /**
     * Receives each overlapping pair, with location0 from the first collection and location1 from
     * the second.
     */
    public static interface OverlapCallback
    {
        public void overlap(GenomicLocation location0, GenomicLocation location1);
    }

    /**
     * Finds any overlaps between two sets of genomic locations.
     */
    public static void findOverlaps(Collection<GenomicLocation> locations0,
                                    Collection<GenomicLocation> locations1,
                                    OverlapCallback callback)
    {
        // If either collection is empty, the callback is never called.
        if (!locations0.isEmpty() && !locations1.isEmpty())
        {
            // Sorting is done on copies, so the caller's collections keep their order.
            List<GenomicLocation> locationList0 = new ArrayList<GenomicLocation>(locations0);
            Collections.sort(locationList0);
            List<GenomicLocation> locationList1 = new ArrayList<GenomicLocation>(locations1);
            Collections.sort(locationList1);

            int size0 = locationList0.size();
            int index0 = 0;
            GenomicLocation location0 = locationList0.get(index0);

            int size1 = locationList1.size();
            int index1 = 0;
            GenomicLocation location1 = locationList1.get(index1);

            while (true)
            {
                // Merge walk over both sorted lists: whichever side lies wholly before the other
                // is advanced.
                if (location0.isBeforeAndNonOverlapping(location1))
                {
                    index0++;
                    if (index0 == size0) break;
                    location0 = locationList0.get(index0);
                }
                else
                {
                    if (location0.isAfterAndNonOverlapping(location1))
                    {
                        index1++;
                        if (index1 == size1) break;
                        location1 = locationList1.get(index1);
                    }
                    else
                    {
                        if (location0.overlaps(location1))
                        {
                            callback.overlap(location0, location1);

                            // location1 is not advanced here, so later entries of the first list
                            // can still match it; instead location0 is checked against the
                            // following entries, stopping at the first that starts after location0
                            // ends, since all later ones start later still.
                            for (int i = index1+1; i < size1; i++)
                            {
                                GenomicLocation location = locationList1.get(i);

                                if (location0.isBeforeAndNonOverlapping(location))
                                {
                                    break;
                                }
                                else if (location0.overlaps(location))
                                {
                                    callback.overlap(location0, location);
                                }
                            }

                            index0++;
                            if (index0 == size0) break;
                            location0 = locationList0.get(index0);
                        }
                        else
                        {
                            // One of the three tests always holds when the ordering is consistent,
                            // so this is reached only if that assumption fails.
                            throw new IllegalStateException("Error detecting overlapping locations");
                        }
                    }
                }
            }
        }
    }
}
