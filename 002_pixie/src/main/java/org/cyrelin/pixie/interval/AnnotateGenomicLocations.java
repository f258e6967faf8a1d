package org.cyrelin.pixie.interval;

import htsjdk.samtools.util.CloserUtil;
import htsjdk.samtools.util.IOUtil;
import htsjdk.samtools.util.Log;
import htsjdk.samtools.util.RuntimeIOException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.cyrelin.pixie.util.CommandLineProgram;

import picard.cmdline.Option;
import picard.cmdline.Usage;

/**
 * Command-line program to annotate one set of genomic locations by searching for overlaps with another set.
 * Each location in the first file (the input file) is reported once in the output file.
 * Annotations in the output file are taken from any corresponding overlapping lines of the annotation file.
 * Overlapping non-identical annotations are separated by the annotation separator (a comma by default) in the output file.
 * Entries in the input file do not have to be unique, and the annotation, if present, is written for each
 * of several entries at the same position, when an exact match is found.
 */
public class AnnotateGenomicLocations extends CommandLineProgram implements GenomicLocation.OverlapCallback
{
    private static final Log log = Log.getInstance(AnnotateGenomicLocations.class);

    /**
     * Contains general information about this command-line program.
     */
    @Usage
    public String USAGE =
        getStandardUsagePreamble()
        + "Annotates a set of genomic locations by finding overlaps with the given annotation file.\n";

    /**
     * The input file of genomic locations to annotate.
     */
    @Option(shortName="I", doc="Input file containing a set of genomic locations.")
    public File INPUT;

    /**
     * The annotation file containing the genomic locations and annotations used to annotate the input file.
     */
    @Option(doc="Annotation file containing a set of genomic locations and annotations.")
    public File ANNOTATION_FILE;

    /**
     * The annotated output file.
     */
    @Option(shortName="O", doc="The annotated genomic location output file.")
    public File OUTPUT;

    /**
     * Regular expression for matching header or comment lines in the input file.
     */
    @Option(doc="The regular expression for identifying header or comment lines in the input file.", optional=true)
    public String INPUT_HEADER_LINE_REGEX;
    
    /**
     * Number of header lines at the start of the input file.
     * Used together with {@link #INPUT_HEADER_LINE_REGEX} to recognise header lines.
     */
    @Option(doc="The number of header lines in the input file.")
    public int INPUT_HEADER_LINES = 0;

    /**
     * Input file chromosome column number (1 = first column), default 1.
     */
    @Option(doc="Chromsome (reference sequence) column in input file.")
    public int INPUT_CHROM_COLUMN = 1;

    /**
     * Input file start position column number (1 = first column), default 2.
     */
    @Option(doc="Start position column in input file.")
    public int INPUT_START_COLUMN = 2;

    /**
     * Whether start position column in the input file is zero-based.
     */
    @Option(doc="Whether start position in input file is zero-based.")
    public boolean INPUT_START_ZERO_BASED = false;

    /**
     * Input file end position column number (1 = first column), default 3.
     */
    @Option(doc="End position column in input file.")
    public int INPUT_END_COLUMN = 3;

    /**
     * Input file strand column number (1 = first column), default null (no strand column).
     */
    @Option(doc="Strand column in input file.", optional=true)
    public Integer INPUT_STRAND_COLUMN = null;

    /**
     * Regular expression for matching header or comment lines in the annotation file.
     */
    @Option(doc="The regular expression for identifying header or comment lines in the annotation file.", optional=true)
    public String ANNOTATION_HEADER_LINE_REGEX;

    /**
     * Number of header lines to ignore at the start of the annotation file. They will not be used for annotation.
     * Used together with {@link #ANNOTATION_HEADER_LINE_REGEX} to recognise header lines.
     */
    @Option(doc="The number of header lines in the annotation file.")
    public int ANNOTATION_HEADER_LINES = 0;
    
    /**
     * The output header used in the annotation column of the output file header line.
     */
    @Option(doc="The annotation column header used in the output file.")
    public String ANNOTATION_HEADER = "";

    /**
     * Annotation file chromosome column number (1 = first column), default 1.
     */
    @Option(doc="Chromosome (reference sequence) column in annotation file.")
    public int ANNOTATION_CHROM_COLUMN = 1;

