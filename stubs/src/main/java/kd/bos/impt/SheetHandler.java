// Stand-in for the platform's workbook reading callback: hears each sheet, each non-blank row and the end, as ExcelReader reads.
package kd.bos.impt;

import java.util.List;

public interface SheetHandler {
    void startSheet(int sheetIndex, String sheetName);

    /** A row that is not blank: its number from 1 and its cells' texts by column ("" for a blank cell). */
    void handleRow(int rowNum, List<String> cells);

    /** The sheet ended; lastRowNum is the number of its last non-blank row (0 when it has none). */
    void endSheet(int lastRowNum);

    void endDocument();
}
