/*
 * Reads a tab-separated amplicon coverage metrics file and writes it out as a spreadsheet with one
 * row per dataset and one column per amplicon. The spreadsheet shades each cell whose coverage
 * falls below a threshold. execute builds the sample metadata, then calls readAmpliconCoverageFile
 * to get a dataset-to-amplicon-to-mean-coverage lookup, then hands both to
 * writeCoverageSpreadsheet. That lookup is the only data passed between the read and write steps,
 * so the setters must be called before execute. The workbook type is chosen from the output file's
 * extension.
 */
package org.cyrelin.workflow.ampliconseq;

import htsjdk.samtools.util.RuntimeIOException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.ComparisonOperator;
import org.apache.poi.ss.usermodel.ConditionalFormattingRule;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.PatternFormatting;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.SheetConditionalFormatting;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.cyrelin.ampliconseq.SampleMetadata;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.tasks.AbstractJavaTask;

public class CreateCoverageSpreadsheetTask extends AbstractJavaTask
{
  /**
   * Zero-based column indices in the metrics file. The first line of the file must carry the
   * matching header text in each of these columns.
   */
  private static final int DATASET_ID_COLUMN = 0;
  private static final String DATASET_ID_COLUMN_HEADER = "ID";
  
  private static final int AMPLICON_ID_COLUMN = 5;
  private static final String AMPLICON_ID_COLUMN_HEADER = "NAME";
  
  private static final int MEAN_COVERAGE_COLUMN = 6;
  private static final String MEAN_COVERAGE_COLUMN_HEADER = "MEAN_COVERAGE";
    
  
  private File samplesFile;

  private File ampliconCoverageMetricsFile;
  
  private File ampliconCoverageSpreadsheet;
  
  /**
   * Cells whose rounded mean coverage is below this value get shaded. The default is 100 unless
   * the setter is called.
   */
  private int coverageThreshold = 100;
  
  public File getSamplesFile()
  {
    return samplesFile;
  }

  public void setSamplesFile(File samplesFile)
  {
    this.samplesFile = samplesFile;
  }

  public File getAmpliconCoverageMetricsFile()
  {
    return ampliconCoverageMetricsFile;
  }

  public void setAmpliconCoverageMetricsFile(File ampliconCoverageMetricsFile)
  {
    this.ampliconCoverageMetricsFile = ampliconCoverageMetricsFile;
  }
  
  public File getAmpliconCoverageSpreadsheet()
  {
    return ampliconCoverageSpreadsheet;
  }

  public void setAmpliconCoverageSpreadsheet(File ampliconCoverageSpreadsheet)
  {
    this.ampliconCoverageSpreadsheet = ampliconCoverageSpreadsheet;
  }

  public int getCoverageThreshold()
  {
    return coverageThreshold;
  }

  public void setCoverageThreshold(int coverageThreshold)
  {
    this.coverageThreshold = coverageThreshold;
  }


  @Override
  public void execute(TaskMonitor taskMonitor) throws Throwable
  {
    // Used only to decide whether a Sample column is written and to fill it for each dataset.
    SampleMetadata sampleMetadata = new SampleMetadata(samplesFile);
    
    Map<String, Map<String, Float>> coverageLookup = readAmpliconCoverageFile(ampliconCoverageMetricsFile);
    
    writeCoverageSpreadsheet(ampliconCoverageSpreadsheet, sampleMetadata, coverageLookup);
  }

  
  
  /**
   * Runs the task against fixed relative paths and passes a null monitor, which execute never
   * reads.
   */
  public static void main(String[] args) throws Throwable
  {
    CreateCoverageSpreadsheetTask task = new CreateCoverageSpreadsheetTask();
    task.setSamplesFile(new File("SLX-8837/samples.txt"));
    task.setAmpliconCoverageMetricsFile(new File("SLX-8837/SLX-8837.amplicon_coverage_metrics.txt"));
    task.setAmpliconCoverageSpreadsheet(new File("SLX-8837/SLX-8837.amplicon_coverage.xlsx"));
    task.setCoverageThreshold(100);
    
    task.execute(null);
  }


