/*
 * Runs each ampliconseq task end to end through RunTask, passing the task class and key=value
 * arguments and checking the exit code. Each test writes its inputs into a fresh temporary folder
 * with file(), runs a task through run(), and compares the written file or the captured standard
 * output with exact expected text. The expected texts fix sorting, deduplication, number
 * formatting and column layout, so a change to any of these shows up as a text mismatch.
 */
package org.cyrelin.workflow.ampliconseq;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ConditionalFormatting;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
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
    // Standard output is swapped for an autoflushing UTF-8 buffer, so everything the task prints
    // is captured before it is decoded below.
    System.setOut(new PrintStream(bytes, true, "UTF-8"));
    try
    {
      assertEquals(exitCode, RunTask.run(all));
    }
    finally
    {
      // This is done in finally, so a failed exit code assertion does not leave later tests
      // printing into the buffer.
      System.setOut(out);
    }
    // Platform line separators become \n, so the expected strings hold on any operating system.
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
    // Each metrics file has comment lines, then a "## METRICS CLASS" line, a header and rows. The
    // expected output keeps only that first table, drops the histogram after the blank line, and
    // takes the ID from the file name without its extension.
    run(0, "CollateMetricsTask", "collatedMetricsFile=" + collated, "metricsFiles="
        + file("S1.txt", "# x\n\n## METRICS CLASS\tP\nA\tB\n1\t2\n\n## HISTOGRAM\nq\n") + ","
        + file("S2.txt", "## METRICS CLASS\tP\nA\tB\n3\t4\n"));
    assertEquals("ID\tA\tB\nS1\t1\t2\nS2\t3\t4\n", read(collated));

    // This writes over the same output file. S2 adds two rows, and rows keep input order under one
    // shared header.
    run(0, "CollateAmpliconCoverageMetricsTask", "collatedAmpliconCoverageMetricsFile=" + collated,
        "ampliconCoverageMetricsFiles=" + file("a/S1.txt", "amplicon\tcov\nA1\t10\n") + ","
        + file("a/S2.txt", "amplicon\tcov\nA1\t20\nA2\t5\n"));
    assertEquals("ID\tamplicon\tcov\nS1\tA1\t10\nS2\tA1\t20\nS2\tA2\t5\n", read(collated));
  }

  @Test
  public void standardizesSamplesFile() throws Exception
  {
    File standardized = new File(folder.getRoot(), "std.txt");
    // The input has unsorted IDs, a blank line, a short row and padded fields. The expected output
    // trims " BC01 " to BC01, gives BC02 an empty sample, drops Patient, upper-cases the header
    // and sorts by ID.
    run(0, "StandardizeSamplesFile", "standardizedSamplesFile=" + standardized,
        "samplesFile=" + file("s.txt", "ID\tSample\tPatient\nBC10\tS1\tP1\n\nBC02\n BC01 \t S2 \n"));
    assertEquals("ID\tSAMPLE\nBC01\tS2\nBC02\t\nBC10\tS1\n", read(standardized));
  }

  /** The .xlsx gets a Sample column; the .xls does not, as no sample has a name. */
  @Test
  public void createsCoverageSpreadsheets() throws Exception
  {
    // Columns A to D are filler. BC01's AMP1 value 99.6 is expected as 100.0, and BC02, which has
    // no AMP2 row, as 0.0.
    File metrics = file("cov.txt", "ID\tA\tB\tC\tD\tNAME\tMEAN_COVERAGE\nBC02\t.\t.\t.\t.\tAMP1\t250\n"
        + "BC01\t.\t.\t.\t.\tAMP2\t12\nBC01\t.\t.\t.\t.\tAMP1\t99.6\n");
    String[][] cases = {
      { "c.xlsx", "ID\tSample\nBC01\tS1\nBC02\t\n", "100",
        "0:Barcode 1:Sample 2:AMP1 3:AMP2 \n0:BC01 1:S1 2:100.0 3:12.0 \n0:BC02 2:250.0 3:0.0 \nC2:D3 < 100" },
      { "c.xls", "ID\tSample\tPatient\nBC01\t\tP1\n", "50",
        "0:Barcode 1:AMP1 2:AMP2 \n0:BC01 1:100.0 2:12.0 \n0:BC02 1:250.0 2:0.0 \nB2:C3 < 50" } };
    for (String[] c : cases)
    {
      File spreadsheet = new File(folder.getRoot(), c[0]);
      run(0, "CreateCoverageSpreadsheetTask", "ampliconCoverageMetricsFile=" + metrics, "coverageThreshold=" + c[2],
          "samplesFile=" + file(c[0] + ".txt", c[1]), "ampliconCoverageSpreadsheet=" + spreadsheet);
      Workbook workbook = WorkbookFactory.create(spreadsheet);
      Sheet sheet = workbook.getSheet("Coverage");
      StringBuilder cells = new StringBuilder();
      for (Row row : sheet)
      {
        for (Cell cell : row)
        {
          // Only cells that exist are listed, so in the .xlsx case BC02's row has no entry at
          // column 1 because its sample is empty.
          cells.append(cell.getColumnIndex() + ":" + cell + " ");
        }
        cells.append("\n");
      }
      ConditionalFormatting shading = sheet.getSheetConditionalFormatting().getConditionalFormattingAt(0);
      // This adds the first shading range and rule, e.g. "C2:D3 < 100". The amplicon columns start
      // at C when a Sample column is present and at B otherwise.
      cells.append(shading.getFormattingRanges()[0].formatAsString() + " < " + shading.getRule(0).getFormula1());
      workbook.close();
      assertEquals(c[0], c[3], cells.toString());
    }
  }

  @Test
  public void convertsVcfToVepInput() throws Exception
  {
    String header = "##fileformat=VCFv4.1\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\n";
    // chr1 3 C G is in both files but expected once, and expected lines come in plain string
    // order, so chrX 100 precedes chrX 3. C to CAAG at 3 becomes an insertion with end 3 below
    // start 4. C to CAAAG,G keeps its first base because G does not share it.
    String vcfFiles = "vcfFiles="
        + file("a.vcf", header + "chr1\t3\t.\tC\tG\t.\t.\t.\nchr1\t2\t.\tTC\tT\t.\t.\t.\nchr2\t3\t.\tC\tCAAG,CAAGAAG\t.\t.\t.\n")
        + "," + file("b.vcf", header + "chr1\t3\t.\tC\tG\t.\t.\t.\nchrX\t100\t.\tATG\tAC\t.\t.\t.\n"
        + "chrX\t100\t.\tAT\tGC\t.\t.\t.\nchrX\t3\t.\tC\tCAAAG,G\t.\t.\t.\n");
    File vep = new File(folder.getRoot(), "vep.txt");
    run(0, "ConvertVcfToVepInputTask", "vepInputFile=" + vep, vcfFiles);
    assertEquals("chr1\t3\t3\tC/-\t+\nchr1\t3\t3\tC/G\t+\nchr2\t4\t3\t-/AAG/AAGAAG\t+\nchrX\t100\t101\tAT/GC\t+\n"
        + "chrX\t101\t102\tTG/C\t+\nchrX\t3\t3\tC/CAAAG/G\t+\n", read(vep));
    // The mapping renames chr1 and chrX. chr2 has no entry and keeps its name, and it now sorts
    // after 1 and X.
    run(0, "ConvertVcfToVepInputTask", "vepInputFile=" + vep, vcfFiles,
        "chromosomeNameMappingFile=" + file("map.txt", "chr1\t1\nchrX\tX\n"));
    assertEquals("1\t3\t3\tC/-\t+\n1\t3\t3\tC/G\t+\nX\t100\t101\tAT/GC\t+\nX\t101\t102\tTG/C\t+\n"
        + "X\t3\t3\tC/CAAAG/G\t+\nchr2\t4\t3\t-/AAG/AAGAAG\t+\n", read(vep));
  }

  /** BC01 and BC02 are replicates of sample S1, so their calls share rows; BC03 is sample S2. */
  @Test
  public void combinesVariantDetails() throws Exception
  {
    String header = "##fileformat=VCFv4.1\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\t";
    String snv = "chr1\t20\t.\tC\tT\t";
    // The expected allele fractions follow from this data. BC01's AD of 150,50 gives 50/200 =
    // 0.250. BC02 has no AD and takes VariantAlleleFrequency 0.3. BC02's deletion gives 20/120 =
    // 0.167, and BC03 gives 300/300 = 1.000.
    String vcfFiles = "vcfFiles="
        + file("1.vcf", header + "BC01\n" + snv + "55.4\tPASS\tAmplicon=A1;DP=200\tGT:AD:DP\t0/1:150,50:200\n") + ","
        + file("2.vcf", header + "BC02\n" + snv + "40\tPASS\tAmplicon=A1;DP=50;VariantAlleleFrequency=0.3\tGT\t0/1\n"
            + "chr1\t30\t.\tCG\tC\t12\tLowQual\tAmplicon=A1;DP=120\tGT:AD:DP\t0/1:100,20:120\n") + ","
        + file("3.vcf", header + "BC03\n" + snv + "99\t.\tAmplicon=A1;DP=300\tGT:AD:DP\t1/1:0,300:300\n");
    // The expected rows show missense_variant as nonsynonymous, p.Val600Glu as p.V600E, HGVSc
    // without its transcript prefix, 15/18 as "15 of 18" and PubMed IDs joined with ", ".
    File vep = file("vep.vcf", "##fileformat=VCFv4.1\n##INFO=<ID=CSQ,Number=.,Type=String,Description=\"Consequence annotations"
        + " from Ensembl VEP. Format: Allele|Consequence|SYMBOL|HGVSc|HGVSp|EXON|INTRON|PUBMED\">\n"
        + "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\n" + snv + ".\t.\tCSQ=T|missense_variant|BRAF|ENST1.6:c.1799T>A|"
        + "ENSP1.4:p.Val600Glu|15/18||20619739&19001320\nchr1\t30\t.\tCG\tC\t.\t.\tCSQ=-|frameshift_variant|BRAF|ENST1.6:c.10del|"
        + "ENSP1.4:p.Arg4Ter||3/4|\n");
    // This is the FASTA index for ref.fa: chr1 has 60 bases, starting at byte 6 after the ">chr1"
    // line, with 60 bases and 61 bytes per line.
    file("ref.fa.fai", "chr1\t60\t6\t60\t61\n");
    File combined = new File(folder.getRoot(), "combined.txt");
    // BC01 and BC02 share sample S1, so their calls at one site fill Barcode 1 and Barcode 2 of a
    // single row. With BED start 9 and end 50, the expected offsets are min(20-9, 50-20) = 11 and
    // min(30-9, 50-30) = 20. The context columns hold five reference bases on each side of the
    // allele, e.g. CCTAA and AGAGT around the C at 20.
    run(0, "CombineVariantDetailsTask", vcfFiles, "vepVcfFile=" + vep, "combinedVariantsFile=" + combined,
        "samplesFile=" + file("s.txt", "ID\tSample\tPatient\tSample type\nBC01\tS1\tP1\tTumour\nBC02\tS1\tP1\tTumour\n"
            + "BC03\tS2\tP1\tNormal\n"),
        "targetIntervalsFile=" + file("t.bed", "chr1\t9\t50\tA1\n"), "addIGVExcelHyperlinks=true",
        "referenceSequenceFile=" + file("ref.fa", ">chr1\nCCGTAATGCCTTTCCCTAACAGAGTTTTTCGAACTCGTGTTGTCGAGCGACGGAATTAGA\n"));
    assertEquals("Patient\tSample\tBarcode 1\tBarcode 2\tVariant type/consequence\tSymbol (Gene ID)\tcDNA effect\tProtein effect\tCodons\tChromosome\tPosition\tRef\tAlt\tIGV links\tConfidence\tAllele fraction 1\tAllele fraction 2\tDepth 1\tDepth 2\tFilter 1\tFilter 2\tQuality 1\tQuality 2\tAmplicon\tPubMed\tGene\tExon\tIntron\tExisting variation\tSIFT\tPolyPhen\tClinical significance\tGMAF\tOffset from primer end\tSample type\tIndel length\t5' context\tAlleles\t3' context\n"
        + "P1\tS1\tBC01\tBC02\tnonsynonymous\tBRAF\tc.1799T>A\tp.V600E\t\tchr1\t20\tC\tT\t=hyperlink(\"http://localhost:60151/goto?locus=chr1:20\", \"IGV\")\tmedium\t0.250\t0.300\t200\t50\tpass\tpass\t55\t40\tA1\t20619739, 19001320\t\t15 of 18\t\t\t\t\t\t\t11\tTumour\t\tCCTAA\tC/T\tAGAGT\n"
        + "P1\tS2\tBC03\t\tnonsynonymous\tBRAF\tc.1799T>A\tp.V600E\t\tchr1\t20\tC\tT\t=hyperlink(\"http://localhost:60151/goto?locus=chr1:20\", \"IGV\")\thigh\t1.000\t\t300\t\tpass\t\t99\t\tA1\t20619739, 19001320\t\t15 of 18\t\t\t\t\t\t\t11\tNormal\t\tCCTAA\tC/T\tAGAGT\n"
        + "P1\tS1\tBC01\tBC02\tframeshift\tBRAF\tc.10del\tp.R4*\t\tchr1\t30\tCG\tC\t=hyperlink(\"http://localhost:60151/goto?locus=chr1:30\", \"IGV\")\tlow\t\t0.167\t\t120\tno call\tLowQual\t\t12\tA1\t\t\t\t3 of 4\t\t\t\t\t\t20\tTumour\t-1\tTTTTT\tCG/C\tAACTC\n", read(combined));

    // A passing call without DP has no depth and counts as low.
    run(0, "CombineVariantDetailsTask", "vcfFiles=" + file("4.vcf", header + "BC04\n" + snv + "50\tPASS\tAmplicon=A1\tGT\t0/1\n"),
        "vepVcfFile=" + vep, "combinedVariantsFile=" + combined,
        "samplesFile=" + file("s4.txt", "ID\nBC04\n"), "targetIntervalsFile=" + file("t.bed", "chr1\t9\t50\tA1\n"));
    // The samples file has only an ID column and no reference or hyperlink option is given, so
    // lines[1], the only data row, starts with the barcode.
    String[] lines = read(combined).split("\n");
    assertEquals("BC04\tnonsynonymous\tBRAF\tc.1799T>A\tp.V600E\t\tchr1\t20\tC\tT\tlow\t\t\tpass\t50\tA1\t20619739, 19001320\t\t15 of 18\t\t\t\t\t\t\t11\t", lines[1]);
  }

  @Test
  public void mergesVcfFiles() throws Exception
  {
    File merged = new File(folder.getRoot(), "m.vcf");
    // The first file's #CHROM line is short and the second file has no header. The expected output
    // has the full 8-column header, "." for ID, QUAL, FILTER and INFO, and the duplicate chr1 5 C
    // T once.
    run(0, "MergeVcfFilesTask", "mergedVcfFile=" + merged, "vcfFiles="
        + file("1.vcf", "##fileformat=VCFv4.1\n#CHROM\n2\t10\trs1\tA\tG\t50\nchr1\t5\t.\tC\tT\n") + ","
        + file("2.vcf", "chr1\t5\tx\tC\tT\t9\n"));
    assertEquals("##fileformat=VCFv4.1\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\n"
        + "2\t10\t.\tA\tG\t.\t.\t.\nchr1\t5\t.\tC\tT\t.\t.\t.\n", read(merged));
  }

  @Test
  public void selectsVariantCaller() throws Exception
  {
    // The variantCaller value picks a listed subtask whatever its case, and that subtask is
    // printed with the --var values. A caller not listed in --subtasks gives exit code 1 and no
    // output.
    assertEquals("run VarDict: id=r1\n",
        run(0, "VariantCallerSelectionTask", "--var", "id=r1", "--subtasks", "GATK,VarDict", "variantCaller=vardict"));
    assertEquals("", run(1, "VariantCallerSelectionTask", "--subtasks", "GATK", "variantCaller=vardict"));
  }

  @Test
  public void createsReportWithR() throws Exception
  {
    // The script writes its first argument, the line counts of arguments 2 to 5, then arguments 7
    // and 8, into the file named by argument 6. The report therefore records the order in which
    // the task passes its arguments.
    File script = file("r.R", "a <- commandArgs(trailingOnly = TRUE)\n"
        + "writeLines(c(a[1], sapply(a[2:5], function(f) length(readLines(f))), a[7], a[8]), a[6])\n");
    File report = new File(folder.getRoot(), "report.txt");
    run(0, "CreateAlignmentCoverageReportTask", "scriptFile=" + script, "title=My run",
        "alignmentMetricsFile=" + file("1", "a\n"), "targetCoverageMetricsFile=" + file("2", "a\nb\n"),
        "ampliconCoverageMetricsFile=" + file("3", ""), "mergedMetricsFile=" + script, "reportFile=" + report,
        "tempDir=" + folder.getRoot(), "samplesFile=s.txt");
    // The counts are 1, 2, 0 and 2, because the two-line script file doubles as the merged metrics
    // file.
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
