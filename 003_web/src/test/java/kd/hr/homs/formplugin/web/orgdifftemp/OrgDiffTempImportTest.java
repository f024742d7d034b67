/*
 * Imports spreadsheets into the org difference entity through Import.run and checks what reaches
 * the store. Each test first syncs two platform orgs into difference rows with SynOrgUnitTask. It
 * then builds an in-memory workbook in the template layout and imports it. The first test shows an
 * override import going through the difference rows' save once the parent row has a type. The
 * second shows the same row refused when the parent lacks one, with the row left as synced.
 */
package kd.hr.homs.formplugin.web.orgdifftemp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportContext;
import kd.hr.homs.business.service.task.SynOrgUnitTask;
import standin.DataStore;
import standin.Import;

class OrgDiffTempImportTest {
    @BeforeEach
    void reset() {
        // Each test syncs its own orgs, so the store is emptied before it.
        DataStore.reset();
    }

    /** An earlier job: the platform's orgs become org difference rows through the sync task. */
    private static void syncPlatformOrgs() {
        DynamicObject view = OrgDiffPages.platformView();
        OrgDiffPages.platformOrg(view, 1L, "Group", "G01", 0L, 1, false);
        // Org 2 (number S01) names org 1 as its parent; that is why importing S01 depends on row 1
        // having a type.
        OrgDiffPages.platformOrg(view, 2L, "Sales", "S01", 1L, 2, true);
        // The map is copied into a HashMap so the one handed to the task can be changed.
        Map<String, Object> params = new HashMap<>(Collections.singletonMap("beforeDays", 1));
        new SynOrgUnitTask().execute(RequestContext.get(), params);
    }

    /** The import template: entity, field keys, two title rows, then the data rows. */
    private static byte[] workbook(String[] keys, String[]... rows) throws IOException {
        // With the keys in row 1, data row r lands on sheet index 4 + r, so a single data row sits
        // at index 4. Rows 2 and 3 are created before row 1, which does not matter because POI
        // addresses rows by index.
        try (Workbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet("homs_orgdifftemp");
            sheet.createRow(0).createCell(0).setCellValue("homs_orgdifftemp");
            sheet.createRow(2).createCell(0).setCellValue("title");
            sheet.createRow(3).createCell(0).setCellValue("note");
            Row keyRow = sheet.createRow(1);
            for (int c = 0; c < keys.length; c++) {
                keyRow.createCell(c).setCellValue(keys[c]);
            }
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(4 + r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            // The workbook is written out while still open; try-with-resources closes both streams
            // afterwards.
            workbook.write(out);
            return out.toByteArray();
        }
    }

    @Test
    void importOverridesTheDifferenceRowsThroughTheirSave() throws IOException {
        syncPlatformOrgs();
        // a person gave the group's difference row its type
        DynamicObject group = DataStore.find("homs_orgdifftemp", 1L);
        // Giving the parent row type 1010 is what lets the S01 row be accepted; the second test
        // leaves this step out.
        group.set("adminorgtype", DataStore.find("haos_adminorgtype", 1010L));
        DataStore.save(group);

        // No import type is passed here, yet the assertions below find override set and both radio
        // fields hidden.
        ImportContext ctx = Import.run("homs_orgdifftemp", workbook(new String[] {"number", "name.zh_CN", "adminorgtype.number"},
                new String[] {"S01", "Sales Dept", "1040"}), null);

        assertEquals("override", ctx.getOption().get("importtype"));
        assertEquals(Boolean.FALSE, ctx.getView().visible.get("radiofield"));
        assertEquals(Boolean.FALSE, ctx.getView().visible.get("radiofield2"));
        // Only one file is imported, so the first logger is the only one.
        assertEquals(0, ctx.getUrlLoggers().values().iterator().next().getFailed());
        DynamicObject sales = DataStore.find("homs_orgdifftemp", 2L);
        assertEquals("Sales Dept", sales.getString("name"));
        assertEquals(1040L, sales.getLong("adminorgtype.id"));
        assertEquals("1", sales.getString("ischange"));
        // There are still two difference rows, so override updated row 2 by its number instead of
        // adding a row.
        assertEquals(2, DataStore.all("homs_orgdifftemp").size());
    }

    @Test
    void aRowUnderAParentWithoutTypeIsRefused() throws IOException {
        syncPlatformOrgs();
        ImportContext ctx = Import.run("homs_orgdifftemp", workbook(new String[] {"number", "name.zh_CN", "adminorgtype.number"},
                new String[] {"S01", "Sales Dept", "1040"}), null);

        ImportLogger logger = ctx.getUrlLoggers().values().iterator().next();
        // The only data row sits at sheet index 4 and is logged under key 5, one more than its
        // index.
        assertEquals("请先填写上级组织的行政组织类型", logger.getLogCache().get(5).get(0).msg);
        assertEquals(1, logger.getFailed());
        // The name stays as synced, so the refused row was never saved.
        assertEquals("Sales", DataStore.find("homs_orgdifftemp", 2L).getString("name"));
    }
}
