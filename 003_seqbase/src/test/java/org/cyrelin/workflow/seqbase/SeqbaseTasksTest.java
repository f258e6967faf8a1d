/*
 * Runs the seqbase workflow tasks through RunTask.run, as the run-task stub does, capturing
 * standard output and checking it along with the files the tasks write. The iterating tasks print
 * one "run SUBTASK: variables" line per iteration, so the output shows the variables each
 * iteration gets. The table iterator is also set up by hand with a monitor set that reports
 * failure, to check concurrent runs and how a failed child is reported. The metadata tests call
 * the validator through RunTask and directly on a PipelineConfig.
 */
package org.cyrelin.workflow.seqbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordSetBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.cyrelin.workflow.PipelineConfig;
import org.cyrelin.workflow.RunTask;
import org.cyrelin.workflow.assembly.MetaDataException;
import org.cyrelin.workflow.execution.ExecutionException;
import org.cyrelin.workflow.execution.MonitorSet;
import org.cyrelin.workflow.execution.TaskRunner;
import org.cyrelin.workflow.xml2.metadata.MetaDefinitionRefinement;
import org.cyrelin.workflow.xml2.pipeline.Task;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SeqbaseTasksTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Lets lambdas that throw checked exceptions or assertion errors be passed to printed.
     */
    interface Body
    {
        void run() throws Throwable;
    }

    /** Runs the body and returns what it printed. */
    private static String printed(Body body) throws Throwable
    {
        // The real stream is put back in finally, so a failing body does not leave later tests
        // writing into this buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try
        {
            body.run();
        }
        finally
        {
            System.setOut(out);
        }
        // Line separators become \n so the expected strings hold on any platform.
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8).replace(System.lineSeparator(), "\n");
    }

    /** Runs CLASS ARGS... as stubs/run-task does and returns what it printed. */
    private static String run(int exitCode, String taskClass, String... args) throws Throwable
    {
        String[] all = new String[args.length + 1];
        all[0] = "org.cyrelin.workflow.seqbase." + taskClass;
        System.arraycopy(args, 0, all, 1, args.length);
        // The exit code is asserted inside the body, so a mismatch is thrown after System.out is
        // restored and the printed text is discarded.
        return printed(() -> assertEquals(exitCode, RunTask.run(all)));
    }

    private File file(String name, String text) throws Exception
    {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * isFailed is always true, so every child the iterator watches counts as failed.
     */
    public static class FailingMonitorSet extends MonitorSet
    {
        @Override
        public boolean isFailed()
        {
            return true;
        }
    }

    @Test
    public void createsAndDeletesDirectories() throws Throwable
    {
        File directory = new File(folder.getRoot(), "a/b");
        // a/b is created together with its missing parent a.
        run(0, "CreateDirectoryTask", "directory=" + directory);
        assertTrue(directory.isDirectory());
        // Creating an existing directory still returns 0, while a path that is already a file
        // returns 1.
        run(0, "CreateDirectoryTask", "directory=" + directory);
        run(1, "CreateDirectoryTask", "directory=" + file("f", ""));

        // Deleting the non-empty a returns 0 but leaves a and b in place; the empty b is then
        // removed.
        run(0, "DeleteFileTask", "file=" + directory.getParent());
        assertTrue(directory.isDirectory());
        run(0, "DeleteFileTask", "file=" + directory);
        assertFalse(directory.exists());
    }

    @Test
    public void mergesSummaries() throws Throwable
    {
        File merged = new File(folder.getRoot(), "m.txt");
        // Rows with the same flowcell and lane are summed: FC1 lane 2 gives 10+5=15 included and
        // 2+1=3 rejected. FC0 sorts first and lane 2 before lane 10, so lanes compare as numbers;
        // each input's first line is replaced by one fixed header.
        run(0, "MergeLaneSummariesTask", "mergedLaneSummaryFile=" + merged, "laneSummaryFiles="
                + file("l1", "h\nFC1\t2\t10\t2\nFC1\t10\t1\t1\n") + "," + file("l2", "h\nFC1\t2\t5\t1\nFC0\t1\t3\t0\n"));
        assertEquals("flowcell\tlane\tincluded reads\trejected reads\nFC0\t1\t3\t0\nFC1\t2\t15\t3\nFC1\t10\t1\t1\n", read(merged));

        run(0, "MergeReadGroupSummariesTask", "mergedReadGroupSummaryFile=" + merged, "readGroupSummaryFiles="
                + file("r1", "h\nRG2\t8\t1\nRG10\t1\t0\n") + "," + file("r2", "h\nRG2\t4\t0\n"));
        // RG10 sorts before RG2, so read groups compare as text; RG2 sums to 12 included and 1
        // rejected.
        assertEquals("read_group\tincluded_reads\trejected_reads\nRG10\t1\t0\nRG2\t12\t1\n", read(merged));
    }

    @Test
    public void iteratesOverListLines() throws Throwable
    {
        // The basename drops the directory and one extension, so /data/s1.fastq.gz gives s1.fastq,
        // while README and .list stay as they are. The --var id=r1 reaches every iteration.
        String out = run(0, "ListIteratorTask", "--var", "id=r1", "--subtasks", "align", "listFile="
                + file("list", "/data/s1.fastq.gz\nREADME\n.list\n"), "itemVariable=item", "basenameVariable=base");
        assertEquals("run align: id=r1 item=/data/s1.fastq.gz base=s1.fastq\nrun align: id=r1 item=README base=README\n"
                + "run align: id=r1 item=.list base=.list\n", out);
    }

    @Test
    public void iteratesOverTableRows() throws Throwable
    {
        File table = file("t", "sample\tfile\tx\nS1\ta\t1\nS2\tb\nS3\tc\t3\n");
        // Columns are picked by header and renamed in order, x to xx and sample to s; row S2 has
        // no x field, so xx is empty.
        String out = run(0, "TableIteratorTask", "--subtasks", "call", "tableFile=" + table,
                "columnHeaders=x,sample", "variableNames=xx,s");
        assertEquals("run call: xx=1 s=S1\nrun call: xx= s=S2\nrun call: xx=3 s=S3\n", out);

        // Two at a time: every row still runs, and a failed child fails the task.
        TableIteratorTask task = new TableIteratorTask();
        task.setTableFile(table);
        task.setColumnHeaders(new String[] { "sample" });
        // Up to two children may run at once, and their state is polled every second.
        task.setMaxConcurrentIterations(2);
        task.setPollingIntervalSeconds(1);
        // The failing monitor set and the task runner class are handed to RunTask.wire in place of
        // what RunTask.run would use.
        RunTask.wire(task, FailingMonitorSet.class, TaskRunner.class);
        // afterCreation gets a task T with the single child call, whose name appears in each
        // printed line.
        task.afterCreation(new PipelineConfig(), new Task("T", new Task("call")));
        assertEquals("run call: sample=S1\nrun call: sample=S2\nrun call: sample=S3\n", printed(() -> {
            try
            {
                // The captured text shows all three rows ran before the failure was raised.
                task.execute(null);
                fail();
            }
            catch (ExecutionException e)
            {
                assertEquals("One or more subtasks of the " + TableIteratorTask.class.getName() + " task failed", e.getMessage());
            }
        }));
    }

    @Test
    public void iteratesOverIntervals() throws Throwable
    {
        // BED starts are 0-based and ends exclusive, so 99-200 becomes chr1:100-200 and 0-50
        // becomes chr2:1-50; the fourth column is the interval name.
        String out = run(0, "IntervalIteratorTask", "--subtasks", "call", "intervalFile="
                + file("i.bed", "chr1\t99\t200\tgeneA\nchr2\t0\t50\tgeneB\n"));
        assertEquals("run call: intervalName=geneA interval=chr1:100-200\n"
                + "run call: intervalName=geneB interval=chr2:1-50\n", out);
    }

    /** An indexed BAM with 5, 2, 8 and 1 reads on chr1..chr4 and one unmapped read. */
    private File indexedBam() throws Exception
    {
        SAMRecordSetBuilder builder = new SAMRecordSetBuilder(true, SAMFileHeader.SortOrder.coordinate);
        int[] counts = { 5, 2, 8, 1 };
        for (int sequence = 0; sequence < counts.length; sequence++)
        {
            for (int i = 0; i < counts[sequence]; i++)
            {
                // Each read is a forward fragment on the sequence with index sequence, starting at
                // 100+i, so chr1 gets five reads at 100 to 104.
                builder.addFrag("r" + sequence + "_" + i, sequence, 100 + i, false);
            }
        }
        builder.addUnmappedFragment("u");
        File bam = new File(folder.getRoot(), "t.bam");
        // setCreateIndex writes the BAM index next to the file for the iterators that read it.
        SAMFileWriter writer = new SAMFileWriterFactory().setCreateIndex(true).makeBAMWriter(builder.getHeader(), true, bam);
        for (SAMRecord record : builder.getRecords())
        {
            writer.addAlignment(record);
        }
        writer.close();
        return bam;
    }

    @Test
    public void iteratesOverReferenceSequenceGroupsOfIndexedBam() throws Throwable
    {
        File bam = indexedBam();

        // Counts chr1..chr4 5, 2, 8, 1 and unmapped 1 merge greedily into two groups.
        String out = run(0, "ReferenceSequenceGroupIteratorTask", "--subtasks", "call", "bamFiles=" + bam,
                "numberOfGroups=2", "includeUnmapped=true");
        assertEquals("run call: referenceSequenceGroupId=1 referenceSequenceGroup=chr1,chr2\n"
                + "run call: referenceSequenceGroupId=2 referenceSequenceGroup=chr3,chr4,unmapped\n", out);
    }

    @Test
    public void iteratesOverReferenceSequencesAndRegionsOfBams() throws Throwable
    {
        File bam = indexedBam();
        // The same BAM given twice still yields each sequence once. The pattern must match the
        // whole name: chr13 is in the header but is not listed.
        String out = run(0, "ReferenceSequenceIteratorTask", "--subtasks", "call", "bamFiles=" + bam + "," + bam,
                "referenceSequencePattern=chr[13]");
        assertEquals("run call: referenceSequenceId=1 referenceSequence=chr1\n"
                + "run call: referenceSequenceId=2 referenceSequence=chr3\n", out);

        out = run(0, "RegionIteratorTask", "--subtasks", "call", "bamFiles=" + bam, "numberOfRegions=3", "includeUnmapped=true");
        // 25 sequences of 200 Mb split into two halves of 2.5 Gb, and a third region for unmapped reads.
        assertTrue(out, out.startsWith("run call: regionId=1 region=chr1:1-200000000,chr2:1-200000000,"));
        // chr1 to chr12 make 2.4 Gb, so region 1 also takes the first 100 Mb of chr13 and region 2
        // starts at 100000001.
        assertTrue(out, out.contains(",chr12:1-200000000,chr13:1-100000000\nrun call: regionId=2 region=chr13:100000001-200000000,chr14:"));
        assertTrue(out, out.endsWith(",chrM:1-200000000\nrun call: regionId=3 region=unmapped\n"));
    }

    @Test
    public void namesJobs() throws Throwable
    {
        // The expected name joins id, referenceSequenceGroupId, lane and the subtask with dots.
        assertEquals("r1.3.2.align\n", run(0, "JobNamingService", "--var", "id=r1", "--var", "referenceSequenceGroupId=3",
                "--var", "lane=2", "--subtasks", "align"));
    }

    /**
     * Gives the test access to getRequiredVariable and getOrSetVariable through package-level
     * methods.
     */
    static class Validator extends MetaDataValidator
    {
        Object required(PipelineConfig config, MetaDefinitionRefinement meta, String name, MetaDataException e)
        {
            return getRequiredVariable(config, meta, name, name, e);
        }

        Object orSet(PipelineConfig config, MetaDefinitionRefinement meta, String name, String value)
        {
            return getOrSetVariable(config, meta, name, value);
        }
    }

    @Test
    public void validatesMetaData() throws Throwable
    {
        // work=. is expanded to the working directory and compressedfastq gives the suffix
        // fastq.gz, and the variables print in the order shown.
        assertEquals("id=r1 work=" + System.getProperty("user.dir") + " outputType=compressedfastq outputSuffix=fastq.gz\n",
                run(0, "MetaDataValidator", "--var", "id=r1", "--var", "work=.", "--var", "outputType=compressedfastq"));
        PipelineConfig config = new PipelineConfig();
        config.setVariable("outputType", "bam");
        try
        {
            // Without id, validation throws with one variable error keyed id, yet the next
            // assertion shows work and outputSuffix were already set on the config.
            new MetaDataValidator().validateMetaData(config, null);
            fail();
        }
        catch (MetaDataException e)
        {
            assertEquals("[id]", e.getVariableErrors().keySet().toString());
        }
        assertEquals("outputType=bam work=" + System.getProperty("user.dir") + " outputSuffix=bam", config.toString());

        Validator validator = new Validator();
        config = new PipelineConfig();
        config.setVariable("a", "1");
        MetaDefinitionRefinement active = new MetaDefinitionRefinement("on", true);
        MetaDataException e = new MetaDataException("m");
        assertEquals("1", validator.required(config, active, "a", e));
        // An inactive refinement returns null and records no error, even though b is missing.
        assertNull(validator.required(config, new MetaDefinitionRefinement("off", false), "b", e));
        assertFalse(e.hasErrors());
        // With an active refinement a missing b is recorded on e under its name.
        assertNull(validator.required(config, active, "b", e));
        assertEquals("The b is required.", e.getVariableErrors().get("b"));

        // An existing config value wins and no transient variable is set; a missing one takes the
        // given value as a transient on the refinement only, leaving the config without it.
        assertEquals("1", validator.orSet(config, active, "a", "2"));
        assertNull(active.getTransientVariable("a"));
        assertEquals("2", validator.orSet(config, active, "b", "2"));
        assertEquals("2", active.getTransientVariable("b"));
        assertNull(config.getVariable("b"));
    }
}
