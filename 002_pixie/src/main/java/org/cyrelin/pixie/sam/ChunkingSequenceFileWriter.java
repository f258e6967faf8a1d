/*
 * Splits a stream of SAM records across numbered output files of at most about chunkSize records
 * each, written as BAM, plain FASTQ or FASTQ with a .gz suffix. Every write goes through
 * getWriter, which closes a full chunk and opens the next file under an incremented chunk number.
 * The close method releases the open writer and resets the per-chunk counter, so the next write
 * starts a new file; calling it after the last write closes the final chunk.
 */
package org.cyrelin.pixie.sam;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMRecord;

import java.io.File;

public class ChunkingSequenceFileWriter
{
	private File outputDir;
	private String outputPrefix;
	private SequenceFileType outputType;
	private int chunkSize;
	private SAMFileHeader header;
	private boolean presorted;
	
	private SAMRecordWriter writer;
	/**
	 * Incremented before the file name is built, so the first file is prefix.1.* and the value
	 * always equals the number of files opened.
	 */
	private int chunkCount = 0;
	/**
	 * Counts records in the open chunk and is reset to zero only by close, so it alone decides
	 * when a chunk is full.
	 */
	private int currentChunkCount = 0;
	private int recordCount = 0;
	
	public ChunkingSequenceFileWriter(File outputDir, String outputPrefix, SequenceFileType outputType, int chunkSize,
		SAMFileHeader header, boolean presorted)
	{
		this.outputDir = outputDir;
		
		this.outputPrefix = outputPrefix;
		
		if(outputType != SequenceFileType.bam &&
		   outputType != SequenceFileType.fastq &&
		   outputType != SequenceFileType.compressedfastq)
		{
			throw new IllegalArgumentException(
				"Unsupported sequence file output type: " + outputType);
		}
		this.outputType = outputType;
		
		this.chunkSize = chunkSize;
		if(chunkSize <= 0)
		{
			throw new IllegalArgumentException("Cannot have negative or zero chunk size.");
		}
		
		this.header = header;
		this.presorted = presorted;
		
		// Fastq output is opened lazily, as it requires knowledge of whether the input is paired.
		// For BAM, open the output writer immediately, so that the class instantiation fails early if
		// the output cannot be written to for some reason.
		if(outputType == SequenceFileType.bam)
		{
			getWriter(false);
		}
	}
	
	public void write(SAMRecord... records)
	{
		// The paired flag of the first record chooses between single and r1/r2 FASTQ files, but
		// only when a new chunk opens; BAM ignores it. An empty call throws
		// ArrayIndexOutOfBoundsException here.
		boolean pairedReads = records[0].getReadPairedFlag();
		SAMRecordWriter writer = getWriter(pairedReads);
		// All records of one call go to the same writer, so a chunk can pass chunkSize: with
		// chunkSize 2 and one record already written, a pair leaves 3 records in that chunk.
		for(SAMRecord record : records)
		{
			writer.writeSAMRecord(record);
			++currentChunkCount;
			++recordCount;
		}
	}
	
	private SAMRecordWriter getWriter(boolean pairedReads)
	{
		// Fullness is checked before writing, so a full chunk is closed only when another record
		// arrives and no empty trailing file is created.
		if(currentChunkCount >= chunkSize)
		{
			close();
		}
		
		if(writer == null)
		{
			++chunkCount;
			if(outputType == SequenceFileType.bam)
			{
				File file = new File(outputDir, outputPrefix + "." + chunkCount + ".bam");
				SAMFileWriter samFileWriter = SAMUtils.createSAMWriter(header, presorted, file);
				writer = new SAMFileWriterAdapter(samFileWriter);
			}
			else
			{
				// For example, the third paired gzip chunk is named prefix.3.r1.fq.gz and
				// prefix.3.r2.fq.gz.
				String suffix = outputType == SequenceFileType.compressedfastq ? ".gz" : "";
				if(pairedReads)
				{
					File file1 =
						new File(outputDir, outputPrefix + "." + chunkCount + ".r1.fq" + suffix);
					File file2 =
						new File(outputDir, outputPrefix + "." + chunkCount + ".r2.fq" + suffix);
					writer = new SAMRecordFastqWriter(file1, file2);
				}
				else
				{
					File file = new File(outputDir, outputPrefix + "." + chunkCount + ".fq" + suffix);
					writer = new SAMRecordFastqWriter(file);
				}
			}
		}
		
		return writer;
	}
	
	public int getChunkCount()
	{
		return chunkCount;
	}
	
	public int getRecordCount()
	{
		return recordCount;
	}
	
	public void close()
	{
		if(writer != null)
		{
			writer.close();
			writer = null;
			currentChunkCount = 0;
		}
	}
}
