/*
 * A command-line tool that reads two SAM/BAM files in lockstep, one record from each per step, and
 * writes a line to OUTPUT for each pair whose duplicate flags differ. Records are matched by
 * position only. If the read name or read group ID differ at some step, it logs both records and
 * returns 1. If one file still has records after the other ends, it returns 2; otherwise it
 * returns 0. The nested ReorderingSAMRecordIterator re-sorts each run of records that share a
 * reference and start with a coordinate comparator, using a SortingCollection that can spill to
 * temporary directories.
 */
package org.cyrelin.pixie.sam;

import htsjdk.samtools.BAMRecordCodec;
import htsjdk.samtools.SAMFileReader;
import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordComparator;
import htsjdk.samtools.SAMRecordCoordinateComparator;
import htsjdk.samtools.util.CloseableIterator;
import htsjdk.samtools.util.IOUtil;
import htsjdk.samtools.util.Log;
import htsjdk.samtools.util.PeekableIterator;
import htsjdk.samtools.util.ProgressLogger;
import htsjdk.samtools.util.RuntimeIOException;
import htsjdk.samtools.util.SortingCollection;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.NoSuchElementException;

import org.cyrelin.pixie.util.CommandLineProgram;

import picard.cmdline.Option;
import picard.cmdline.Usage;

public class CompareDuplicates extends CommandLineProgram
{
	@Usage
	public String USAGE =
			getStandardUsagePreamble() +
			"Compares marked duplicates in two BAM files that contain the same records in the same sort order.\n";
	
	@Option(doc="The first BAM or SAM file to examine for marked duplicates.")
	public File INPUT1;
	
	@Option(doc="The second BAM or SAM file to examine for marked duplicates.")
	public File INPUT2;
	
	@Option(doc="The file to write duplicate mismatches to.")
	public File OUTPUT;
	
	/**
	 * Used both as the ProgressLogger interval and as the modulus for the extra difference summary
	 * in the loop.
	 */
	@Option(doc="The logging interval (number of records between logging progress information).")
	private int LOGGING_INTERVAL = 1000000;
	
	private static final Log log = Log.getInstance(CompareDuplicates.class);
	private PrintWriter writer;
	
	public static void main(String[] args)
	{
		new CompareDuplicates().instanceMainWithExit(args);
	}
	
	@Override
	protected int run()
	{
		IOUtil.assertFileIsReadable(INPUT1);
		IOUtil.assertFileIsReadable(INPUT2);
		// All three files are checked before anything is opened, so a bad path fails before any
		// reading starts.
		IOUtil.assertFileIsWritable(OUTPUT);
		
		SAMFileReader reader1 = new SAMFileReader(IOUtil.openFileForReading(INPUT1));
		CloseableIterator<SAMRecord> iterator1 = reader1.iterator();
		
		SAMFileReader reader2 = new SAMFileReader(IOUtil.openFileForReading(INPUT2));
		CloseableIterator<SAMRecord> iterator2 = reader2.iterator();
		
		try
		{
			writer = new PrintWriter(new BufferedWriter(new FileWriter(OUTPUT)));
		}
		catch(IOException e)
		{
			throw new RuntimeIOException(e);
		}
		
		ProgressLogger progress = new ProgressLogger(log, LOGGING_INTERVAL, "Read");
		
		long count = 0L;
		long differences = 0L;
		
		try
		{
			// Stops at the end of the shorter file; the check after the loop tells equal lengths
			// from unequal ones.
			while(iterator1.hasNext() && iterator2.hasNext())
			{
				SAMRecord record1 = iterator1.next();
				SAMRecord record2 = iterator2.next();
				
				++count;
				
				SAMReadGroupRecord readGroup1 = record1.getReadGroup();
				SAMReadGroupRecord readGroup2 = record2.getReadGroup();
				// A record without a read group compares as an empty ID, so two records that both
				// lack one pass this test.
				String readGroupId1 = readGroup1 == null ? "" : readGroup1.getReadGroupId();
				String readGroupId2 = readGroup2 == null ? "" : readGroup2.getReadGroupId();
				
				// The return of 1 still goes through the finally block, so the lines written so
				// far are kept and the files are closed.
				if(!readGroupId1.equals(readGroupId2) || !record1.getReadName().equals(record2.getReadName()))
				{
					log.error("Non-matching records at record " + count);
					log.error(record1.getReadName() + " " + readGroupId1);
					log.error(record2.getReadName() + " " + readGroupId2);
					return 1;
				}
				
				if(record1.getDuplicateReadFlag() != record2.getDuplicateReadFlag())
				{
					// Only the file whose record is marked duplicate is named, as file, tab, read
					// name, tab, reference:start, for example a.bam, read7, chr1:12345.
					if(record1.getDuplicateReadFlag())
					{
						writer.println(INPUT1.getName() + "\t" + record1.getReadName() + "\t" +
								record1.getReferenceName() + ":" + record1.getAlignmentStart());
					}
					else
					{
						writer.println(INPUT2.getName() + "\t" + record2.getReadName() + "\t" +
								record2.getReferenceName() + ":" + record2.getAlignmentStart());
					}
					// Flushing per difference keeps every mismatch found so far in the file even
					// if a later step returns early or throws.
					writer.flush();
					differences++;
				}
				
				progress.record(record1);
				// With the default interval of 1000000, the summary is logged at records 1000000,
				// 2000000 and so on.
				if(count % LOGGING_INTERVAL == 0)
				{
					log.info("Record: " + count + "; Differences: " + differences);
				}
			}
			
			log.info("Record: " + count + "; Differences in marked duplicates: " + differences);
			
			// The loop ended because one iterator was exhausted, and the counts match only if both
			// are.
			if(!iterator1.hasNext() && !iterator2.hasNext())
			{
				return 0;
			}
			
			log.error("Different numbers of records in two SAM files");
			return 2;
		}
		finally
		{
			reader1.close();
			iterator2.close();
			reader2.close();
			writer.close();
		}
	}
	
