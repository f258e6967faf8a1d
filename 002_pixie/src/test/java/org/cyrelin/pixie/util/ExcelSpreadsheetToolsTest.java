/*
 * Checks two spreadsheet tools by reading their output workbooks back with POI. The first turns
 * tab-separated files into one sheet per input, with typed cells and a frozen top row. The second
 * inserts a browser hyperlink column into an existing workbook and is run on both .xls and .xlsx
 * inputs, writing once to the same format and once to the other. WorkbookFactory opens either
 * format, so the same assertions serve both.
 */
package org.cyrelin.pixie.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExcelSpreadsheetToolsTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void createsWorkbookWithOneSheetPerInput() throws Exception {
        File variants = folder.newFile("t.tsv");
        Files.write(variants.toPath(), ("chrom\tstart\tok\tlink\n"
            + "chr1\t1000\ttrue\t=hyperlink(\"http://x.org/a\",\"A\")\nchr2\t\tFALSE\n").getBytes(StandardCharsets.UTF_8));
        File other = folder.newFile("u.tsv");
        Files.write(other.toPath(), "a\tb\n".getBytes(StandardCharsets.UTF_8));
        File output = new File(folder.getRoot(), "t.xlsx");

        int status = new CreateExcelSpreadsheet().instanceMain(new String[] {
            "INPUT=" + variants, "INPUT=" + other, "SHEET_NAME=vars", "OUTPUT=" + output, "FREEZE_TOP_ROW=true", "QUIET=true" });

        assertEquals(0, status);
        Workbook workbook = WorkbookFactory.create(output);
        // SHEET_NAME names only the first sheet; the second input's sheet is expected to take its
        // file name.
        assertEquals("u.tsv", workbook.getSheetAt(1).getSheetName());
        Sheet sheet = workbook.getSheet("vars");
        // A split position of 1 means one frozen row, the header.
        assertEquals(1, sheet.getPaneInformation().getHorizontalSplitPosition());
        Row row = sheet.getRow(1);
        // The text 1000 and true come back as numeric and boolean cells, and the hyperlink formula
        // as its label A with the link attached.
        assertEquals(1000.0, row.getCell(1).getNumericCellValue(), 0.0);
        assertTrue(row.getCell(2).getBooleanCellValue());
        assertEquals("A", row.getCell(3).getStringCellValue());
        assertEquals("http://x.org/a", row.getCell(3).getHyperlink().getAddress());
        // An empty field leaves no cell at all rather than an empty one.
        assertNull(sheet.getRow(2).getCell(1));
        assertEquals(false, sheet.getRow(2).getCell(2).getBooleanCellValue());
    }

    @Test
    public void insertsBrowserLinkColumnKeepingStylesAndFormulas() throws Exception {
        for (String name : new String[] { "in.xlsx", "in.xls" }) {
            // The extension picks the POI workbook class, so each input file is written in the
            // format its name says.
            Workbook input = name.endsWith(".xls") ? new HSSFWorkbook() : new XSSFWorkbook();
            Sheet sheet = input.createSheet("s");
            Row row = sheet.createRow(0);
            row.createCell(0).setCellValue("chrom");
            row.createCell(1).setCellValue("start");
            row.createCell(2).setCellValue("end");
            row = sheet.createRow(1);
            row.createCell(0).setCellValue("chr3");
            row.createCell(1).setCellValue(1000);
            row.createCell(2).setCellValue("2000");
            // Column D holds a formula so the test can see it survive the column insert.
            row.createCell(3).setCellFormula("B2*2");
            CellStyle bold = input.createCellStyle();
            Font font = input.createFont();
            font.setBold(true);
            bold.setFont(font);
            row.getCell(0).setCellStyle(bold);
            // Row 3 has no start and row 4 has NA as start, so neither should get a link.
            sheet.createRow(2).createCell(0).setCellValue("chr4");
            row = sheet.createRow(3);
            row.createCell(0).setCellValue("chr5");
            row.createCell(1).setCellValue("NA");
            File inputFile = new File(folder.getRoot(), name);
            OutputStream stream = new FileOutputStream(inputFile);
            input.write(stream);
            stream.close();
            File output = new File(folder.getRoot(), "out-" + name);

            // URL_COLUMN=2 puts the link column at index 1, pushing start to index 2 and the
            // formula to index 4. END_COLUMN=3 refers to the end column, whose value 2000 is
            // stored as text.
            int status = new AddBrowserHyperlinksToExcelSpreadsheet().instanceMain(new String[] {
                "INPUT=" + inputFile, "OUTPUT=" + output, "END_COLUMN=3", "URL_COLUMN=2", "PADDING=10", "QUIET=true" });

            assertEquals(name, 0, status);
            Workbook workbook = WorkbookFactory.create(output);
            Sheet result = workbook.getSheetAt(0);
            assertEquals("Browser hyperlink", result.getRow(0).getCell(1).getStringCellValue());
            assertEquals("start", result.getRow(0).getCell(2).getStringCellValue());
            row = result.getRow(1);
            assertEquals("View", row.getCell(1).getStringCellValue());
            // Start 1000 and end 2000, padded by 10 on each side, give 990-2010 in the expected
            // link.
            assertEquals("http://localhost:60151/goto?locus=chr3:990-2010", row.getCell(1).getHyperlink().getAddress());
            // The bold font of the first cell is expected to survive when input and output share a
            // format.
            assertTrue(name, workbook.getFontAt(row.getCell(0).getCellStyle().getFontIndex()).getBold());
            // The formula text is expected as written, though its cell moved one column right.
            assertEquals(name, "B2*2", row.getCell(4).getCellFormula());
            assertNull(result.getRow(2).getCell(1).getHyperlink());
            assertNull(result.getRow(3).getCell(1).getHyperlink());

            // Across .xls and .xlsx the styles stay behind, but the cells and links are written.
            File other = new File(folder.getRoot(), name.endsWith(".xls") ? "other.xlsx" : "other.xls");
            assertEquals(name, 0, new AddBrowserHyperlinksToExcelSpreadsheet().instanceMain(new String[] {
                "INPUT=" + inputFile, "OUTPUT=" + other, "END_COLUMN=3", "URL_COLUMN=2", "QUIET=true" }));
            row = WorkbookFactory.create(other).getSheetAt(0).getRow(1);
            // Without PADDING the locus is the unpadded 1000-2000.
            assertEquals("http://localhost:60151/goto?locus=chr3:1000-2000", row.getCell(1).getHyperlink().getAddress());
            assertEquals(name, "B2*2", row.getCell(4).getCellFormula());
        }
    }
}
