package org.cyrelin.pixie.sam.dups;

import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.util.Log;

import java.io.Serializable;

/**
 * Handles information for reads and their partners, used
 * when detecting duplicates.
 */
public class ReadEnds implements Comparable<ReadEnds>, Serializable
{

    /**
     * Used to warn, not fail, when the first-of-pair or mate orientation flags of two paired ends
     * disagree.
     */
    private static final Log log = Log.getInstance(ReadEnds.class);

    /** Unique ID for serialisation. */
    private static final long serialVersionUID = -1749348431793819099L;

    /** No orientation specified. */
    public static final byte NA = 0;
    /** Record is on the forwards strand. */
    public static final byte F = 1;
    /** Record is on the reverse strand. */
    public static final byte R = 2;


    // The read name.
    private String readName = "";

    // Read group and corresponding library, taken from the read group record.
    private String readGroup = "";
    private String library = "";

    // Mapping information.
    private boolean unmapped = false;
    private int referenceIndex = -1;
    private int coordinate = -1;
    private int alignmentStart = -1;
    /**
     * NA (0) marks an unset orientation. isPaired() tests mateOrientation against it, so NA must
     * stay distinct from F and R.
     */
    private byte orientation = NA;
    private boolean matchedWithMate = false;

    // Mate information.
    private boolean firstOfPair = false;
    private boolean mateUnmapped = false;
    private int mateReferenceIndex = -1;
    /**
     * Stays -1 until pairWith() copies in the mate's 5' coordinate. The constructor never sets it.
     */
    private int mateCoordinate = -1;
    private int mateAlignmentStart = -1;
    private byte mateOrientation = NA;

    // The quality score
    private int score = 0;

    /**
     * Default constructor. Does nothing, as the fields are
     * populated either by the {@link ReadEndsCodec} or
     * one of the other constructors.
     */
    public ReadEnds()
    {
    }

    /**
     * Builds a new object, based on a related {@link SAMRecord}.
     * Relevant information is copied to the object.
     * <p>
     * The score is the sum of all quality values greater than or
     * equal to 15.
     *
     * @param record the initial {@link SAMRecord} object.
     */
    public ReadEnds(SAMRecord record)
    {
        // Null read names, groups and libraries are stored as "" by the setters. This lets
        // equals() and compareTo() call String methods without null checks.
        setReadName(record.getReadName());

        SAMReadGroupRecord readGroup = record.getReadGroup();
        // A record with no read group keeps readGroup and library as "". All such reads then share
        // one pairing key prefix and one library.
        if (readGroup != null)
        {
            setReadGroup(readGroup.getReadGroupId());
            setLibrary(readGroup.getLibrary());
        }

        setUnmapped(record.getReadUnmappedFlag());
        setReferenceIndex(record.getReferenceIndex());
        setAlignmentStart(record.getAlignmentStart());
        // The coordinate is the 5' end including clipped bases. For a forward read aligned at 100
        // with 5 leading soft-clipped bases, it is 95. For a reverse read it is the unclipped end.
        if (record.getReadNegativeStrandFlag())
        {
            setOrientation(R);
            setCoordinate(record.getUnclippedEnd());
        }
        else
        {
            setOrientation(F);
            setCoordinate(record.getUnclippedStart());
        }
        setFirstOfPair(record.getReadPairedFlag() && record.getFirstOfPairFlag());
        setMateUnmapped(record.getReadPairedFlag() && record.getMateUnmappedFlag());
        // Mate fields are filled only for a paired read with a mapped mate. Otherwise
        // mateOrientation stays NA, isPaired() is false, and the read is sorted alone.
        if (record.getReadPairedFlag() && !record.getMateUnmappedFlag())
        {
            setMateReferenceIndex(record.getMateReferenceIndex());
            setMateOrientation(record.getMateNegativeStrandFlag() ? R : F);
        }
        setScore(getScore(record));
    }

    // Sums the base qualities of at least 15.
    private int getScore(SAMRecord record)
    {
        // Qualities 10, 20 and 30 score 50, because 10 is below 15. An empty quality array scores
        // 0.
        int score = 0;
        for (byte qual : record.getBaseQualities())
        {
            if (qual >= 15)
                score += qual;
        }
        return score;
    }

    /**
     * Pairs two {@link ReadEnds} objects, based in information from each other.
     * A warning is issued if the two objects do not record different first of pair
     * or mate orientation flags; mismatching mate orientations are corrected from
     * each read's own orientation.
     *
     * @param other the other {@link ReadEnds} object forming a pair.
     */
    public void pairWith(ReadEnds other)
    {
        // A flag mismatch is only logged; the two ends are still paired.
        if (isFirstOfPair() == other.isFirstOfPair())
        {
            log.warn("Mismatching first of pair flags set for " +
                     getReadGroup() + " " + getReadName());
        }

        setMatchedWithMate(true);
        other.setMatchedWithMate(true);

        // After this block each end's mate orientation equals the other end's actual orientation.
        // The reads' own flags take precedence over the mate flags.
        if (getOrientation() != other.getMateOrientation() ||
            other.getOrientation() != getMateOrientation())
        {
            log.warn("Mismatching mate orientation flags set for " +
                     getReadGroup() + " " + getReadName());
            setMateOrientation(other.getOrientation());
            other.setMateOrientation(getOrientation());
        }

        // Mate coordinate and mate alignment start are known only here. This method must run
        // before either end is sorted or encoded.
        setMateCoordinate(other.getCoordinate());
        other.setMateCoordinate(getCoordinate());

        setMateAlignmentStart(other.getAlignmentStart());
        other.setMateAlignmentStart(getAlignmentStart());

        // Treat them as the same score, even if they were different before.
        int score = getScore() + other.getScore();
        setScore(score);
        other.setScore(score);
    }

