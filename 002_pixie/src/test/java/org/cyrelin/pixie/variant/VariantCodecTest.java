/*
 * Reads a small tab-separated SNV file through VariantCodec with an htsjdk feature reader and
 * checks the variants it yields. The comment line and the Chrom header line give no variants, and
 * a fifth column does not stop the first row from being read. An alternate field of T/G becomes
 * two alternate alleles.
 */
package org.cyrelin.pixie.variant;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import htsjdk.tribble.AbstractFeatureReader;
import htsjdk.tribble.FeatureReader;
import htsjdk.variant.variantcontext.VariantContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VariantCodecTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsTabDelimitedSnvsAsVariants() throws Exception {
        File file = folder.newFile("snvs.txt");
        Files.write(file.toPath(), "# SNVs\nChrom\tPos\tRef\tAlt\nchr1\t100\tA\tG\t0.5\nchr2\t7\tC\tT/G\n".getBytes(StandardCharsets.US_ASCII));

        // false means no index is required, so the plain text file is read straight through.
        FeatureReader<VariantContext> reader = AbstractFeatureReader.getFeatureReader(file.getPath(), new VariantCodec(), false);
        List<VariantContext> variants = new ArrayList<VariantContext>();
        for (VariantContext variant : reader.iterator()) {
            variants.add(variant);
        }
        // The reader is closed before the assertions so the file is released even when they pass.
        reader.close();

        assertEquals(2, variants.size());
        VariantContext first = variants.get(0);
        // A single-base SNV covers one position, so start and end are both 100.
        assertEquals("chr1:100-100 A [G]", first.getChr() + ":" + first.getStart() + "-" + first.getEnd() + " "
            + first.getReference().getBaseString() + " " + first.getAlternateAlleles());
        VariantContext second = variants.get(1);
        // The slash in T/G gives the alternate allele list [T, G] in that order.
        assertEquals("chr2:7 C [T, G]", second.getChr() + ":" + second.getStart() + " "
            + second.getReference().getBaseString() + " " + second.getAlternateAlleles());
    }
}
