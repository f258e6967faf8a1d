/*
 * Stand-in for snappy-java 1.0's LoadSnappy, which snappy-java 1.1 (the version the build uses)
 * no longer has. htsjdk 1.130's SnappyLoader calls load() before it compresses the temporary files
 * of a SortingCollection. load() loads the native Snappy library through snappy-java 1.1; if that
 * fails, snappy-java throws SnappyError, which SnappyLoader takes as "Snappy not available".
 */
package org.xerial.snappy;

public class LoadSnappy
{
    public static boolean load()
    {
        Snappy.maxCompressedLength(1);
        return true;
    }
}