    /**
     * Annotation file start position column number (1 = first column), default 2.
     */
    @Option(doc="Start position column in annotation file.")
    public int ANNOTATION_START_COLUMN = 2;

    /**
     * Indicates whether the annotation file uses the zero-based coordinate system in column {@link #ANNOTATION_START_COLUMN}.
     */
    @Option(doc="Whether start position in annotation file is zero-based.")
    public boolean ANNOTATION_START_ZERO_BASED = false;

    /**
     * Annotation file end position column number (1 = first column), default 3.
     */
    @Option(doc="End position column in annotation file.")
    public int ANNOTATION_END_COLUMN = 3;

    /**
     * Annotation file strand column number (1 = first column), default null (no strand column).
     */
    @Option(doc="Strand column in annotation file.", optional=true)
    public Integer ANNOTATION_STRAND_COLUMN = null;

    /**
     * The annotation columns in the annotation file, or any empty list for none.
     */
    @Option(doc="Annotation columns from annotation file.", optional=true)
    public List<Integer> ANNOTATION_COLUMN;
    
    /**
     * Annotation value, instead of or in addition to any annotation columns.
     * This might be useful if there are no annotation columns in the annotation file.
     */
    @Option(doc="Annotation value, e.g. for use when the annotation file doesn't contain annotation columns", optional=true)
    public String ANNOTATION_VALUE;

    /**
     * Character(s) to use as a separator when there are multiple annotation values in the output.
     */
    @Option(doc="Character(s) used as separator for multiple annotation values")
    public String ANNOTATION_SEPARATOR = ",";

    /**
     * Number of bases to add to each end of every annotation location in order to capture nearby
     * non-overlapping regions.
     */
    @Option(doc="Number of bases to add to each end of every annotation location in order to capture nearby "
    		+ "non-overlapping regions. Negative numbers are allowed and indicate intervals should be shrunk. "
    		+ "Resulting intervals less than 1 base long will be removed.")
    public int PADDING = 0;
    
    /**
     * Whether to output header lines of the input file.
     */
    @Option(doc="Whether the header lines should be output.")
    public boolean OUTPUT_HEADER_LINES = true;

    /**
     * Number of lines to read between logging progress information.
     */
    @Option(doc="The logging interval (number of lines between logging progress information).")
    public int LOGGING_INTERVAL = 1000000;

    /**
     * Widest tab-split line in the input, header lines included. Output lines are padded to this
     * width so the annotation always lands in the same column.
     */
    private int maxInputColumnCount = 0;
    private List<GenomicLocation> genomicLocations = new ArrayList<GenomicLocation>();
    /**
     * Keyed by input location. Collects annotation strings from every overlapping annotation
     * location across all batches.
     */
    private Map<GenomicLocation,Set<String>> matchingAnnotationLookup = new HashMap<GenomicLocation,Set<String>>();
    /**
     * Holds the current batch only. It is cleared after each overlap search and read by overlap()
     * while that search runs.
     */
    private TreeMap< GenomicLocation,Set<String>> annotationLookup = new TreeMap<GenomicLocation,Set<String>>();

    /**
     * Main method called by command line.
     * @param args Command line arguments.
     */
    public static void main(String[] args)
    {
        new AnnotateGenomicLocations().instanceMainWithExit(args);
    }

    protected int run()
    {
        IOUtil.assertFileIsReadable(INPUT);
        IOUtil.assertFileIsReadable(ANNOTATION_FILE);
        // All files are checked before any reading, so a bad output path fails before the input is
        // loaded.
        IOUtil.assertFileIsWritable(OUTPUT);

        // The input must be fully loaded first, because each annotation batch is compared against
        // the complete input list.
        readGenomicLocations();
        readAndCompareAnnotations();
        writeAnnotatedLocations();

        return 0;
    }

