/*
 * Runs an external R script that builds an alignment and coverage report, passing every input to
 * it as a command-line argument. The script file and every file property except the samples file
 * must be set before execute, because each one is turned into an absolute path. The task succeeds
 * only when the script exits with status 0.
 */
package org.cyrelin.workflow.ampliconseq;

import htsjdk.samtools.util.Log;

import java.io.File;

import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.tasks.AbstractJavaTask;

import picard.util.RExecutor;

/**
 * Task that executes an R script to create a report which includes details of read
 * alignment and coverage metrics for a list of samples. 
 */
public class CreateAlignmentCoverageReportTask extends AbstractJavaTask {
    
    private static final Log log = Log.getInstance(CreateAlignmentCoverageReportTask.class);
    
    private File scriptFile;
    
    private String title;
    
    private File alignmentMetricsFile;
    
    private File targetCoverageMetricsFile;
    
    private File ampliconCoverageMetricsFile;
    
    private File mergedMetricsFile;
    
    private File reportFile;
    
    /**
     * Handed to the script as a path; the task itself neither creates nor removes this directory.
     */
    private File tempDir;
    
    /**
     * Unlike the other inputs this is a plain path string, and it may be null.
     */
    private String samplesFile;
    
    public File getScriptFile() {
        return scriptFile;
    }

    public void setScriptFile(File scriptFile) {
        this.scriptFile = scriptFile;
    }
    
    public String getTitle() {
        return title;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    public File getAlignmentMetricsFile() {
        return alignmentMetricsFile;
    }
    
    public void setAlignmentMetricsFile(File alignmentMetricsFile) {
        this.alignmentMetricsFile = alignmentMetricsFile;
    }
    
    public File getTargetCoverageMetricsFile() {
        return targetCoverageMetricsFile;
    }
    
    public void setTargetCoverageMetricsFile(File targetCoverageMetricsFile) {
        this.targetCoverageMetricsFile = targetCoverageMetricsFile;
    }

    public File getAmpliconCoverageMetricsFile() {
        return ampliconCoverageMetricsFile;
    }
    
    public void setAmpliconCoverageMetricsFile(File ampliconCoverageMetricsFile) {
        this.ampliconCoverageMetricsFile = ampliconCoverageMetricsFile;
    }
    
    public File getMergedMetricsFile() {
        return mergedMetricsFile;
    }
    
    public void setMergedMetricsFile(File mergedMetricsFile) {
        this.mergedMetricsFile = mergedMetricsFile;
    }
    
    public File getReportFile() {
        return reportFile;
    }

    public void setReportFile(File reportFile) {
        this.reportFile = reportFile;
    }
    
    public File getTempDir() {
        return tempDir;
    }
    
    public void setTempDir(File tempDir) {
        this.tempDir = tempDir;
    }
    
    public String getSamplesFile() {
        return samplesFile;
    }
    
    public void setSamplesFile(String samplesFile) {
        this.samplesFile = samplesFile;
    }

    @Override
    public void execute(TaskMonitor taskMonitor) throws Throwable {
        // Arguments are positional: title, alignment metrics, target coverage, amplicon coverage,
        // merged metrics, report, temp directory and samples file, in that order. The script must
        // read them in this same order. A null samples file is passed as an empty string rather
        // than left out, so the script always gets eight arguments.
        int result = RExecutor.executeFromFile(this.scriptFile, new String[] {
                this.title,
                this.alignmentMetricsFile.getAbsolutePath(),
                this.targetCoverageMetricsFile.getAbsolutePath(),
                this.ampliconCoverageMetricsFile.getAbsolutePath(),
                this.mergedMetricsFile.getAbsolutePath(),
                this.reportFile.getAbsolutePath(),
                this.tempDir.getAbsolutePath(),
                this.samplesFile == null ? "" : this.samplesFile
        });
        // A nonzero exit code becomes a RuntimeException naming the script and the code, so a
        // failed script run stops the task.
        if (result != 0) {
            throw new RuntimeException("R script " + this.scriptFile.getAbsolutePath() + " failed with return code " + result);
        }
    }
    
}
