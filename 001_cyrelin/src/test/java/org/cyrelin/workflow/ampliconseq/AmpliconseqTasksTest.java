package org.cyrelin.workflow.ampliconseq;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.cyrelin.workflow.RunTask;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AmpliconseqTasksTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** Runs CLASS ARGS... as stubs/run-task does and returns what it printed. */
  private static String run(int exitCode, String taskClass, String... args) throws Exception
  {
    String[] all = new String[args.length + 1];
    all[0] = "org.cyrelin.workflow.ampliconseq." + taskClass;
    System.arraycopy(args, 0, all, 1, args.length);
    PrintStream out = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes, true, "UTF-8"));
    try
    {
      assertEquals(exitCode, RunTask.run(all));
    }
    finally
    {
      System.setOut(out);
    }
    return new String(bytes.toByteArray(), StandardCharsets.UTF_8).replace(System.lineSeparator(), "\n");
  }

  private File file(String name, String text) throws Exception
  {
    File file = new File(folder.getRoot(), name);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  private static String read(File file) throws Exception
  {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void collatesMetrics() throws Exception
  {
    File collated = new File(folder.getRoot(), "c.txt");
    run(0, "CollateMetricsTask", "collatedMetricsFile=" + collated, "metricsFiles="
        + file("S1.txt", "# x\n\n## METRICS CLASS\tP\nA\tB\n1\t2\n\n## HISTOGRAM\nq\n") + ","
        + file("S2.txt", "## METRICS CLASS\tP\nA\tB\n3\t4\n"));
    assertEquals("ID\tA\tB\nS1\t1\t2\nS2\t3\t4\n", read(collated));

    run(0, "CollateAmpliconCoverageMetricsTask", "collatedAmpliconCoverageMetricsFile=" + collated,
        "ampliconCoverageMetricsFiles=" + file("a/S1.txt", "amplicon\tcov\nA1\t10\n") + ","
        + file("a/S2.txt", "amplicon\tcov\nA1\t20\nA2\t5\n"));
    assertEquals("ID\tamplicon\tcov\nS1\tA1\t10\nS2\tA1\t20\nS2\tA2\t5\n", read(collated));
  }

  @Test
  public void mergesVcfFiles() throws Exception
  {
    File merged = new File(folder.getRoot(), "m.vcf");
    run(0, "MergeVcfFilesTask", "mergedVcfFile=" + merged, "vcfFiles="
        + file("1.vcf", "##fileformat=VCFv4.1\n#CHROM\n2\t10\trs1\tA\tG\t50\nchr1\t5\t.\tC\tT\n") + ","
        + file("2.vcf", "chr1\t5\tx\tC\tT\t9\n"));
    assertEquals("##fileformat=VCFv4.1\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\n"
        + "2\t10\t.\tA\tG\t.\t.\t.\nchr1\t5\t.\tC\tT\t.\t.\t.\n", read(merged));
  }

  @Test
  public void selectsVariantCaller() throws Exception
  {
    assertEquals("run VarDict: id=r1\n",
        run(0, "VariantCallerSelectionTask", "--var", "id=r1", "--subtasks", "GATK,VarDict", "variantCaller=vardict"));
    assertEquals("", run(1, "VariantCallerSelectionTask", "--subtasks", "GATK", "variantCaller=vardict"));
  }

  @Test
  public void createsReportWithR() throws Exception
  {
    File script = file("r.R", "a <- commandArgs(trailingOnly = TRUE)\n"
        + "writeLines(c(a[1], sapply(a[2:5], function(f) length(readLines(f))), a[7], a[8]), a[6])\n");
    File report = new File(folder.getRoot(), "report.txt");
    run(0, "CreateAlignmentCoverageReportTask", "scriptFile=" + script, "title=My run",
        "alignmentMetricsFile=" + file("1", "a\n"), "targetCoverageMetricsFile=" + file("2", "a\nb\n"),
        "ampliconCoverageMetricsFile=" + file("3", ""), "mergedMetricsFile=" + script, "reportFile=" + report,
        "tempDir=" + folder.getRoot(), "samplesFile=s.txt");
    assertEquals("My run\n1\n2\n0\n2\n" + folder.getRoot() + "\ns.txt\n", read(report));

    run(1, "CreateAlignmentCoverageReportTask", "scriptFile=" + file("bad.R", "quit(status = 3)\n"), "title=t",
        "alignmentMetricsFile=1", "targetCoverageMetricsFile=2", "ampliconCoverageMetricsFile=3", "mergedMetricsFile=4",
        "reportFile=" + report, "tempDir=" + folder.getRoot());
  }

  @Test
  public void namesJobs() throws Exception
  {
    assertEquals("r1.D1.A2.align\n",
        run(0, "JobNamingService", "--var", "id=r1", "--var", "datasetId=D1", "--var", "ampliconSetId=A2", "--subtasks", "align"));
  }
}