    /**
     * Reads all the genomic locations from the input file, for annotation against the annotation file.
     */
    private void readGenomicLocations()
    {
        BufferedReader reader = null;
        try {
            Pattern headerRegex = null;
            
            if (INPUT_HEADER_LINE_REGEX != null && !INPUT_HEADER_LINE_REGEX.isEmpty()) {
                headerRegex = Pattern.compile(INPUT_HEADER_LINE_REGEX);
            }

            // A set, so identical input locations are searched once. Every duplicate line still
            // gets the annotation when the output is written, because each line's location is
            // extracted again and looked up.
            Set<GenomicLocation> locations = new HashSet<GenomicLocation>();

            String filename = INPUT.getName();
            log.info("Reading input file: " + filename);

            reader = IOUtil.openFileForBufferedReading(INPUT);
            int count = 0;
            String line = null;

            while ( (line = reader.readLine()) != null) {

                count++;

                // The -1 limit keeps trailing empty fields, so the column count includes empty
                // trailing columns.
                String[] fields = line.split("\t", -1);
                // Measured before the header checks so that header lines also count toward the
                // output width.
                maxInputColumnCount = Math.max(maxInputColumnCount, fields.length);

                if (count <= INPUT_HEADER_LINES) continue;
                if (headerRegex != null && headerRegex.matcher(line).matches()) continue;

                GenomicLocation location = extractGenomicLocation(filename, count, fields,
                        INPUT_CHROM_COLUMN, INPUT_START_COLUMN, INPUT_END_COLUMN,
                        INPUT_STRAND_COLUMN, INPUT_START_ZERO_BASED, 0);

                // Never null here. With zero padding, an interval with start greater than end has
                // already thrown an exception.
                locations.add(location);

                if (count % LOGGING_INTERVAL == 0) log.info("Read " + count + " lines");
            }

            log.info("Read " + count + " lines");

            genomicLocations.addAll(locations);

        } catch (IOException e) {
            throw new RuntimeIOException(e);
        } finally {
            CloserUtil.close(reader);
        }
    }

    /**
     * Reads all the genomic locations and annotations from the annotation file, for annotating the input file.
     * Builds up a sorted map of genomic locations in the annotation file to the annotations for each location.
     * Performs overlap searching in batches to allow for memory-efficient processing of large files.
     */
    private void readAndCompareAnnotations()
    {
        BufferedReader reader = null;
        try {
            Pattern headerRegex = null;
            
            if (ANNOTATION_HEADER_LINE_REGEX != null && !ANNOTATION_HEADER_LINE_REGEX.isEmpty()) {
                headerRegex = Pattern.compile(ANNOTATION_HEADER_LINE_REGEX);
            }

            String filename = ANNOTATION_FILE.getName();
            log.info("Reading annotation file: " + filename);

            reader = IOUtil.openFileForBufferedReading(ANNOTATION_FILE);
            int count = 0;
            String line = null;

            while ( (line = reader.readLine()) != null) {

                count++;

                // Unlike the input, header lines in the annotation file do not affect any width.
                if (count <= ANNOTATION_HEADER_LINES) continue;
                if (headerRegex != null && headerRegex.matcher(line).matches()) continue;

                String[] fields = line.split("\t", -1);

                GenomicLocation location = extractGenomicLocation(filename, count, fields,
                        ANNOTATION_CHROM_COLUMN, ANNOTATION_START_COLUMN, ANNOTATION_END_COLUMN,
                        ANNOTATION_STRAND_COLUMN, ANNOTATION_START_ZERO_BASED, PADDING);
                
                if (location != null) {

                    // Lines with the same padded location share one set, so identical annotation
                    // strings collapse to one.
                    Set<String> annotations = annotationLookup.get(location);
                    if (annotations == null) {
                        annotations = new HashSet<String>();
                        annotationLookup.put(location, annotations);
                    }

                    // Several annotation columns are joined into a single annotation string. For
                    // example, columns 4 and 5 holding "A" and "B" give "A,B". A column number
                    // past the end of the line throws here, outside extractGenomicLocation's error
                    // handling.
                    if (ANNOTATION_COLUMN != null && !ANNOTATION_COLUMN.isEmpty()) {
        
                        StringBuilder annotation = new StringBuilder();

                        boolean first = true;
                        for (int column : ANNOTATION_COLUMN) {
                            if (first) {
                                first = false;
                            } else {
                                annotation.append(ANNOTATION_SEPARATOR);
                            }
                            annotation.append(fields[column-1]);
                        }

                        // Without annotation columns the set stays empty, yet the location still
                        // takes part in the overlap search. An overlapping input line then gets
                        // only ANNOTATION_VALUE, or an empty column if no value is set.
                        annotations.add(annotation.toString());
                    }

                    // The search must run before clear(), because overlap() reads annotation sets
                    // from this map. A location split across batches gets a fresh set, but its
                    // annotations still merge through matchingAnnotationLookup.
                    if (annotationLookup.size() == MAX_RECORDS_IN_RAM) {
                        GenomicLocation.findOverlaps(genomicLocations, annotationLookup.keySet(), this);
                        annotationLookup.clear();
                        System.gc();
                    }
                }

                if (count % LOGGING_INTERVAL == 0) log.info("Read " + count + " lines");
            }

            // Searches the final partial batch, which may be empty.
            GenomicLocation.findOverlaps(genomicLocations, annotationLookup.keySet(), this);

            log.info("Read " + count + " lines");

        } catch (IOException e) {
            throw new RuntimeIOException(e);
        } finally {
            CloserUtil.close(reader);
        }
    }

