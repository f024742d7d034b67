// Stand-in for the platform's workbook reader: reads an xlsx/xls workbook with Apache POI and hands its rows' cell texts to a SheetHandler.
package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ExcelReader {
    /** Reads every sheet in order; cell texts are as shown (numbers as formatted, dates as yyyy-MM-dd, formulas evaluated), trimmed. */
    public void read(InputStream in, SheetHandler handler) throws IOException {
        try (Workbook workbook = WorkbookFactory.create(in)) {
            DataFormatter formatter = new DataFormatter(Locale.ROOT);
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
                Sheet sheet = workbook.getSheetAt(s);
                handler.startSheet(s, sheet.getSheetName());
                int last = 0;
                for (Row row : sheet) {
                    List<String> cells = new ArrayList<>();
                    boolean blank = true;
                    for (int c = 0; c < row.getLastCellNum(); c++) {
                        String text = text(row.getCell(c), formatter, evaluator);
                        blank &= text.isEmpty();
                        cells.add(text);
                    }
                    if (!blank) {
                        handler.handleRow(row.getRowNum() + 1, cells);
                        last = row.getRowNum() + 1;
                    }
                }
                handler.endSheet(last);
            }
            handler.endDocument();
        }
    }

    private static String text(Cell cell, DataFormatter formatter, FormulaEvaluator evaluator) {
        if (cell == null) {
            return "";
        }
        CellType type = cell.getCellType() == CellType.FORMULA ? evaluator.evaluateFormulaCell(cell) : cell.getCellType();
        if (type == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)) {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(cell.getDateCellValue());
        }
        return formatter.formatCellValue(cell, evaluator).trim();
    }
}
