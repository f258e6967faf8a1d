/*
 * Runs the SNV filter tool on three VCF records against the tumour and normal BAMs from
 * SvTestBams, with tumour as the case sample. The output is compared from its #CHROM line on. It
 * must keep the first SNV unfiltered, set NMA;TMAP on the PASS record at 1100, and have no row for
 * the insertion at 1200.
 */
package org.cyrelin.pixie.variant;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.cyrelin.pixie.sv.SvTestBams;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApplySangerSNVFiltersTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void filtersSnvs() throws Exception
    {
        File dir = folder.getRoot();
        SvTestBams.write(dir);
        File vcf = new File(dir, "in.vcf");
        File out = new File(dir, "out.vcf");
        // rows also serves as the expected start of the output: the column line and the unchanged
        // SNV at 1050.
        String rows = "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\nchr1\t1050\t.\tA\tT\t50\t.\t.\n";
        Files.write(vcf.toPath(), ("##fileformat=VCFv4.1\n##contig=<ID=chr1,length=100000>\n" + rows
                + "chr1\t1100\t.\tA\tG\t50\tPASS\t.\nchr1\t1200\t.\tA\tAT\t50\t.\t.\n").getBytes(StandardCharsets.UTF_8));
        // Tumour reads d1-d3 carry T at 1050 in their middle third; normal reads d4 and n2 carry G at 1100.
        assertEquals(0, new ApplySangerSNVFilters().instanceMain(new String[] { "I=" + new File(dir, "tumour.bam"),
                "I=" + new File(dir, "normal.bam"), "VCF_FILE=" + vcf, "O=" + out, "CASE_SAMPLE=tumour" }));
        String output = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        // Cutting at #CHROM skips whatever meta lines the tool writes above the column line.
        assertEquals(rows + "chr1\t1100\t.\tA\tG\t50\tNMA;TMAP\t.\n", output.substring(output.indexOf("#CHROM")));
    }
}