    /**
     * Extracts a genomic location from the given tab-delimited fields, according to the given column numbers.
     * @param filename The name of the input file (in case we need to generate an error message).
     * @param lineNumber The line number of the input file (in case we need to generate an error message).
     * @param fields The array of tab-delimited fields.
     * @param chrColumn The column number (1 = first column) for the chromosome.
     * @param startColumn The column number (1 = first column) for the start position.
     * @param endColumn The column number (1 = first column) for the end position.
     * @param strandColumn The column number (1 = first column) for the strand, or null for no strand column.
     * @param zeroBasedStart Indicates whether the start position is zero-based.
     * @param padding Number of padding bases to add on each side of the genomic region.
     * @return The genomic location, or null if the padded interval is empty.
     * @throws RuntimeIOException if there is any problem parsing the expected format for the genomic location.
     */
    private GenomicLocation extractGenomicLocation(String filename, int lineNumber, String[] fields,
            int chrColumn, int startColumn, int endColumn, Integer strandColumn, boolean zeroBasedStart, int padding)
    {
        try {
 
            String chromosome = fields[chrColumn-1];
            long start = Long.parseLong(fields[startColumn-1]);

            // Converts a zero-based start to one-based while the end is kept. For example,
            // zero-based 0..100 becomes 1..100.
            if (zeroBasedStart) ++start;

            long end = Long.parseLong(fields[endColumn-1]);
            // Checked before padding, so shrinking by negative padding is not an error. For
            // example, 10..14 with padding -2 becomes 12..12 and is kept, while 10..12 becomes
            // 12..10 and returns null.
            if (start > end) {
                throw new RuntimeIOException("Start position exceeds end position at line " + lineNumber + " of input file " + filename);
            }
            
            start -= padding;
            end += padding;
            if (start > end) {
            	return null;
            }

            boolean isNegativeStrand = false;
            // Only "+" or "-" is accepted. Any other value, including an empty field, throws an
            // exception.
            if (strandColumn != null) {

                String strand =  fields[strandColumn-1];
                if (strand.equals("-")) {
                    isNegativeStrand = true;
                } else if (strand.equals("+")) {
                    isNegativeStrand = false;
                } else {
                    throw new RuntimeIOException("Invalid strand value in column " + strandColumn + " of line "
                            + lineNumber + " of input file " + filename);
                }
            }

            return new GenomicLocation(chromosome, start, end, isNegativeStrand);

        } catch (IndexOutOfBoundsException e) {
            throw new RuntimeIOException("Error reading chromosome, start or end position from line " + lineNumber
                    + " of input file " + filename + " (too few columns)");
        } catch (NumberFormatException e) {
            throw new RuntimeIOException("Error parsing start or end position from line "
                    + lineNumber + " of input file " + filename);
        }
    }

