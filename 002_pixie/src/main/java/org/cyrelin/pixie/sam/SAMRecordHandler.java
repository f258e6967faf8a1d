package org.cyrelin.pixie.sam;

import htsjdk.samtools.SAMRecord;

/**
 * Receives records one at a time, then a single call once there are no more.
 */
public interface SAMRecordHandler
{
	void handleRecord(SAMRecord record);

	void doneHandlingRecords();
}