  public Map<String, Map<String, Float>> readAmpliconCoverageFile(File coverageFile) throws IOException
  {
    Map<String, Map<String, Float>> coverageLookup = new HashMap<String, Map<String, Float>>();

    // The required field count is the largest column index plus one. With indices 0, 5 and 6 this
    // gives 7, so every line, the header included, needs at least 7 tab-separated fields.
    int minimumNumberOfColumns = Math.max(0, DATASET_ID_COLUMN);
    minimumNumberOfColumns = Math.max(minimumNumberOfColumns, AMPLICON_ID_COLUMN);
    minimumNumberOfColumns = Math.max(minimumNumberOfColumns, MEAN_COVERAGE_COLUMN);
    ++minimumNumberOfColumns;
    
    BufferedReader reader = new BufferedReader(new FileReader(coverageFile));

    try
    {
      String line = null;
      int lineNumber = 0;
      
      while (( line = reader.readLine()) != null)
      {
        ++lineNumber;
        
        // String.split drops trailing empty strings. A line whose last columns are empty can
        // therefore count fewer than 7 fields and fail the check below.
        String[] fields = line.split("\t");
        
        if (fields.length < minimumNumberOfColumns)
        {
          String message = "Line " + lineNumber + " of file " + coverageFile.getName() +
                           " has fewer fields or columns than expected";
          logger.error(message);
          throw new RuntimeException(message);
        }

        // Only the first line is treated as a header. Every later line, blank ones included, must
        // be a full data line.
        if (lineNumber == 1)
        {
          // First line should be a header, so only check the expected column headings.

          if (! (fields[DATASET_ID_COLUMN].equals(DATASET_ID_COLUMN_HEADER) &&
                 fields[AMPLICON_ID_COLUMN].equals(AMPLICON_ID_COLUMN_HEADER) &&
                 fields[MEAN_COVERAGE_COLUMN].equals(MEAN_COVERAGE_COLUMN_HEADER)))
          {
            String message = "Unexpected column headings in file " + coverageFile.getName();
            logger.error(message);
            throw new RuntimeException(message);
          }
        }
        else
        {
          String dataset = fields[DATASET_ID_COLUMN];
          
          // A dataset's inner map is created the first time its ID appears. A repeated
          // dataset/amplicon pair overwrites the earlier coverage with the later line's value.
          Map<String, Float> datasetCoverageLookup = coverageLookup.get(dataset);
          if (datasetCoverageLookup == null)
          {
            datasetCoverageLookup = new HashMap<String, Float>();
            coverageLookup.put(dataset, datasetCoverageLookup);
          }
          
          String amplicon = fields[AMPLICON_ID_COLUMN];
          
          try
          {
            float coverage = Float.parseFloat(fields[MEAN_COVERAGE_COLUMN]);
            datasetCoverageLookup.put(amplicon, coverage);
          }
          catch (NumberFormatException e)
          {
            String message = "Mean coverage at line " + lineNumber + " of file " + coverageFile.getName() +
                             " could not be converted into a number";
            logger.error(message);
            throw new RuntimeException(message, e);
          }
        }
      }
    }
    finally
    {
      // The reader is closed even when a short line, a bad header or an unparseable number throws.
      reader.close();
    }

    return coverageLookup;
  }

  /**
   * Dataset IDs are sorted as strings, so "10" comes before "2"; this order sets the row order.
   */
  private List<String> getDatasetIds(Map<String, Map<String, Float>> coverageLookup)
  {
    List<String> ids = new ArrayList<String>();
    ids.addAll(coverageLookup.keySet());
    Collections.sort(ids);
    return ids;
  }

  /**
   * Takes the union of amplicons seen in any dataset, sorted as strings, so every row has the same
   * columns. An amplicon missing for some dataset still gets a column in that row.
   */
  private List<String> getAmplicons(Map<String, Map<String, Float>> coverageLookup)
  {
    Set<String> ampliconSet = new HashSet<String>();

    for (Map<String, Float> datasetCoverageLookup : coverageLookup.values())
    {
      ampliconSet.addAll(datasetCoverageLookup.keySet());
    }

    List<String> ampliconList = new ArrayList<String>();

    ampliconList.addAll(ampliconSet);

    Collections.sort(ampliconList);

    return ampliconList;
  }

