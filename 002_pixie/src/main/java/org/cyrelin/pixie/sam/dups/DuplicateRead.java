/*
 * Holds the read group, read name and position of one read end to be marked as a duplicate.
 * Equality uses only read group and name, while ordering uses only reference index then alignment
 * start, so a sorted stream groups entries by position and a set at one position can be probed by
 * read group and name.
 */
package org.cyrelin.pixie.sam.dups;

import java.io.Serializable;

public class DuplicateRead implements Comparable<DuplicateRead>, Serializable
{
	private static final long serialVersionUID = -5631779048522777806L;
	
	private String readName;
	private String readGroup;
	private int referenceIndex;
	private int alignmentStart;
	
	public String getReadName()
	{
		return readName;
	}
	
	public void setReadName(String readName)
	{
		this.readName = readName;
	}
	
	public String getReadGroup()
	{
		return readGroup;
	}
	
	public void setReadGroup(String readGroup)
	{
		this.readGroup = readGroup;
	}
	
	public int getReferenceIndex()
	{
		return referenceIndex;
	}
	
	public void setReferenceIndex(int referenceIndex)
	{
		this.referenceIndex = referenceIndex;
	}
	
	public int getAlignmentStart()
	{
		return alignmentStart;
	}
	
	public void setAlignmentStart(int alignmentStart)
	{
		this.alignmentStart = alignmentStart;
	}
	
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof DuplicateRead) {
        	DuplicateRead that = (DuplicateRead)obj;
            // Both readGroup and readName must be set before comparing, because they are
            // dereferenced directly; positions are ignored.
            return readGroup.equals(that.readGroup) && readName.equals(that.readName);
        } else {
            return false;
        }
    }

    /** Sub-optimal but valid implementation of hash code that allows these objects to be used in HashSets. */
    @Override
    public int hashCode() {
        // Agrees with equals, since equal objects share a read name.
        return this.readName.hashCode();
    }
	
	@Override
	public int compareTo(DuplicateRead other)
	{
		// Example: reference 1 start 250 against reference 1 start 100 gives 0, then 150, so the
		// first sorts after.
		int retval = referenceIndex - other.referenceIndex;
		
		if(retval == 0)
		{
			retval = alignmentStart - other.alignmentStart;
		}
		
		return retval;
	}
}
