/*
 * Imports position workbooks through Import.run into hbpm_positionhr and checks the stored rows:
 * current row, dated version, bill row and work role. The first test adds two positions with
 * import type new and then overrides one of them by number. The second test shows a row without an
 * admin org refused on its own while its neighbour is stored. Import errors are read from the
 * first file's logger and are keyed by the sheet row counted from 1.
 */
package kd.hr.homs.formplugin.web.position;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QFilter;
import standin.DataStore;
import standin.Import;

class PositionImportTest {
    /**
     * Column order of every workbook row: number, zh_CN name, admin org number, start date and job
     * level range.
     */
    private static final String[] KEYS = {"number", "name.zh_CN", "adminorg.number", "bsed", "joblevelrange"};

    @BeforeEach
    void reset() {
        DataStore.reset();
    }

    /** The position import template with the rows given (one cell per key), from row 5. */
    private static byte[] workbook(String[]... rows) throws IOException {
        // Rows 2 and 3 stay empty in place of the template's title rows, so data begins at index
        // 4.
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet("positions");
            sheet.createRow(0).createCell(0).setCellValue("hbpm_positionhr");
            Row keys = sheet.createRow(1);
            for (int c = 0; c < KEYS.length; c++) {
                keys.createCell(c).setCellValue(KEYS[c]);
                sheet.createRow(2);
                sheet.createRow(3);
            }
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(4 + r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            book.write(out);
            return out.toByteArray();
        }
    }

    private static List<DynamicObject> rows(String number, boolean current) {
        // Selects the current row (iscurrentversion 1) or the versions (0) for a number.
        return DataStore.select("hbpm_positionhr", new QFilter("number", "=", number), new QFilter("iscurrentversion", "=", current ? "1" : "0"));
    }

    private static ImportLogger logger(ImportContext ctx) {
        // Reads only the logger of the first uploaded file.
        return ctx.getLogger(ctx.getAllUrls().get(0));
    }

    @Test
    void aWorkbookBecomesPositionsAndUpdatesThem() throws IOException {
        // Levels L1 and L3 let the range L1-L3 resolve to low level 61 and high level 63.
        DataStore.insert("hbjm_joblevelhr", "id", 61L, "number", "L1", "name", "Level 1", "enable", "1");
        DataStore.insert("hbjm_joblevelhr", "id", 63L, "number", "L3", "name", "Level 3", "enable", "1");
        // The start date goes in as yyyy-MM-dd text for ten days back.
        String from = new java.text.SimpleDateFormat("yyyy-MM-dd").format(Positions.day(-10));
        ImportContext added = Import.run("hbpm_positionhr", workbook(
                new String[]{"P01", "Engineer", "100000", from, "L1-L3"},
                new String[]{"P02", "Tester", "100000", from, ""}), "new");
        // An empty log cache means no row was refused.
        assertTrue(logger(added).getLogCache().isEmpty());
        DynamicObject engineer = rows("P01", true).get(0);
        DynamicObject version = rows("P01", false).get(0);
        assertEquals(engineer.getLong("boid"), version.getLong("boid"));
        // The current row points at its version through sourcevid and shares its end date bsled.
        assertEquals(version.getLong("id"), engineer.getLong("sourcevid"));
        assertEquals("1", engineer.getString("datastatus"));
        assertEquals(version.getDate("bsled"), engineer.getDate("bsled"));
        assertEquals(100000L, engineer.getLong("org.id"));
        assertEquals(61L, engineer.getLong("lowjoblevel.id"));
        assertEquals(63L, engineer.getLong("highjoblevel.id"));
        assertTrue(engineer.getLong("workrole.id") != 0L);
        assertEquals(version.getLong("id"), DataStore.find("homs_positionbill", engineer.getLong("boid")).getLong("hisnewversion"));
        assertEquals(1, rows("P02", true).size());

        // The override row carries only the number and a new name.
        ImportContext updated = Import.run("hbpm_positionhr", workbook(new String[]{"P01", "Senior engineer", "", "", ""}), "override");
        assertTrue(logger(updated).getLogCache().isEmpty());
        assertEquals("Senior engineer", rows("P01", false).get(0).getString("name"));
        // Override renames the one version in place; no second version appears.
        assertEquals(1, rows("P01", false).size());
        assertEquals("Senior engineer", rows("P01", true).get(0).getString("name"));
        // Two bill rows now point at the same version, one from each import.
        assertEquals(2, DataStore.select("homs_positionbill", new QFilter("hisnewversion", "=", version.getLong("id"))).size());
    }

    @Test
    void aRowWithoutAnAdminOrgIsRefusedWithItsRow() throws IOException {
        String from = new java.text.SimpleDateFormat("yyyy-MM-dd").format(Positions.day(-10));
        ImportContext ctx = Import.run("hbpm_positionhr", workbook(
                new String[]{"P01", "Engineer", "100000", from, ""},
                new String[]{"P03", "Helper", "", from, ""}), "new");
        // Only key 6 is logged: the second data row sits at sheet index 5, and the first row
        // raised nothing.
        assertEquals(java.util.Collections.singleton(6), logger(ctx).getLogCache().keySet());
        assertEquals("P03：行政组织不能为空。", logger(ctx).getLogCache().get(6).get(0).msg);
        assertEquals(1, rows("P01", true).size());
        // P03 is not stored at all, and only P01's bill exists.
        assertTrue(DataStore.select("hbpm_positionhr", new QFilter("number", "=", "P03")).isEmpty());
        assertEquals(1, DataStore.all("homs_positionbill").size());
    }
}
