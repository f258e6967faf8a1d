package org.cyrelin.pixie.util;

import htsjdk.samtools.util.SortingCollection;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
* A wrapper around {@link SortingCollection} that uses an in-memory {@link ArrayList} for small
* numbers of elements.
*
* @param <T> Element type.
*/
public class SortingCollectionWrapper<T> implements Iterable<T>
{
   /**
    * At most maxRecordsInRAM records are kept in the list. Once that is exceeded, all records go
    * to the SortingCollection for good.
    */
   private Class<T> componentType;

   private SortingCollection.Codec<T> codec;

   private Comparator<T> comparator;

   private int maxRecordsInRAM;

   private final File[] tmpDirs;

   private List<T> inMemoryList = new ArrayList<>();

   private SortingCollection<T> sortingCollection;

   private boolean doneAdding = false;

   /**
    * Prepare to accumulate records to be sorted
    * @param componentType Class of the record to be sorted.
    * @param codec For writing records to file.
    * @param comparator Defines the sort order.
    * @param tmpDirs Where to write files of records that will not fit in RAM.
    */
   public SortingCollectionWrapper(final Class<T> componentType, final SortingCollection.Codec<T> codec, final Comparator<T> comparator, final int maxRecordsInRAM,
                                   final Collection<File> tmpDirs) {
       this.componentType = componentType;
       this.codec = codec;
       this.comparator = comparator;
       this.maxRecordsInRAM = maxRecordsInRAM;
       // Copied at construction, so later changes to the caller's collection are not seen.
       this.tmpDirs = tmpDirs.toArray(new File[tmpDirs.size()]);
   }


   /**
    * Add a record to the collection
    * @param rec
    */
   public void add(T rec) {
       if (doneAdding) {
           throw new IllegalStateException("Cannot add after calling doneAdding()");
       }

       if (sortingCollection == null) {
           inMemoryList.add(rec);

           // The switch happens on the record after the limit: with a limit of 1000, the 1001st
           // add moves all 1001 records across.
           if (inMemoryList.size() > maxRecordsInRAM) {
               sortingCollection = SortingCollection.newInstance(componentType, codec, comparator, maxRecordsInRAM, tmpDirs);
               // Non-destructive iteration keeps the records after one pass, so they can be
               // iterated again.
               sortingCollection.setDestructiveIteration(false);

               for (T member : inMemoryList) {
                   sortingCollection.add(member);
               }

               inMemoryList.clear();
           }
       } else {
           sortingCollection.add(rec);
       }
   }


   public void doneAdding() {
       doneAdding = true;
       if (sortingCollection != null) {
           sortingCollection.doneAdding();
       }
   }


   /**
    * Resets to empty so the wrapper can take new records.
    */
   public void cleanup() {
       if (sortingCollection != null) {
           sortingCollection.cleanup();
           sortingCollection = null;
       }
       inMemoryList.clear();
       doneAdding = false;
   }


   /**
    * Get the records back in order.
    */
   @Override
   public Iterator<T> iterator() {
       // Calling iterator ends adding; any later add throws.
       doneAdding = true;

       if (sortingCollection == null) {
           // Sorts the list in place on every call and iterates the live list.
           Collections.sort(inMemoryList, comparator);
           return inMemoryList.iterator();
       } else {
           return sortingCollection.iterator();
       }
   }
}
