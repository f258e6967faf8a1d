/*
 * Copies every sheet of an input spreadsheet into a new workbook and, on chosen sheets, inserts a
 * column whose cells link to a genome browser URL built from each row's chromosome, start and end
 * cells. The output format follows the output file extension: .xls gives an HSSF workbook,
 * anything else a streaming XLSX workbook. Cells at or right of the insertion point shift one
 * column right, and each input cell style is cloned once into the output and cached in the styles
 * map. The header row gets the column title and, optionally, a frozen pane and an AutoFilter.
 */
package org.cyrelin.pixie.util;

import htsjdk.samtools.util.IOUtil;
import htsjdk.samtools.util.Log;
import htsjdk.samtools.util.RuntimeIOException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import picard.cmdline.Option;
import picard.cmdline.Usage;

/**
 * Adds a browser hyperlink column to an Excel spreadsheet.
 *
 */
public class AddBrowserHyperlinksToExcelSpreadsheet extends CommandLineProgram
{
    private static final Log log = Log.getInstance(AddBrowserHyperlinksToExcelSpreadsheet.class);
    @Usage
    public String USAGE = getStandardUsagePreamble() + "Adds genome browser hyperlinks to an Excel spreadsheet using genomic coordinates " + "extracted from specified columns.\n";
    @Option(shortName = "I", doc = "Excel spreadsheet to add browser hyperlinks to.")
    public File INPUT;
    @Option(doc = "Excel spreadsheet to be created if not overwriting the existing spreadsheet.")
    public File OUTPUT;
    /**
     * "ALL" selects every sheet, and an empty list selects only the sheet at index 0.
     */
    @Option(doc = "Name of worksheet to add hyperlinks to (defaults to first, can specify ALL).", optional = true)
    public List<String> SHEET_NAME = new ArrayList<>();
    /**
     * Column options are 1-based; run subtracts 1 before reading cells.
     */
    @Option(doc = "The column containing the chromosome (or contig/reference sequence).")
    public int CHROM_COLUMN = 1;
    @Option(doc = "The column containing the start position.")
    public int START_COLUMN = 2;
    /**
     * With 0 the end cell is never read and the end equals the start before padding.
     */
    @Option(doc = "The column containing the end position (or set to 0 to only use start column).")
    public int END_COLUMN = 0;
    /**
     * 0 becomes index -1, which run replaces with one past the widest row so the column is
     * appended on the right.
     */
    @Option(doc = "The index of the column at which to insert the URL column (a value of 0 can be used to create right-most column).")
    public int URL_COLUMN = 0;
    /**
     * Each literal CHROM, START and END in the template is replaced, every occurrence, in that
     * order.
     */
    @Option(doc = "The URL for the hyperlink with placeholders (CHROM, START and END) that will be substituted with cell values.")
    public String URL_TEMPLATE = "http://localhost:60151/goto?locus=CHROM:START-END";
    @Option(doc = "The browser URL column header.")
    public String URL_COLUMN_HEADER = "Browser hyperlink";
    @Option(doc = "The browser URL cell label.")
    public String URL_LABEL = "View";
    /**
     * Subtracted from the start and added to the end, so start 1000 with padding 50 and no end
     * column gives START 950 and END 1050.
     */
    @Option(doc = "The amount of padding on the range specified by the start and end columns.")
    public int PADDING = 0;
    /**
     * 1-based; 0 gives index -1, which no row number matches, so no row is treated as a header.
     */
    @Option(doc = "The header row number (set to 0 if there is no header).")
    public int HEADER_ROW = 1;
    @Option(doc = "Set to freeze the header row.")
    public boolean FREEZE_HEADER_ROW = false;
    @Option(doc = "Set to turn AutoFilter on.")
    public boolean AUTO_FILTER = false;

    public static void main(String[] args)
    {
        new AddBrowserHyperlinksToExcelSpreadsheet().instanceMainWithExit(args);
    }

