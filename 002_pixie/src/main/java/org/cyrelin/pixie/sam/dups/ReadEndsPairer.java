package org.cyrelin.pixie.sam.dups;

import com.sleepycat.bind.EntryBinding;
import com.sleepycat.bind.serial.SerialBinding;
import com.sleepycat.bind.serial.StoredClassCatalog;
import com.sleepycat.collections.StoredMap;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;

import htsjdk.samtools.util.IOUtil;
import htsjdk.samtools.util.Log;
import htsjdk.samtools.util.RuntimeIOException;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.cyrelin.pixie.util.CodecWriter;

/**
 * Retrieves mate information for paired reads. This is based
 * on the use of a database to act as a cache for unpaired
 * reads.
 * <p>
 * It uses Berkeley DB Java Edition, with a single database
 * mapping the read (the concatenation of a read group and a
 * read name) as the key, and storing the {@link ReadEnds}
 * as the value.
 * <p>
 * A copy of the last read is kept in memory, preventing database
 * activity provided each read is immediately followed by its mate.
 */
public class ReadEndsPairer
implements Closeable
{

    private final Log log = Log.getInstance(ReadEndsPairer.class);

    private static final String CLASS_CATALOG = "java_class_catalog";
    private static final String READ_ENDS_STORE = "read_ends_store";


    private File cacheDir;
    private Environment env;
    private StoredClassCatalog classCatalog;
    private Database readEndsDb;
    private StoredMap <String, ReadEnds> unpairedReadLookup;

    /**
     * The held read is counted in unpairedCount but is not in the database until it is displaced
     * or writeToFile() stores it.
     */
    private ReadEnds previousRead;
    private String previousKey;
    private long unpairedCount = 0L;



    /**
     * Builds a new {@link ReadEndsPairer} object, using temp files
     * special temp files or directories where information is cached.
     *
     * @param tmpDirs special temp file or directories to use for
     * caching large numbers of unpaired reads.
     */
    public ReadEndsPairer(int cacheSize, File... tmpDirs)
    {
        // Set up a temp directory to cache the records in.
        try
        {
            // The temp file reserves a unique name. It is deleted and recreated as a directory for
            // the database environment.
            cacheDir = IOUtil.newTempFile("unpairedReads", "", tmpDirs);
            // Need to get rid of the file and replace it with an actual directory.
            cacheDir.delete();
            cacheDir.mkdir();
        }
        catch (IOException e)
        {
            throw new RuntimeIOException(e);
        }

        // Create the database for caching unpaired reads.
        EnvironmentConfig envConfig = new EnvironmentConfig();
        envConfig.setAllowCreate(true);
        env = new Environment(cacheDir, envConfig);

        DatabaseConfig dbConfig = new DatabaseConfig();
        dbConfig.setAllowCreate(true);
        // Deferred writes avoid logging each change; the whole directory is deleted on close
        // anyway.
        dbConfig.setDeferredWrite(true);

        Database catalogDb = env.openDatabase(null, CLASS_CATALOG, dbConfig);
        classCatalog = new StoredClassCatalog(catalogDb);

        readEndsDb = env.openDatabase(null, READ_ENDS_STORE, dbConfig);

        // Keys and values use Java serialisation through the class catalog, so ReadEnds must
        // remain Serializable.
        EntryBinding<String> keyBinding = new SerialBinding<String>(classCatalog, String.class);
        EntryBinding<ReadEnds> valueBinding = new SerialBinding<ReadEnds>(classCatalog, ReadEnds.class);

        unpairedReadLookup = new StoredMap<String, ReadEnds>(readEndsDb, keyBinding, valueBinding, true);
    }


    /**
     * Builds a new {@link ReadEndsPairer} object, using a collection of
     * folders where information is cached temporarily.
     *
     * @param tmpDirs special temp files or directories to use for
     * caching large numbers of unpaired reads.
     */
    public ReadEndsPairer(int cacheSize, List<File> tmpDirs)
    {
        this(cacheSize, tmpDirs.toArray(new File[tmpDirs.size()]));
    }


    /**
     * Closes the objects used in caching the unpaired reads, and
     * removes the temp files.
     */
    @Override
    public void close()
    {
        // Databases are closed before the environment. Only files directly inside the cache
        // directory are deleted, then the directory itself.
        readEndsDb.close();
        classCatalog.close();
        env.close();

        // Clean up the files and the directory.
        for (File file : cacheDir.listFiles())
            file.delete();
        cacheDir.delete();
    }


    /**
     * Retrieves the mate information for a read. The mate is paired
     * with the given read, and the mate is removed from the cache
     * of unpaired reads.
     * <p>
     * If the mate isn't known, the given read is added to the class'
     * cache of reads to be paired.
     *
     * @param read the read in a pair that's just been encountered.
     * @return the mate in the pair, or null if it hasn't been seen.
     */
    public ReadEnds getMate(ReadEnds read)
    {
        ReadEnds mate = null;

        // Both ends of a pair give the same key, e.g. "rg1:readA". The key omits first-of-pair, so
        // any second record with that group and name is returned as the mate.
        String key = read.getReadGroup() + ":" + read.getReadName();
        // With a null key but a non-zero count, older reads are still in the database. This read
        // must then go through the lookup below.
        if (previousKey == null && unpairedCount == 0)
        {
            // No previous record has been retained, so we keep this one.
            previousKey = key;
            previousRead = read;
            unpairedCount++;
        }
        else
        {
            // This fast path handles mates that arrive one after the other without touching the
            // database.
            if (key.equals(previousKey))
            {
                // We have matched up a pair.
                mate = previousRead;
                previousKey = null;
                previousRead = null;
                unpairedCount--;
            }
            else
            {
                // Try looking in the database.
                mate = unpairedReadLookup.remove(key);
                if (mate == null)
                {
                    // We can't find the mate, so insert the last retained read into
                    // the database (assuming there was one) and replace it with this one.
                    if (previousKey != null)
                        unpairedReadLookup.put(previousKey, previousRead);
                    previousKey = key;
                    previousRead = read;
                    unpairedCount++;
                }
                else
                    unpairedCount--;
            }
        }

        return mate;
    }



    public long getUnpairedCount()
    {
        return unpairedCount;
    }



    /**
     * Returns a collection of the unpaired read end information cached in
     * this object. If there are no unpaired reads, returns an empty collection.
     */
    public Collection<ReadEnds> getUnpairedReadEnds()
    {
        // This covers database entries only; the held read is included only after writeToFile()
        // has stored it.
        return unpairedReadLookup.values();
   }


    /**
     * Writes a file with some brief information on the unpaired read ends
     * recorded so-far for more detailed duplicate analysis.
     *
     * @param file the file to write the unpaired read ends to.
     */
    public void writeToFile(File file)
    {
        log.info("Writing unpaired read end information");

        // previousKey is not cleared here, so a second call rewrites the same key rather than
        // adding a duplicate.
        if (previousKey != null)
            unpairedReadLookup.put(previousKey, previousRead);

        CodecWriter<ReadEnds> writer = new CodecWriter<ReadEnds>(file, new ReadEndsCodec());
        int count = 0;
        // Entries are written in database key order, not by position.
        for (Map.Entry<String, ReadEnds> entry: unpairedReadLookup.entrySet())
        {
            writer.writeObject(entry.getValue());
            count++;
        }
        writer.close();

        log.info(count + " unpaired read ends written");
    }

}
