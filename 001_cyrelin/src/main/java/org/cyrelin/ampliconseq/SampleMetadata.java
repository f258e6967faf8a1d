package org.cyrelin.ampliconseq;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Sample metadata read from a tab-separated samples file. The first non-blank line is a header
 * naming the fields (e.g. Sample, Patient, Sample type); the first column of each further line is
 * the key, a barcode or dataset ID. With no file the table is empty.
 */
public class SampleMetadata extends Metadata {
    
    public SampleMetadata(File samplesFile) throws IOException {
        if (samplesFile == null) {
            return;
        }
        BufferedReader reader = new BufferedReader(new FileReader(samplesFile));
        try {
            String line = null;
            int lineNumber = 0;
            boolean header = true;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                if (line.trim().isEmpty()) {
                    continue;
                }
                String[] values = line.split("\t", -1);
                for (int i = 0; i < values.length; i++) {
                    values[i] = values[i].trim();
                }
                if (header) {
                    setFields(values);
                    header = false;
                    continue;
                }
                if (values[0].isEmpty()) {
                    throw new RuntimeException("Missing ID at line " + lineNumber + " of " + samplesFile.getName());
                }
                try {
                    addValues(values[0], values, false);
                }
                catch (IllegalArgumentException e) {
                    throw new RuntimeException(e.getMessage() + " at line " + lineNumber + " of " + samplesFile.getName(), e);
                }
            }
        }
        finally {
            reader.close();
        }
    }
    
}