    @Override
    protected int run()
    {
        IOUtil.assertFileIsReadable(INPUT);
        IOUtil.assertFileIsWritable(OUTPUT);
        try
        {
            // Opened read-only, so closing it leaves the input file as it was.
            final Workbook inputWorkbook = WorkbookFactory.create(INPUT, null, true);
            Workbook outputWorkbook = null;
            // The check ignores case, so "out.XLS" gives HSSF, while ".xlsx" or any other name
            // gives the streaming SXSSF workbook.
            if (OUTPUT.getName().toLowerCase().endsWith(".xls"))
                outputWorkbook = new HSSFWorkbook();
            else
                outputWorkbook = new SXSSFWorkbook();
            // One style is shared by all link cells of the output workbook, since styles belong to
            // a workbook.
            final CellStyle hyperlinkStyle = outputWorkbook.createCellStyle();
            final Font hyperlinkFont = outputWorkbook.createFont();
            hyperlinkFont.setUnderline(Font.U_SINGLE);
            hyperlinkFont.setColor(IndexedColors.BLUE.getIndex());
            hyperlinkStyle.setFont(hyperlinkFont);
            final int headerRowIndex = HEADER_ROW - 1;
            for (int i = 0; i < inputWorkbook.getNumberOfSheets(); ++i)
            {
                final Sheet inputSheet = inputWorkbook.getSheetAt(i);
                final String sheetName = inputSheet.getSheetName();
                // Decides per sheet; sheets not selected are copied with columns unchanged.
                final boolean insertUrlColumn = SHEET_NAME.contains("ALL") || SHEET_NAME.contains(sheetName) || (SHEET_NAME.isEmpty() && i == 0);
                final Sheet outputSheet = outputWorkbook.createSheet(sheetName);
                // With URL_COLUMN 3 the link column is index 2 and cells at indices 2 and up move
                // to 3 and up; with 0 and cells A to E the widest row gives 5, so the link goes in
                // column F.
                int urlColumnIndex = URL_COLUMN - 1;
                if (insertUrlColumn && urlColumnIndex < 0)
                    urlColumnIndex = getLastColumnNum(inputSheet);
                for (Row inputRow : inputSheet)
                {
                    final int rowIndex = inputRow.getRowNum();
                    // Keeps the input row number, so gaps between defined rows are preserved.
                    final Row outputRow = outputSheet.createRow(rowIndex);
                    for (Cell inputCell : inputRow)
                    {
                        int index = inputCell.getColumnIndex();
                        // Shifting here leaves urlColumnIndex free for the link cell created after
                        // the loop.
                        if (insertUrlColumn && index >= urlColumnIndex)
                            ++index;
                        final Cell outputCell = outputRow.createCell(index);
                        copyCell(inputCell, outputCell);
                    }
                    if (insertUrlColumn)
                    {
                        // Created for every row of a selected sheet, including rows skipped below,
                        // which is why those keep an empty cell.
                        final Cell outputCell = outputRow.createCell(urlColumnIndex);
                        if (rowIndex == headerRowIndex)
                        {
                            outputCell.setCellValue(URL_COLUMN_HEADER);
                            // Freezes all rows above index HEADER_ROW, that is the header and
                            // anything above it.
                            if (FREEZE_HEADER_ROW && HEADER_ROW > 0)
                                outputSheet.createFreezePane(0, HEADER_ROW, 0, HEADER_ROW);
                            if (AUTO_FILTER)
                                outputSheet.setAutoFilter(new CellRangeAddress(headerRowIndex, headerRowIndex, 0, outputRow.getLastCellNum() - 1));
                        }
                        else
                        {
                            // Made before the checks, so a skipped row just drops it.
                            final Hyperlink link = outputWorkbook.getCreationHelper().createHyperlink(Hyperlink.LINK_URL);
                            final Cell chromCell = inputRow.getCell(CHROM_COLUMN - 1);
                            // Rows missing a chromosome, start or (when used) end cell, or whose
                            // start or end is not an integer, keep an empty link cell with no link.
                            if (chromCell == null)
                                continue;
                            // A numeric chromosome cell yields Double.toString text, so a value of
                            // 1 becomes "1.0" in the URL.
                            final String chrom = getCellValue(chromCell);
                            String url = URL_TEMPLATE.replace("CHROM", chrom);
                            final Cell startCell = inputRow.getCell(START_COLUMN - 1);
                            if (startCell == null)
                                continue;
                            Integer start = getIntegerCellValue(startCell);
                            if (start == null)
                                continue;
                            // Copied before padding so the end falls back to the unpadded start
                            // when no end column is used.
                            Integer end = start;
                            start -= PADDING;
                            url = url.replace("START", start.toString());
                            if (END_COLUMN > 0)
                            {
                                final Cell endCell = inputRow.getCell(END_COLUMN - 1);
                                if (endCell == null)
                                    continue;
                                end = getIntegerCellValue(endCell);
                                if (end == null)
                                    continue;
                            }
                            // Padding is added to whichever end was chosen, from the end column or
                            // the start.
                            end += PADDING;
                            url = url.replace("END", end.toString());
                            link.setAddress(url);
                            outputCell.setHyperlink(link);
                            outputCell.setCellValue(URL_LABEL);
                            outputCell.setCellStyle(hyperlinkStyle);
                        }
                    }
                }
            }
            // All sheets are built in memory or in the streaming buffer first and only written
            // once every row is done.
            FileOutputStream os = new FileOutputStream(OUTPUT);
            outputWorkbook.write(os);
            os.close();
            inputWorkbook.close();
            // SXSSFWorkbook.dispose deletes the temporary files the streaming workbook keeps,
            // while HSSF only needs close.
            if (outputWorkbook instanceof HSSFWorkbook)
                outputWorkbook.close();
            else if (outputWorkbook instanceof SXSSFWorkbook)
                ((SXSSFWorkbook)outputWorkbook).dispose();
            return 0;
        }
        catch (IOException e)
        {
            throw new RuntimeIOException(e);
        }
        catch (InvalidFormatException e)
        {
            // An unreadable workbook format ends the run with exit code 1 instead of an exception.
            log.error("Invalid format for "+INPUT.getName());
            return 1;
        }
    }

