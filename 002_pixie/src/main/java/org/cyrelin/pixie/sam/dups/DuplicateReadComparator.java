/*
 * Orders duplicate reads by reference index, then alignment start, by delegating to compareTo.
 */
package org.cyrelin.pixie.sam.dups;

import java.util.Comparator;

public class DuplicateReadComparator implements Comparator<DuplicateRead> 
{
    @Override
    public int compare(DuplicateRead duplicateRead1, DuplicateRead duplicateRead2) 
    {
        return duplicateRead1.compareTo(duplicateRead2);
    }
}