  public void writeCoverageSpreadsheet(File file,
                                       SampleMetadata sampleMetadata,
                                       Map<String, Map<String, Float>> coverageLookup)
  {
    List<String> datasets = getDatasetIds(coverageLookup);

    List<String> amplicons = getAmplicons(coverageLookup);

    try
    {
      Workbook outputWorkbook;
      
      // A case-insensitive ".xls" suffix gives the older binary format. Any other name, such as
      // ".xlsx", gets the streaming workbook.
      if (file.getName().toLowerCase().endsWith(".xls"))
      {
        outputWorkbook = new HSSFWorkbook();
      }
      else
      {
        outputWorkbook = new SXSSFWorkbook();
      }

      Sheet sheet = outputWorkbook.createSheet("Coverage");

      int rowNumber = 0;

      Row row = sheet.createRow(rowNumber);

      int columnNumber = 0;
      row.createCell(columnNumber).setCellValue("Barcode");

      // When the Sample field is populated, the amplicon columns shift right by one. The data
      // range computed below has to match that shift.
      boolean hasSampleName = sampleMetadata.isFieldPopulated("Sample");
      if (hasSampleName)
      {
        // Name is present in the metadata file, so create an additional column.
        ++columnNumber;
        row.createCell(columnNumber).setCellValue("Sample");
      }

      for (String amplicon : amplicons)
      {
        ++columnNumber;
        row.createCell(columnNumber).setCellValue(amplicon);
      }

      for (String dataset : datasets)
      {
        Map<String, Float> datasetCoverageLookup = coverageLookup.get(dataset);

        ++rowNumber;
        row = sheet.createRow(rowNumber);
        
        columnNumber = 0;
        row.createCell(columnNumber).setCellValue(dataset);

        if (hasSampleName)
        {
          ++columnNumber;

          // An empty sample value leaves the cell uncreated, so it stays blank rather than holding
          // an empty string.
          String sample = sampleMetadata.getValue(dataset, "Sample");

          if (!sample.isEmpty())
          {
            // Name field is present and populated, so set the value.
            row.createCell(columnNumber).setCellValue(sample);
          }
        }

        for (String amplicon : amplicons)
        {
          // An amplicon with no value for a dataset is written as 0, so with a positive threshold
          // it is always shaded.
          int coverage = 0;

          if (datasetCoverageLookup != null)
          {
            Float coverageValue = datasetCoverageLookup.get(amplicon);
            
            if (coverageValue != null)
            {
              // Math.round rounds half up. With a threshold of 100, 99.5 becomes 100 and stays
              // unshaded, while 99.4 becomes 99 and is shaded.
              coverage = Math.round(coverageValue);
            }
          }

          ++columnNumber;
          row.createCell(columnNumber).setCellValue(coverage);
        }
      }

      // Set the first row to be frozen so it's visible when scrolled.
      sheet.createFreezePane(0, 1, 0, 1);

      
      // Implement a conditional format to shade cell background if the value is less than
      // the coverage threshold.
      
      SheetConditionalFormatting conditionalFormatting = sheet.getSheetConditionalFormatting();

      // The threshold goes in as a formula string, and the rule compares each cell's numeric value
      // against it with less-than.
      ConditionalFormattingRule formattingRule = conditionalFormatting.createConditionalFormattingRule(
                                              ComparisonOperator.LT, Integer.toString(coverageThreshold));

      PatternFormatting fillPattern = formattingRule.createPatternFormatting();
      fillPattern.setFillBackgroundColor(IndexedColors.LIGHT_ORANGE.index);
      fillPattern.setFillPattern(PatternFormatting.SOLID_FOREGROUND);

      // Apply the conditional formatting to all the data cells of the spreadsheet
      // (ie. not header or sample name fields)
      int firstDataColumn = hasSampleName ? 2 : 1;
      // Row 0 is the header, so data rows run from 1 to the dataset count. For example, 3 datasets
      // with a sample column and 4 amplicons give rows 1-3 and columns 2-5. A header-only metrics
      // file gives no data cells and so no range.
      if (!datasets.isEmpty() && !amplicons.isEmpty())
      {
        CellRangeAddress cellRangeAddress = new CellRangeAddress(1, datasets.size(), firstDataColumn,
                                                                 firstDataColumn + amplicons.size() - 1);

        // The rule covers data cells only, so the Barcode and Sample columns are never shaded even
        // when they hold numbers.
        conditionalFormatting.addConditionalFormatting(new CellRangeAddress[]{ cellRangeAddress }, formattingRule);
      }
      
      
      // Finally write the contents to the spreadsheet file.
      FileOutputStream outputStream = new FileOutputStream(file);
      try
      {
        outputWorkbook.write(outputStream);
      }
      finally
      {
        // The stream is closed first, then the workbook is released. For the streaming workbook
        // that means dispose, which removes its temporary files.
        outputStream.close();
        
        
        // Close the output workbook.
        // This is very important for an SXSSF workbook because it creates temporary files which
        // need to be cleaned up using the call to dispose().
        if (outputWorkbook instanceof HSSFWorkbook)
        {
          outputWorkbook.close();
        }
        else if (outputWorkbook instanceof SXSSFWorkbook)
        {
          ((SXSSFWorkbook)outputWorkbook).dispose();
        }
      }
    }
    catch (IOException e)
    {
      // Any IOException from creating, writing or closing the file is rethrown unchecked, so
      // callers see it without a throws clause.
      throw new RuntimeIOException(e);
    }
  }
}