	/**
	 * Iterates over records from a SAMFileReader, sorting each group of records
	 * at the same locus with a coordinate comparator.
	 */
	private class ReorderingSAMRecordIterator implements CloseableIterator<SAMRecord>
	{
		private PeekableIterator<SAMRecord> iterator;
		private int maxRecordsInRAM;
		private List<File> tmpDirs;
		private BAMRecordCodec codec;
		/**
		 * Records in one locus already share a reference and start, so their order comes from the
		 * comparator's remaining keys.
		 */
		private SAMRecordComparator comparator = new SAMRecordCoordinateComparator();
		
		private SortingCollection<SAMRecord> locusCollection;
		/**
		 * Non-null exactly while records remain, which is what hasNext reports.
		 */
		private CloseableIterator<SAMRecord> locusIterator;
	
		public ReorderingSAMRecordIterator(SAMFileReader reader, int maxRecordsInRAM, List<File> tmpDirs)
		{
			this.iterator = new PeekableIterator<SAMRecord>(reader.iterator());
			this.maxRecordsInRAM = maxRecordsInRAM;
			this.tmpDirs = tmpDirs;
			this.codec = new BAMRecordCodec(reader.getFileHeader());
			// Loads the first locus during construction so that hasNext is correct before the
			// first next call.
			readNextLocus();
		}
		
		@Override
		public boolean hasNext()
		{
			return locusIterator != null;
		}
		
		@Override
		public SAMRecord next()
		{
			if(locusIterator == null) throw new NoSuchElementException();
			SAMRecord record = locusIterator.next();
			// The next locus is loaded as soon as the current one is drained, so locusIterator is
			// null only at the end. Each locus holds at least one record, so a new iterator is
			// never empty.
			if(!locusIterator.hasNext()) readNextLocus();
			return record;
		}
		
		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
		
		@Override
		public void close()
		{
			// The null check makes close safe to repeat, and readNextLocus treats a null source as
			// the end of input.
			if(iterator != null)
			{
				iterator.close();
				iterator = null;
			}
		}
	
		/**
		 * cleanup removes any temporary files the collection spilled, so each locus releases its
		 * disk space before the next one is built.
		 */
		private void closeLocusCollectionAndIterator()
		{
			if(locusIterator != null)
			{
				locusIterator.close();
				locusIterator = null;
			}
			if(locusCollection != null)
			{
				locusCollection.cleanup();
				locusCollection = null;
			}
		}
    	
		private void readNextLocus()
		{
			if(iterator == null) return;
			
			closeLocusCollectionAndIterator();
			
			// At the end of input the source is closed and locusIterator stays null, so hasNext
			// returns false.
			if(!iterator.hasNext())
			{
				close();
				return;
			}
			locusCollection = SortingCollection.newInstance(SAMRecord.class, codec,
				comparator, maxRecordsInRAM, tmpDirs);
			
			SAMRecord record = iterator.next();
			String referenceSequence = record.getReferenceName();
			int alignmentStart = record.getAlignmentStart();
			locusCollection.add(record);
			
			// Peeking leaves the first record of the next locus in the source. For example, starts
			// 100, 100, 100, 250 give a locus of three records, and 250 begins the next one.
			while(iterator.hasNext())
			{
				record = iterator.peek();
				if(record.getAlignmentStart() == alignmentStart &&
				record.getReferenceName().equals(referenceSequence))
				{
					locusCollection.add(iterator.next());
				}
				else break;
			}
			// doneAdding must come before iterator, because the collection can only be read once
			// adding is finished.
			locusCollection.doneAdding();
			locusIterator = locusCollection.iterator();
		}
	}
}
