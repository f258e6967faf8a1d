package org.cyrelin.pixie.sam.dups;

import java.util.Comparator;

/**
 * Compares two {@link ReadEnds} objects. Simply passes
 * through the call to a {@link ReadEnds} object to
 * perform the comparison.
 */
public class ReadEndsComparator
implements Comparator<ReadEnds>
{

    /**
     * Delegates so the sort order is always exactly that of ReadEnds.compareTo().
     */
    @Override
    public int compare(ReadEnds readEnds1, ReadEnds readEnds2)
    {
        return readEnds1.compareTo(readEnds2);
    }

}
