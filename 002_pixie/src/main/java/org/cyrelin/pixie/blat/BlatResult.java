package org.cyrelin.pixie.blat;

/**
 * One hit from a BLAT search, parsed from a tab-separated line of gfClient's blast8 output: query id,
 * subject id, % identity, alignment length, mismatches, gap openings, query start and end, subject
 * start and end, e-value and bit score. Coordinates are kept as given, so on a negative strand hit
 * the subject start is above the subject end.
 */
public class BlatResult
{
    private String line;
    private String queryId;
    private String subjectId;
    private int queryStart;
    private int queryEnd;
    private int subjectStart;
    private int subjectEnd;
    private float bitScore;

    /**
     * Parses one line of blast8 output.
     * @param line The tab-separated result line.
     */
    public BlatResult(String line)
    {
        this.line = line.trim();
        String[] fields = this.line.split("\t");
        if (fields.length != 12) {
            throw new IllegalArgumentException("Expecting 12 tab-separated fields in BLAT result: " + line);
        }
        queryId = fields[0];
        subjectId = fields[1];
        queryStart = Integer.parseInt(fields[6]);
        queryEnd = Integer.parseInt(fields[7]);
        subjectStart = Integer.parseInt(fields[8]);
        subjectEnd = Integer.parseInt(fields[9]);
        bitScore = Float.parseFloat(fields[11]);
    }

    public String getQueryId()
    {
        return queryId;
    }

    public String getSubjectId()
    {
        return subjectId;
    }

    public int getQueryStart()
    {
        return queryStart;
    }

    public int getQueryEnd()
    {
        return queryEnd;
    }

    public int getSubjectStart()
    {
        return subjectStart;
    }

    public int getSubjectEnd()
    {
        return subjectEnd;
    }

    public float getBitScore()
    {
        return bitScore;
    }

    @Override
    public String toString()
    {
        return line;
    }
}
