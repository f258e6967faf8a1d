/*
 * Concatenates the input files in order into OUTPUT. At the start of each file, the first
 * HEADER_LINES lines and any directly following lines that fully match HEADER_LINE_REGEX count as
 * header. The first file's header is written only when OUTPUT_HEADER_LINES is set, and headers
 * from later files are dropped.
 */
package org.cyrelin.pixie.util;

import htsjdk.samtools.util.IOUtil;
import htsjdk.samtools.util.Log;
import htsjdk.samtools.util.RuntimeIOException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

import picard.cmdline.Option;
import picard.cmdline.StandardOptionDefinitions;
import picard.cmdline.Usage;

/**
 * Concatenates a set of text files and excludes the header line(s) from all but the first file.
 */
public class MergeTextFiles
	extends CommandLineProgram
{
    private static final Log log = Log.getInstance(MergeTextFiles.class);
    
    @Usage
	public String USAGE =
		getStandardUsagePreamble() +
		"Concatenates a set of text files such that the header line(s) from all except the first file are excluded.\n";

	@Option(shortName=StandardOptionDefinitions.INPUT_SHORT_NAME, doc="Input files to be merged.", minElements=1)
    public List<File> INPUT;
	
	@Option(doc="The merged/concatenated file.")
    public File OUTPUT;

	@Option(doc="The regular expression for identifying header lines.", optional=true)
    public String HEADER_LINE_REGEX;

    @Option(doc="The number of header lines.")
    public int HEADER_LINES = 0;
    
	@Option(doc="Whether the header lines should be output.")
    public boolean OUTPUT_HEADER_LINES = true;
	
    
    public static void main(String[] args) {
		new MergeTextFiles().instanceMainWithExit(args);
	}
    
	
	@Override
	protected int run() {
		for (File file : INPUT) {
			IOUtil.assertFileIsReadable(file);
		}

		IOUtil.assertFileIsWritable(OUTPUT);
		
		Pattern headerRegex = null;
		
		if (HEADER_LINE_REGEX != null && !HEADER_LINE_REGEX.isEmpty()) {
			headerRegex = Pattern.compile(HEADER_LINE_REGEX);
		}
		
		try {
			BufferedWriter writer = IOUtil.openFileForBufferedWriting(OUTPUT);
			
			boolean first = true;
			
			for (File file : INPUT) {
				log.info("Reading " + file.getName());
				
				BufferedReader reader = IOUtil.openFileForBufferedReading(file);
				
				// Reset for every file. The header ends at the first line that is neither within
				// the count nor a match, and later matching lines are kept as data.
				boolean inHeader = true;
				
				int count = 0;
				String line = null;

				while ((line = reader.readLine()) != null) {
					++count;
					
					if (inHeader) {
	        			// With HEADER_LINES=1 and the regex #.*, the lines #a, #b, x, #c give a
	        			// header of #a and #b and data of x and #c.
	        			if (count <= HEADER_LINES || (headerRegex != null && headerRegex.matcher(line).matches())) {
	        				if (first && OUTPUT_HEADER_LINES) {
	    						writer.write(line);
	        					writer.write("\n");
	        				}

	        				continue;
	        			}
	        			
	        			inHeader = false;
					}

        			// Each line is written back with \n, so input with CRLF endings comes out with
        			// LF endings.
        			writer.write(line);
					writer.write("\n");
				}
				
				reader.close();
				
				// This is cleared even when the first file was empty, and in that case no header
				// is written from any file.
				first = false;
			}
		
			if (writer != null) {
				writer.close();
			}

		} catch (IOException e) {
			throw new RuntimeIOException(e);
		}
		
		return 0;		
	}
}
