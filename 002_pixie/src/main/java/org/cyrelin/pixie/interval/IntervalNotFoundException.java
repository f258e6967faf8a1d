/*
 * Checked exception thrown when a string cannot be parsed as an interval or a sequence name.
 */
package org.cyrelin.pixie.interval;

public class IntervalNotFoundException extends Exception
{
    private static final long serialVersionUID = -4568372671156011523L;

    public IntervalNotFoundException(String message)
    {
        super(message);
    }
}
