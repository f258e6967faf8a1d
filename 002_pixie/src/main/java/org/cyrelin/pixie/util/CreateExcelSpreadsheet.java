/*
 * Converts one or more delimited text files into a single Excel workbook, with one sheet per input
 * in input order. run picks the legacy .xls format when the output name ends in .xls and the
 * streaming workbook otherwise. It then calls createSheet for each file and finally writes and
 * releases the workbook. createSheet turns each line into a row and each non-empty field into a
 * cell typed as a number, boolean, hyperlink or text. The hyperlink style is created once and
 * shared through a field.
 */
package org.cyrelin.pixie.util;

import htsjdk.samtools.util.IOUtil;
import htsjdk.samtools.util.Log;
import htsjdk.samtools.util.RuntimeIOException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import picard.cmdline.Option;
import picard.cmdline.StandardOptionDefinitions;
import picard.cmdline.Usage;

/**
 * Creates an Excel spreadsheet from a tab-delimited file using Apache POI.
 * 
 * @see https://poi.apache.org/
 */
public class CreateExcelSpreadsheet
	extends CommandLineProgram
{
    private static final Log log = Log.getInstance(CreateExcelSpreadsheet.class);
    
    /**
     * The base class's getUsage returns this text, and it is printed ahead of the parser's help.
     */
    @Usage
	public String USAGE =
		getStandardUsagePreamble() +
		"Creates an Excel spreadsheet from a tab-delimited file.\n";

	@Option(shortName=StandardOptionDefinitions.INPUT_SHORT_NAME, doc="Tab-delimited input file.", minElements=1)
    public List<File> INPUT = new ArrayList<>();
	
	@Option(doc="Excel workbook to be created.")
    public File OUTPUT;
	
	/**
	 * Names are matched to inputs by position, and inputs beyond the last name use their file
	 * name.
	 */
	@Option(doc="Name of worksheet.", optional=true)
    public List<String> SHEET_NAME = new ArrayList<>();

	@Option(doc="Set to freeze the top row.")
	public boolean FREEZE_TOP_ROW = false;

	@Option(doc="Set to turn AutoFilter on.")
	public boolean AUTO_FILTER = false;

	/**
	 * Passed to String.split, so it is read as a regular expression and characters such as '.' or
	 * '|' need escaping.
	 */
	@Option(doc = "The column delimiter")
    public String DELIMITER = "\t";

    
    public static void main(String[] args) {
		new CreateExcelSpreadsheet().instanceMainWithExit(args);
	}
    
	
	@Override
	protected int run()
	{
		for (File file : INPUT) {
			IOUtil.assertFileIsReadable(file);
		}

		IOUtil.assertFileIsWritable(OUTPUT);
		
		try {
			Workbook workbook;
			
			// The test ignores case, so out.XLS also gets the legacy format, while out.xlsx or a
			// name with no extension gets the streaming one.
			if (OUTPUT.getName().toLowerCase().endsWith(".xls")) {
				workbook = new HSSFWorkbook();
			} else {
				workbook = new SXSSFWorkbook();
			}

			for (int i = 0; i < INPUT.size(); i++) {
				File file = INPUT.get(i);
	            
				log.info("Processing " + file.getName());

				String name = null;
				
				if (i < SHEET_NAME.size()) {
					name = SHEET_NAME.get(i);
				}
				
				createSheet(workbook, file, name);
			}
			
			FileOutputStream outputStream = new FileOutputStream(OUTPUT);
			try {
				workbook.write(outputStream);
			} finally {
				// The stream is closed first. The streaming workbook is then disposed, which
				// removes the temporary files it keeps while rows are added.
				outputStream.close();

				if (workbook instanceof HSSFWorkbook) {
					workbook.close();
				} else if (workbook instanceof SXSSFWorkbook) {
					((SXSSFWorkbook) workbook).dispose();
				}
			}

		} catch (IOException e) {
			throw new RuntimeIOException(e);
		}
		
		return 0;		
	}

	public void createSheet(Workbook workbook, File file, String name) throws IOException {
		BufferedReader reader = IOUtil.openFileForBufferedReading(file);
		try {
			if (name == null) {
				name = file.getName();
			}

			// Replaces characters that Excel forbids in sheet names and shortens names longer than
			// 31 characters.
			name = WorkbookUtil.createSafeSheetName(name);
		
			CreationHelper creationHelper = workbook.getCreationHelper();
		
			Sheet sheet = workbook.createSheet(name);

			String line = null;
			int rowNumber = 0;

			while ((line = reader.readLine()) != null) {
				Row row = sheet.createRow(rowNumber);

				// The limit of -1 keeps trailing empty fields, so "a\t\t" yields three values.
				// Empty fields create no cell, which leaves a gap so later values keep their
				// column index.
				String[] values = line.split(DELIMITER, -1);
			
				for (int i = 0; i < values.length; i++) {
					String value = values[i];
				
					if (!value.isEmpty()) {
						Cell cell = row.createCell(i);
	
						try {
							// Anything Double.parseDouble accepts becomes a number, including 1e3,
							// NaN and values padded with spaces.
							cell.setCellValue(Double.parseDouble(value));
						} catch (NumberFormatException e) {
							// true and false are matched in any letter case.
							if (value.toLowerCase().equals("false") || value.toLowerCase().equals("true")) {
								cell.setCellValue(Boolean.parseBoolean(value));
							} else if (value.startsWith("=hyperlink(") && value.endsWith(")")) {
								String[] hyperlinkValues = value.replaceFirst("=hyperlink\\(", "")
									.replaceFirst("\\)$", "").replaceAll("\"", "").split(",");
								if (hyperlinkValues.length >= 1) {
									Hyperlink link = creationHelper.createHyperlink(Hyperlink.LINK_URL);
									link.setAddress(hyperlinkValues[0].trim());
									// With only an address, the cell keeps the link but gets no
									// displayed value.
									if (hyperlinkValues.length >= 2) {
										cell.setCellValue(hyperlinkValues[1].trim());
									}
									cell.setHyperlink(link);
									cell.setCellStyle(getHyperlinkStyle(workbook));
								}
							} else {
								cell.setCellValue(value);
							}
						}
					}
				}

				// This runs after the first row is filled, so the autofilter range can use that
				// row's cell count.
				if (rowNumber == 0) {
					if (FREEZE_TOP_ROW) {
						// Freezes no columns and one row, with the scrolling part starting at row
						// 1.
						sheet.createFreezePane(0, 1, 0, 1);
					}

					if (AUTO_FILTER) {
						// getLastCellNum is one past the last cell, so a header of 5 fields filters
						// columns 0 to 4. An empty first line has no cells (-1) and filters column 0.
						sheet.setAutoFilter(new CellRangeAddress(0, 0, 0, Math.max(sheet.getRow(0).getLastCellNum() - 1, 0)));
					}
				}
	
				++rowNumber;
			}
		} finally {
			// Also closes the file when the sheet cannot be created or a line cannot be read.
			reader.close();
		}
	}

	/**
	 * The cached style belongs to the workbook that first asks for it, so every link in a run
	 * shares one style instead of adding a new style for each cell.
	 */
	private CellStyle hyperlinkStyle = null;
	
    private CellStyle getHyperlinkStyle(Workbook workbook)
    {
    	if (hyperlinkStyle == null) {
	        hyperlinkStyle = workbook.createCellStyle();
	        Font hyperlinkFont = workbook.createFont();
	        hyperlinkFont.setUnderline(Font.U_SINGLE);
	        hyperlinkFont.setColor(IndexedColors.BLUE.getIndex());
	        hyperlinkStyle.setFont(hyperlinkFont);
    	}
        
        return hyperlinkStyle;
    }
}
