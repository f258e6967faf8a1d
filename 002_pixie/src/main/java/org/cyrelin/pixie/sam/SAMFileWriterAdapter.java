/*
 * Lets a SAMFileWriter stand in where a SAMRecordWriter is expected, passing each record to
 * addAlignment and close straight through.
 */
package org.cyrelin.pixie.sam;

import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMRecord;

/**
 * A SAMFileWriter used as a SAMRecordWriter.
 */
public class SAMFileWriterAdapter implements SAMRecordWriter
{
	private SAMFileWriter writer;
	
	public SAMFileWriterAdapter(SAMFileWriter writer)
	{
		this.writer = writer;
	}
	
	@Override
	public void writeSAMRecord(SAMRecord record)
	{
		writer.addAlignment(record);
	}
	
	@Override
	public void close()
	{
		writer.close();
	}
}
