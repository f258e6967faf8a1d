package org.cyrelin.pixie.sam;

import htsjdk.samtools.SAMRecord;

/**
 * Writes SAM records to some output, such as a BAM or FASTQ file.
 */
public interface SAMRecordWriter
{
	void writeSAMRecord(SAMRecord record);

	void close();
}
