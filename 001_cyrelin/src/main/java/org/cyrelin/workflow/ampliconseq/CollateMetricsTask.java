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
 * Workflow task that collates CollectTargetedPcrMetrics output files for multiple
 * samples. The metrics table following the first {@code ## METRICS CLASS} line of
 * each input file is appended to one output file, with the header line written once
 * and an ID column added as the first column.
 * The ID string for each output row is parsed from the filename of each corresponding
 * input file, which by default should be of the form {@code "<id>.txt"}.
 * The regex used to parse the ID can be specified by the {@code idRegex} option. 
 */
public class CollateMetricsTask extends AbstractJavaTask {
    
    /**
     * Lines before the first line starting with this marker are skipped; a file without it
     * contributes no rows.
     */
    private static final String METRICS_CLASS_MARKER = "## METRICS CLASS";
    
    private File[] metricsFiles;
    
    private File collatedMetricsFile;
    
    private String idRegex = "(.*).txt";
    
    public File[] getMetricsFiles() {
        return metricsFiles;
    }
    
    public void setMetricsFiles(File[] metricsFiles) {
        this.metricsFiles = metricsFiles;
    }
    
    public File getCollatedMetricsFile() {
        return collatedMetricsFile;
    }
    
    public void setCollatedMetricsFile(File collatedMetricsFile) {
        this.collatedMetricsFile = collatedMetricsFile;
    }
    
    public String getIdRegex() {
        return idRegex;
    }
    
    public void setIdRegex(String idRegex) {
        this.idRegex = idRegex;
    }
    
    @Override
    public void execute(TaskMonitor taskMonitor) throws Throwable {
        PrintWriter writer = new PrintWriter(new FileWriter(this.collatedMetricsFile));
        try {
            Pattern idPattern = Pattern.compile(idRegex);
            boolean headerWritten = false;
            for (File metricsFile : this.metricsFiles) {
                Matcher matcher = idPattern.matcher(metricsFile.getName());
                // The whole file name must match and the regex needs a group; with the default,
                // "S1.txt" gives ID "S1".
                if (!matcher.matches() || matcher.groupCount() == 0) {
                    throw new RuntimeException("Could not extract ID from metrics file name: " + metricsFile.getName());
                }
                String id = matcher.group(1);
                BufferedReader reader = new BufferedReader(new FileReader(metricsFile));
                // Each file moves from before the marker, to one header line, to data rows.
                boolean inMetricsSection = false;
                boolean header = false;
                String line = null;
                while ((line = reader.readLine()) != null) {
                    if (!inMetricsSection) {
                        if (line.startsWith(METRICS_CLASS_MARKER)) {
                            inMetricsSection = true;
                            header = true;
                        }
                        // The marker line itself is never written.
                        continue;
                    }
                    // A blank line or any comment line ends the table, so only the first metrics
                    // section of each file is read and any later section is ignored.
                    if (line.isEmpty() || line.startsWith("#")) {
                        break;
                    }
                    // The header is written once, with the ID column, from the first file that has
                    // a metrics section; other files' headers are dropped unchecked.
                    if (header) {
                        if (!headerWritten) {
                            writer.print("ID\t");
                            writer.println(line);
                            headerWritten = true;
                        }
                        header = false;
                        continue;
                    }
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
