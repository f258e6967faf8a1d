/*
 * Drives duplicate marking through three stages on one small SAM. A ReadEndsSorter collects read
 * ends from every record, and a DuplicateFinder searches the sorted ends. A DuplicateMarker then
 * sets duplicate flags on a second pass over the records and writes per-library metrics. The test
 * checks which reads are flagged and the counts read back from the metrics file.
 */
package org.cyrelin.pixie.sam.dups;

import static org.junit.Assert.assertEquals;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.metrics.MetricsFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import picard.sam.DuplicationMetrics;

public class DuplicateMarkingTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Pair d2 duplicates d1 with lower qualities, f2 duplicates f1, and fragment f3 lies where the
     * pairs start, so it is a duplicate of them.
     */
    private static final String SAM = "@HD VN:1.4 SO:coordinate\n@SQ SN:chr1 LN:1000\n@SQ SN:chr2 LN:500\n"
            + "@RG ID:rgA SM:s1 LB:libA\n"
            + "d1 99 chr1 100 60 10M = 300 210 ACGTACGTAA IIIIIIIIII RG:Z:rgA\n"
            + "d2 99 chr1 100 60 10M = 300 210 ACGTACGTAA 5555555555 RG:Z:rgA\n"
            + "f3 0 chr1 100 60 10M * 0 0 ACGTACGTAA IIIIIIIIII RG:Z:rgA\n"
            + "d1 147 chr1 300 60 10M = 100 -210 ACGTACGTAA IIIIIIIIII RG:Z:rgA\n"
            + "d2 147 chr1 300 60 10M = 100 -210 ACGTACGTAA 5555555555 RG:Z:rgA\n"
            + "f1 0 chr2 50 60 10M * 0 0 ACGTACGTAA IIIIIIIIII RG:Z:rgA\n"
            + "f2 0 chr2 50 60 10M * 0 0 ACGTACGTAA 5555555555 RG:Z:rgA\n";

    /**
     * Parses the SAM text anew on each call, so the records can be iterated twice and the second
     * pass gets new record objects.
     */
    private static Iterable<SAMRecord> records()
    {
        return SamReaderFactory.makeDefault().open(SamInputResource.of(
                new ByteArrayInputStream(SAM.replace(' ', '\t').getBytes(StandardCharsets.US_ASCII))));
    }

    @Test
    public void marksDuplicatesAndWritesMetrics() throws Exception
    {
        File tmp = folder.getRoot();
        ReadEndsSorter sorter = new ReadEndsSorter(1000, 100, 100, tmp);
        for (SAMRecord record : records()) sorter.handleRecord(record);
        sorter.doneHandlingRecords();
        DuplicateFinder finder = new DuplicateFinder(sorter.iterator(), 100, Collections.singletonList(tmp), 1000);
        DuplicateMarker marker = new DuplicateMarker(finder.findDuplicates());

        List<String> duplicates = new ArrayList<String>();
        for (SAMRecord record : records())
        {
            marker.markDuplicate(record);
            if (record.getDuplicateReadFlag()) duplicates.add(record.getReadName() + ":" + record.getAlignmentStart());
        }
        sorter.close();
        // d2's qualities '5' (Q20) are below d1's 'I' (Q40), so both ends of d2 are marked. f2
        // loses to f1 the same way. f3 starts where the pairs start, so it is marked against them.
        assertEquals("[d2:100, f3:100, d2:300, f2:50]", duplicates.toString());

        File metricsFile = new File(tmp, "metrics.txt");
        marker.writeMetrics(metricsFile, new MetricsFile<DuplicationMetrics, Double>());
        MetricsFile<DuplicationMetrics, Double> metrics = new MetricsFile<DuplicationMetrics, Double>();
        metrics.read(new FileReader(metricsFile));
        DuplicationMetrics libA = metrics.getMetrics().get(0);
        assertEquals("libA", libA.LIBRARY);
        // Three fragments and two pairs were examined. f3 and f2 count as unpaired duplicates, and
        // d2 counts as the one pair duplicate.
        assertEquals(3, libA.UNPAIRED_READS_EXAMINED);
        assertEquals(2, libA.READ_PAIRS_EXAMINED);
        assertEquals(2, libA.UNPAIRED_READ_DUPLICATES);
        assertEquals(1, libA.READ_PAIR_DUPLICATES);
    }
}