    /**
     * Numeric cells are cast, so 12.9 becomes 12; string cells must parse as a plain integer, so "
     * 12" or "12.0" gives null, as do formula, blank and other types.
     */
    private Integer getIntegerCellValue(final Cell cell)
    {
        if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC)
            return (int)cell.getNumericCellValue();
        if (cell.getCellType() == Cell.CELL_TYPE_STRING)
        {
            try
            {
                return Integer.parseInt(cell.getStringCellValue());
            }
            catch (NumberFormatException e)
            {
            }
        }
        log.error("Cell does not contain integer value");
        return null;
    }

    /**
     * Formula, blank and error cells all give "", so a template would get an empty chromosome.
     */
    private String getCellValue(final Cell cell)
    {
        switch (cell.getCellType())
        {
            case Cell.CELL_TYPE_NUMERIC:
                return Double.toString(cell.getNumericCellValue());
            case Cell.CELL_TYPE_STRING:
                return cell.getStringCellValue();
            case Cell.CELL_TYPE_BOOLEAN:
                return Boolean.toString(cell.getBooleanCellValue());
            default:
                return "";
        }
    }

    /**
     * getLastCellNum is one past the last cell index and -1 for an empty row, so starting at 0
     * keeps the result at least 0.
     */
    private int getLastColumnNum(final Sheet sheet)
    {
        int lastCellNum = 0;
        for (Row row : sheet)
            lastCellNum = Math.max(lastCellNum, row.getLastCellNum());
        return lastCellNum;
    }

    private void copyCell(final Cell fromCell, final Cell toCell)
    {
        final int type = fromCell.getCellType();
        // The type is set first so the value setters below match the copied type.
        toCell.setCellType(type);
        final Hyperlink fromLink = fromCell.getHyperlink();
        if (fromLink != null)
        {
            // A hyperlink belongs to its workbook, so a new one of the same type and address is
            // made in the output.
            final Hyperlink toLink = toCell.getSheet().getWorkbook().getCreationHelper().createHyperlink(fromLink.getType());
            toLink.setAddress(fromLink.getAddress());
            toCell.setHyperlink(toLink);
        }
        switch (type)
        {
            case Cell.CELL_TYPE_STRING:
                toCell.setCellValue(fromCell.getStringCellValue());
                break;
            case Cell.CELL_TYPE_NUMERIC:
                toCell.setCellValue(fromCell.getNumericCellValue());
                break;
            case Cell.CELL_TYPE_BLANK:
                break;
            case Cell.CELL_TYPE_BOOLEAN:
                toCell.setCellValue(fromCell.getBooleanCellValue());
                break;
            case Cell.CELL_TYPE_ERROR:
                toCell.setCellErrorValue(fromCell.getErrorCellValue());
                break;
            case Cell.CELL_TYPE_FORMULA:
                // Only the formula text is copied; no cached result is carried over.
                toCell.setCellFormula(fromCell.getCellFormula());
                break;
        }
        // A style belongs to its workbook, so each input style is cloned once into the output. POI
        // clones only within one format, so across .xls and .xlsx the cell keeps the default style.
        if ((fromCell instanceof HSSFCell) != (toCell instanceof HSSFCell))
            return;
        // Keyed by the input style index, which is unique within the single input workbook read
        // per run.
        CellStyle toStyle = styles.get(fromCell.getCellStyle().getIndex());
        if (toStyle == null)
        {
            toStyle = toCell.getSheet().getWorkbook().createCellStyle();
            toStyle.cloneStyleFrom(fromCell.getCellStyle());
            styles.put(fromCell.getCellStyle().getIndex(), toStyle);
        }
        toCell.setCellStyle(toStyle);
    }

    /**
     * Shared across all sheets of one run, so a style used on several sheets is cloned only once.
     */
    private final Map<Short, CellStyle> styles = new HashMap<>();
}