    /** The read name associated with a record. */

    public String getReadName()
    {
        return readName;
    }

    public void setReadName(String readName)
    {
        this.readName = (readName != null) ? readName : "";
    }


    /** The read group name associated with a record. */

    public String getReadGroup()
    {
        return readGroup;
    }

    public void setReadGroup(String readGroup)
    {
        this.readGroup = (readGroup != null) ? readGroup : "";
    }


    /** The library associated with the read group. */

    public String getLibrary()
    {
        return library;
    }

    public void setLibrary(String library)
    {
        this.library = (library != null) ? library : "";
    }


    /** Flag recording that the record is unmapped. */

    public boolean isUnmapped()
    {
        return unmapped;
    }

    public void setUnmapped(boolean unmapped)
    {
        this.unmapped = unmapped;
    }


    /** The reference index of the mapping location. */

    public int getReferenceIndex()
    {
        return referenceIndex;
    }

    public void setReferenceIndex(int referenceIndex)
    {
        this.referenceIndex = referenceIndex;
    }


    /** The 5' coordinate of the record. */

    public int getCoordinate()
    {
        return coordinate;
    }

    public void setCoordinate(int coordinate)
    {
        this.coordinate = coordinate;
    }


    /** The start coordinate of the record's alignment. */

    public int getAlignmentStart()
    {
        return alignmentStart;
    }

    public void setAlignmentStart(int alignmentStart)
    {
        this.alignmentStart = alignmentStart;
    }


    /** The orientation of the record. */

    public byte getOrientation()
    {
        return orientation;
    }

    public void setOrientation(byte orientation)
    {
        this.orientation = orientation;
    }


    /** Flag that can record whether the record has been paired with a mate. */

    public boolean isMatchedWithMate()
    {
        return matchedWithMate;
    }

    public void setMatchedWithMate(boolean matchedWithMate)
    {
        this.matchedWithMate = matchedWithMate;
    }


    /** Flag whether the record is the first of a pair. */

    public boolean isFirstOfPair()
    {
        return firstOfPair;
    }

    public void setFirstOfPair(boolean firstOfPair)
    {
        this.firstOfPair = firstOfPair;
    }


    /** Flag whether the record's mate is not mapped to a location. */

    public boolean isMateUnmapped()
    {
        return mateUnmapped;
    }

    public void setMateUnmapped(boolean mateUnmapped)
    {
        this.mateUnmapped = mateUnmapped;
    }


    /** The reference index of the record's mate mapping. */

    public int getMateReferenceIndex()
    {
        return mateReferenceIndex;
    }

    public void setMateReferenceIndex(int mateReferenceIndex)
    {
        this.mateReferenceIndex = mateReferenceIndex;
    }


    /** The 5' coordinate of the record's mate. */

    public int getMateCoordinate()
    {
        return mateCoordinate;
    }

    public void setMateCoordinate(int mateCoordinate)
    {
        this.mateCoordinate = mateCoordinate;
    }


    /** The orientation of the record's mate. */

    public byte getMateOrientation()
    {
        return mateOrientation;
    }

    public void setMateOrientation(byte mateOrientation)
    {
        this.mateOrientation = mateOrientation;
    }


    /** The start coordinate of the record's mate alignment. */

    public int getMateAlignmentStart()
    {
        return mateAlignmentStart;
    }

    public void setMateAlignmentStart(int mateAlignmentStart)
    {
        this.mateAlignmentStart = mateAlignmentStart;
    }


    /** The score of the current {@link ReadEnds}. */

    public int getScore()
    {
        return score;
    }

    public void setScore(int score)
    {
        this.score = score;
    }


    /**
     * True only when a mate orientation was set, which the constructor does for a paired read with
     * a mapped mate.
     */
    public boolean isPaired()
    {
        return mateOrientation != NA;
    }


    /**
     * Mates share read group and name but have opposite first-of-pair flags.
     */
    public boolean isMate(ReadEnds other)
    {
        return readGroup.equals(other.readGroup) &&
               readName.equals(other.readName) &&
               firstOfPair != other.firstOfPair;
    }


    /**
     * Identity is read group, name and first-of-pair only; mapping fields do not count.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof ReadEnds)
        {
            ReadEnds other = (ReadEnds) obj;
            return readGroup.equals(other.readGroup) &&
                  readName.equals(other.readName) &&
                  firstOfPair == other.firstOfPair;
        }
        else
            return false;
    }

    /**
     * Hashing on the name alone is consistent with equals(), since equal objects always have equal
     * names.
     */
    @Override
    public int hashCode()
    {
        return readName.hashCode();
    }


    /**
     * Ends at the same reference, 5' coordinate and orientation, with the same mate position and
     * orientation, sort next to each other. Within that run they are grouped by library, then
     * ordered by alignment start and name.
     */
    @Override
    public int compareTo(ReadEnds other)
    {
        int retval = referenceIndex - other.referenceIndex;
        if (retval == 0)
        {
            retval = coordinate - other.coordinate;
            if (retval == 0)
            {
                retval = orientation - other.orientation;
                if (retval == 0)
                {
                    retval = mateReferenceIndex - other.mateReferenceIndex;
                    if (retval == 0)
                    {
                        retval = mateCoordinate - other.mateCoordinate;
                        if (retval == 0)
                        {
                            retval = mateOrientation - other.mateOrientation;
                            if (retval == 0)
                            {
                                retval = library.compareTo(other.library);
                                if (retval == 0)
                                {
                                    retval = alignmentStart - other.alignmentStart;
                                    if (retval == 0)
                                        retval = readName.compareTo(other.readName);
                                }
                            }
                        }
                    }
                }
            }
        }

        return retval;
    }

}