    /**
     * Reports an overlap between a given genomic location and an annotation location.
     * This method conforms to the {@link GenomicLocation.OverlapCallback} interface for callback
     * when {@link GenomicLocation#findOverlaps} finds overlaps.
     */
    public void overlap(GenomicLocation genomicLocation, GenomicLocation annotationLocation)
    {
        // Called for each overlapping pair during findOverlaps. A location that never overlaps
        // gets no entry.
        Set<String> matchingAnnotations = matchingAnnotationLookup.get(genomicLocation);
        
        if (matchingAnnotations == null) {
            matchingAnnotations = new HashSet<String>();
            matchingAnnotationLookup.put(genomicLocation, matchingAnnotations);
        }

        // Valid only while annotationLocation is still in the current batch, before
        // annotationLookup is cleared.
        matchingAnnotations.addAll(annotationLookup.get(annotationLocation));
    }

    /**
     * Writes the annotated locations of the input file to the output file.
     */
    private void writeAnnotatedLocations()
    {
        BufferedReader reader = null;
        BufferedWriter writer = null;
        try {
            Pattern headerRegex = null;
            
            if (INPUT_HEADER_LINE_REGEX != null && !INPUT_HEADER_LINE_REGEX.isEmpty()) {
                headerRegex = Pattern.compile(INPUT_HEADER_LINE_REGEX);
            }

            String inputFilename = INPUT.getName();
            log.info("Writing annotated file: " + OUTPUT.getName());

            reader = IOUtil.openFileForBufferedReading(INPUT);
            writer = IOUtil.openFileForBufferedWriting(OUTPUT);

            int count = 0;
            int outputCount = 0;
            String line = null;

            while ( (line = reader.readLine()) != null) {

                count++;

                // Uses the same header rules as readGenomicLocations, so each data line here
                // yields the same location object that was stored and searched.
                if ((count > INPUT_HEADER_LINES) && (headerRegex == null || !headerRegex.matcher(line).matches())) {

                    writer.write(line);

                    String[] fields = line.split("\t", -1);
                    // Pads short lines to the widest input line. For example, if the widest line
                    // has 5 fields and this one has 3, two tabs are added and then one separator
                    // tab.
                    int extraColumns = maxInputColumnCount - fields.length;
                    for (int i = 0; i < extraColumns; ++i) {
                        writer.write("\t");
                    }

                    writer.write("\t");
                    
                    GenomicLocation location = extractGenomicLocation(inputFilename, count, fields,
                            INPUT_CHROM_COLUMN, INPUT_START_COLUMN, INPUT_END_COLUMN,
                            INPUT_STRAND_COLUMN, INPUT_START_ZERO_BASED, 0);

                    // The lookup works by equality, relying on the same columns, zero-based
                    // setting and zero padding used when the input was read.
                    Set<String> matchingAnnotations = matchingAnnotationLookup.get(location);

                    // A line with no overlapping annotation ends with an empty annotation column.
                    if (matchingAnnotations != null) {

                        List<String> annotationList = new ArrayList<String>(matchingAnnotations);
                        // Sorted so the output order does not depend on HashSet iteration order.
                        Collections.sort(annotationList);
                        
                        if (ANNOTATION_VALUE != null && !ANNOTATION_VALUE.isEmpty()) {
                        	// ANNOTATION_VALUE comes first, and only on lines with at least one
                        	// overlap.
                        	annotationList.add(0, ANNOTATION_VALUE);
                        }

                        boolean first = true;
                        for (String annotation : annotationList) {
                            if (first) {
                                first = false;
                            } else {
                                writer.write(ANNOTATION_SEPARATOR);
                            }
                            writer.write(annotation);
                        }
                    }

                    writer.write("\n");

                    ++outputCount;
                    if (outputCount % LOGGING_INTERVAL == 0) log.info("Written " + outputCount + " lines");
                    
                } else if (OUTPUT_HEADER_LINES) {
                	
                    // Header lines get the annotation header after a single tab, without width
                    // padding. When OUTPUT_HEADER_LINES is false they are dropped from the output.
                    writer.write(line);
                    writer.write("\t");
                	writer.write(ANNOTATION_HEADER);
                	writer.write("\n");
                    outputCount++;
                    if (outputCount % LOGGING_INTERVAL == 0) log.info("Written " + outputCount + " lines");
                }
            }

            log.info("Written " + outputCount + " lines");
            // Closed here, so that a failure to write the last buffered lines is reported.
            writer.close();

        } catch (IOException e) {
            throw new RuntimeIOException(e);
        } finally {
            CloserUtil.close(reader);
            CloserUtil.close(writer);
        }
    }
}
