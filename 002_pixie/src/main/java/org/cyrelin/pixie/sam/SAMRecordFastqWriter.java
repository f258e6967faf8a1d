package org.cyrelin.pixie.sam;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.fastq.FastqRecord;
import htsjdk.samtools.fastq.FastqWriter;
import htsjdk.samtools.fastq.FastqWriterFactory;
import htsjdk.samtools.util.SequenceUtil;
import htsjdk.samtools.util.StringUtil;

import java.io.File;

/**
 * Writes SAM records as FASTQ (Phred+33), in the orientation in which the reads were sequenced.
 * Paired reads are named with a /1 or /2 suffix. With two files, second-of-pair reads go to the
 * second and all others to the first. Files whose names end in .gz are compressed.
 */
public class SAMRecordFastqWriter implements SAMRecordWriter
{
	private FastqWriter writer1;
	private FastqWriter writer2;
	
	public SAMRecordFastqWriter(File fastqFile)
	{
		this(fastqFile, null);
	}
	
	public SAMRecordFastqWriter(File read1File, File read2File)
	{
		FastqWriterFactory factory = new FastqWriterFactory();
		writer1 = factory.newWriter(read1File);
		if(read2File != null)
		{
			writer2 = factory.newWriter(read2File);
		}
	}
	
	@Override
	public void writeSAMRecord(SAMRecord record)
	{
		String readName = record.getReadName();
		String readString = record.getReadString();
		String baseQualityString = record.getBaseQualityString();
		if(record.getReadNegativeStrandFlag())
		{
			readString = SequenceUtil.reverseComplement(readString);
			baseQualityString = StringUtil.reverseString(baseQualityString);
		}
		
		FastqWriter writer = writer1;
		if(record.getReadPairedFlag())
		{
			readName += record.getSecondOfPairFlag() ? "/2" : "/1";
			if(record.getSecondOfPairFlag() && writer2 != null)
			{
				writer = writer2;
			}
		}
		writer.write(new FastqRecord(readName, readString, "", baseQualityString));
	}
	
	@Override
	public void close()
	{
		writer1.close();
		if(writer2 != null)
		{
			writer2.close();
		}
	}
}
