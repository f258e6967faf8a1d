/*
 * Reads variants from a set of VCF files and writes them out as one de-duplicated, sorted list of
 * VEP input lines. execute runs three steps in order. It loads an optional two-column chromosome
 * renaming table, then converts every record of every VCF through EnsemblVepVariant, renaming its
 * chromosome where the table has an entry. Finally it writes one line per distinct record. Records
 * are gathered in a set, so identical lines from different files appear only once, and the final
 * order is plain string order of the lines.
 */
package org.cyrelin.workflow.ampliconseq;

import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFFileReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyrelin.ampliconseq.EnsemblVepVariant;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.tasks.AbstractJavaTask;

public class ConvertVcfToVepInputTask extends AbstractJavaTask {
    
    /**
     * Must be set before execute. Each file is opened without requiring an index.
     */
    private File[] vcfFiles;
    
    private File vepInputFile;
    
    /**
     * Optional; when null, no chromosome names are changed.
     */
    private File chromosomeNameMappingFile;
    
    public File[] getVcfFiles() {
        return vcfFiles;
    }
    
    public void setVcfFiles(File[] vcfFiles) {
        this.vcfFiles = vcfFiles;
    }
    
    public File getVepInputFile() {
        return vepInputFile;
    }
    
    public void setVepInputFile(File vepInputFile) {
        this.vepInputFile = vepInputFile;
    }
    
    public File getChromosomeNameMappingFile() {
        return chromosomeNameMappingFile;
    }
    
    public void setChromosomeNameMappingFile(File chromosomeNameMappingFile) {
        this.chromosomeNameMappingFile = chromosomeNameMappingFile;
    }
    
    @Override
    public void execute(TaskMonitor taskMonitor) throws Throwable {
        Map<String, String> chromosomeNameMapping = readChromosomeNameMapping(this.chromosomeNameMappingFile);
        List<String> vepInputRecords = readVariants(this.vcfFiles, chromosomeNameMapping);
        writeVepInputFile(this.vepInputFile, vepInputRecords);
    }
    
    /**
     * Runs the task on fixed local inputs, picking files whose names end in .indel.vcf and writing
     * vep.txt to the working directory. It passes a null monitor, which execute never uses.
     */
    public static void main(String args[]) throws Throwable {
        ConvertVcfToVepInputTask task = new ConvertVcfToVepInputTask();
        task.setChromosomeNameMappingFile(new File("/home/analyst/dev/pipelines/ampliconseq/example_project/scripts/vep_chromosome_mapping.txt"));
        File dir = new File("/home/analyst/dev/pipelines/ampliconseq/example_project/SLX-8837/ampliconseq/output");
        File[] vcfFiles = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".indel.vcf");
            }
        });
        task.setVcfFiles(vcfFiles);
        task.setVepInputFile(new File("vep.txt"));
        task.execute(null);
    }
    
    /**
     * Returns an empty map for a null file. Blank lines are skipped. Every other line must split
     * into exactly two names that are non-empty after trimming, or a RuntimeException stops the
     * task. If a source name repeats, the last mapping read wins.
     */
    private Map<String, String> readChromosomeNameMapping(File chromosomeNameMappingFile) throws IOException {
        Map<String, String> chromosomeNameMapping = new HashMap<>();
        if (chromosomeNameMappingFile == null) {
            return chromosomeNameMapping;
        }
        BufferedReader reader = new BufferedReader(new FileReader(chromosomeNameMappingFile));
        try {
            String line = null;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                // Trailing empty fields are dropped by split, so a line such as "chr1\t" yields
                // one field and fails the two-column check.
                String[] fields = line.split("\t");
                if (fields.length != 2) {
                    throw new RuntimeException("Chromosome name mapping file should contain two columns");
                }
                String name = fields[0].trim();
                String vepName = fields[1].trim();
                if (name.isEmpty() || vepName.isEmpty()) {
                    throw new RuntimeException("Chromosome names in mapping file cannot be empty strings");
                }
                chromosomeNameMapping.put(name, vepName);
            }
        }
        finally {
            reader.close();
        }
        return chromosomeNameMapping;
    }
    
    private List<String> readVariants(File[] vcfFiles, Map<String, String> chromosomeNameMapping) {
        Set<String> vepInputRecords = new HashSet<String>();
        for (File vcfFile : vcfFiles) {
            VCFFileReader reader = new VCFFileReader(vcfFile, false);
            try {
                for (VariantContext variant : reader) {
                    EnsemblVepVariant ensemblVepVariant = new EnsemblVepVariant(variant);
                    String chr = ensemblVepVariant.getChromosome();
                    // Names missing from the mapping pass through unchanged. Renaming happens
                    // before toVepInputString, so the set compares lines that already carry the
                    // mapped names.
                    if (chromosomeNameMapping.containsKey(chr)) {
                        ensemblVepVariant.setChromosome(chromosomeNameMapping.get(chr));
                    }
                    vepInputRecords.add(ensemblVepVariant.toVepInputString());
                }
            }
            finally {
                reader.close();
            }
        }
        List<String> vepInputRecordList = new ArrayList<String>();
        vepInputRecordList.addAll(vepInputRecords);
        // Sorting whole lines makes the output the same regardless of HashSet iteration order or
        // the order of the input files.
        Collections.sort(vepInputRecordList);
        return vepInputRecordList;
    }
    
    /**
     * Overwrites any existing file. An empty record list produces an empty file.
     */
    private void writeVepInputFile(File vepInputFile, List<String> vepInputRecords) throws IOException {
        PrintWriter writer = new PrintWriter(new FileWriter(vepInputFile));
        try {
            for (String vepInputRecord : vepInputRecords) {
                writer.println(vepInputRecord);
            }
        }
        finally {
            writer.close();
        }
    }
    
}
