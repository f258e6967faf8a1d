/*
 * Splits INPUT into numbered files in OUTPUT_DIR, each holding at most CHUNK_SIZE data lines.
 * Leading header lines are found by a line count plus a full-line regex and collected once. When
 * OUTPUT_HEADER_LINES is set, they are repeated at the top of every output file and don't count
 * toward the chunk size. A file is opened only when a data line arrives and is closed as soon as
 * it fills.
 */
package org.cyrelin.pixie.util;

import htsjdk.samtools.util.IOUtil;
import htsjdk.samtools.util.Log;
import htsjdk.samtools.util.RuntimeIOException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import picard.cmdline.Option;
import picard.cmdline.StandardOptionDefinitions;
import picard.cmdline.Usage;

/**
 * Splits a text file into separate files such that the header line(s) are not counted in the chunk sizes.
 */
public class SplitTextFile
	extends CommandLineProgram
{
    private static final Log log = Log.getInstance(SplitTextFile.class);
    
    @Usage
	public String USAGE =
		getStandardUsagePreamble() +
		"Splits the given text file into separate files each with a given number of lines.\n";

	@Option(shortName=StandardOptionDefinitions.INPUT_SHORT_NAME, doc="Input file to be split.")
    public File INPUT;
	
	@Option(doc="Directory in which to output the split text files.", optional=true)
    public File OUTPUT_DIR;
	
    @Option(doc="The prefix used in naming the output FASTQ or BAM files.", optional=true)
    public String OUTPUT_PREFIX = "";
    
    @Option(doc="The prefix used in naming the output FASTQ or BAM files.", optional=true)
    public String OUTPUT_SUFFIX = ".txt";
    
	@Option(doc="The regular expression for identifying header lines; headers are not included in number of lines for each split file.", optional=true)
    public String HEADER_LINE_REGEX;

    @Option(doc="The number of header lines; headers are not included in number of lines for each split file.", optional=true)
    public int HEADER_LINES = 0;
    
	@Option(doc="Whether the header lines should be output in each split file.")
    public boolean OUTPUT_HEADER_LINES = true;
	
    @Option(doc="The maximum number of lines to write into each split file.")
    public int CHUNK_SIZE = 10000000;
    
    @Option(doc="The logging interval (number of lines between logging progress information).")
    public int LOGGING_INTERVAL = 1000000;
    
    
    public static void main(String[] args) {
		new SplitTextFile().instanceMainWithExit(args);
	}
    
	
	@Override
	protected int run() {
		IOUtil.assertFileIsReadable(INPUT);

		// When no directory is given, files go to the JVM's working directory.
		if (OUTPUT_DIR == null) {
			OUTPUT_DIR = new File(System.getProperty("user.dir"));
		}
		
		IOUtil.assertDirectoryIsWritable(OUTPUT_DIR);
		
		Pattern headerRegex = null;
		
		if (HEADER_LINE_REGEX != null && !HEADER_LINE_REGEX.isEmpty()) {
			headerRegex = Pattern.compile(HEADER_LINE_REGEX);
		}
		
		try {
			BufferedReader reader = IOUtil.openFileForBufferedReading(INPUT);
			BufferedWriter writer = null;
			
			List<String> headerLines = new ArrayList<>();
			
			boolean inHeader = true;
			
			int count = 0;
			int chunkCount = 0;
			int currentChunkCount = 0;
			
			String line = null;

			while ((line = reader.readLine()) != null) {
				++count;
				
				if (inHeader) {
        			// The first HEADER_LINES lines are header, followed by any lines that fully
        			// match the regex, up to the first line that doesn't; a matching line after
        			// that point is treated as data.
        			if (count <= HEADER_LINES || (headerRegex != null && headerRegex.matcher(line).matches())) {
        				if (OUTPUT_HEADER_LINES) {
        					headerLines.add(line);
        				}

        				continue;
        			}
        			
        			inHeader = false;
        			// count is reset so that from here on it numbers data lines only. After 3
        			// header lines, the first data line logs "3 header lines read" and count
        			// restarts at 1.
        			log.info((count - 1) + " header lines read");
        			count = 1;
				}

				// Opening files lazily means that a number of data lines that is an exact multiple
				// of CHUNK_SIZE creates no trailing empty file: 4 data lines with a CHUNK_SIZE of
				// 2 give files 1 and 2 only.
				if (writer == null) {
					++chunkCount;
					
					// Numbers start at 1 with no padding; for example, the prefix part_ and the
					// suffix .txt give part_1.txt, part_2.txt, ..., part_10.txt.
					String filename = OUTPUT_PREFIX + chunkCount + OUTPUT_SUFFIX;
					
					writer = IOUtil.openFileForBufferedWriting(new File(OUTPUT_DIR, filename));
					
					if (OUTPUT_HEADER_LINES) {
						for (String headerLine : headerLines) {
							writer.write(headerLine);
							writer.write("\n");
						}
					}
				}
				
				++currentChunkCount;
				
    			writer.write(line);
				writer.write("\n");

        		// The counter is 1 after the first line of each chunk, so a CHUNK_SIZE of zero or
        		// less is never reached and all data goes to one file.
        		if (currentChunkCount == CHUNK_SIZE)
        		{
        			currentChunkCount = 0;
        			writer.close();
        			writer = null;
        		}

        		if (count % LOGGING_INTERVAL == 0) {
					log.info("Read " + count + " lines");
				}
			}
			
			// If the input holds only header lines, no data line resets count, so this reports the
			// header lines and 0 files are created.
			log.info("Read " + count + " lines");
			log.info(chunkCount + " files created");
			
			reader.close();
			
			// Closes a final chunk that holds fewer than CHUNK_SIZE lines.
			if (writer != null) {
				writer.close();
			}

		} catch (IOException e) {
			throw new RuntimeIOException(e);
		}
		
		return 0;		
	}
}
