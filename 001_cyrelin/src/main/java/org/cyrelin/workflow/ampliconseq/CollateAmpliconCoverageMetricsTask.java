package org.cyrelin.workflow.ampliconseq;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.tasks.AbstractJavaTask;

/**
 * Workflow task that collates CollectTargetedPcrMetrics per-amplicon coverage
 * metrics output files for multiple samples. The contents of the input files are
 * appended to the output file, first in order of the input files and then in order
 * they appear in each of the input files.
 * The ID string for each output row is parsed from the filename of each corresponding
 * input file, which by default should be of the form {@code "<id>.txt"}.
 * The regex used to parse the ID can be specified by the {@code idRegex} option. 
 */
public class CollateAmpliconCoverageMetricsTask extends AbstractJavaTask {
    
    private File[] ampliconCoverageMetricsFiles;
    
    private File collatedAmpliconCoverageMetricsFile;
    
    private String idRegex = "(.*).txt";
    
    public File[] getAmpliconCoverageMetricsFiles() {
        return ampliconCoverageMetricsFiles;
    }
    
    public void setAmpliconCoverageMetricsFiles(File[] ampliconCoverageMetricsFiles) {
        this.ampliconCoverageMetricsFiles = ampliconCoverageMetricsFiles;
    }
    
    public File getCollatedAmpliconCoverageMetricsFile() {
        return collatedAmpliconCoverageMetricsFile;
    }
    
    public void setCollatedAmpliconCoverageMetricsFile(File collatedAmpliconCoverageMetricsFile) {
        this.collatedAmpliconCoverageMetricsFile = collatedAmpliconCoverageMetricsFile;
    }
    
    public String getIdRegex() {
        return idRegex;
    }
    
    public void setIdRegex(String idRegex) {
        this.idRegex = idRegex;
    }
    
    @Override
    public void execute(TaskMonitor taskMonitor) throws Throwable {
        // The output file is truncated before any input is read, so a failure partway leaves a
        // partial collated file.
        PrintWriter writer = new PrintWriter(new FileWriter(this.collatedAmpliconCoverageMetricsFile));
        try {
            Pattern idPattern = Pattern.compile(idRegex);
            boolean headerWritten = false;
            for (File metricsFile : this.ampliconCoverageMetricsFiles) {
                Matcher matcher = idPattern.matcher(metricsFile.getName());
                // matches() needs the whole file name to match, and the regex needs at least one
                // group, whose text becomes the ID. With the default, "S1.txt" gives "S1".
                if (!matcher.matches() || matcher.groupCount() == 0) {
                    throw new RuntimeException("Could not extract ID from metrics file name: " + metricsFile.getName());
                }
                String id = matcher.group(1);
                BufferedReader reader = new BufferedReader(new FileReader(metricsFile));
                boolean header = true;
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // The first line of every file is taken as a header. Only the first one seen
                    // is written; later headers are dropped without checking that they agree. An
                    // empty file adds nothing, and if the first file is empty the header comes
                    // from the next non-empty one.
                    if (header) {
                        if (!headerWritten) {
                            writer.print("ID\t");
                            writer.println(line);
                            headerWritten = true;
                        }
                        header = false;
                        continue;
                    }
                    // Each data row gets the ID and a tab prepended, lining up with the "ID\t"
                    // header column.
                    writer.print(id);
                    writer.print("\t");
                    writer.println(line);
                }
                reader.close();
            }
        }
        finally {
            writer.close();
        }
    }
    
}
