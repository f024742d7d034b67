/*
 * Drives a rename of org 200 through the batch bill's multi-sheet import and checks the rule on
 * the org's team cooperation type. orgCooperatingWith links org 200 to a team under a cooperation
 * type that lists one team type. importRename fills the bill header, opens the import page and
 * runs a one-row homs_batchorgentityinfo sheet through Import.run. Each test then reads that
 * sheet's ImportLogger and counts two things: the stored homs_batchorgentity rows for the bill and
 * the rows in its info entry. A refused row leaves both counts at zero and a passing row leaves
 * one of each.
 */
package kd.hr.homs.formplugin.web.impo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.homs.formplugin.web.orgbatch.BatchBillPages;
import standin.DataStore;
import standin.Import;

class CoopOrgInfoImportTest {
    @BeforeEach
    void reset() {
        DataStore.reset();
    }

    /** Org 200 cooperates with the team, under a cooperation type whose team types hold the given one; returns the org's number. */
    private static String orgCooperatingWith(DynamicObject team, DynamicObject teamType) {
        // The returned number is what the import sheet uses to identify the org.
        String number = MultiSheetImportTest.org(200L, "Renamed");
        DynamicObject type = DataStore.insert("haos_teamcoopreltype", "id", 2000L, "number", "2000", "name", new LocaleString("Projects"), "enable", "1");
        // The cooperation type's orgteamtype list gets a single entry, the given team type, and
        // the save stores it with the type.
        type.getDynamicObjectCollection("orgteamtype").addNew().set("fbasedataid", teamType);
        DataStore.save(type);
        // A current, enabled relation from org 200 to the team under that type, with its own boid
        // and sourcevid.
        DataStore.insert("haos_orgteamcooprel", "id", 800L, "boid", 800L, "sourcevid", 801L, "org", DataStore.find("haos_adminorgdetail", 200L),
                "coopreltype", type, "cooporgteam", team, "iscurrentversion", true, "datastatus", "1", "enable", "1");
        return number;
    }

    /** A person imports a rename of the org into the bill, from its import page. */
    private static ImportContext importRename(BaseView bill, String number) throws IOException {
        // The header org and effective date are filled before the import is invoked.
        bill.getModel().setValue("org", 100000L);
        bill.getModel().setValue("effdt", HRDateTimeUtils.truncateDate(new Date()));
        // donothing_import opens the import start page as a child of the bill, which shown then
        // looks up by form id.
        bill.invokeOperation("donothing_import");
        Workbook workbook = new XSSFWorkbook();
        // One header row of field keys and one data row: the org number, the new simplified
        // Chinese name, and scene 1030.
        MultiSheetImportTest.sheet(workbook, "homs_batchorgentityinfo", new String[] {"adminorg.number", "name.zh_CN", "changescene.number"},
                new String[] {number, "Renamed Again", "1030"});
        ImportContext ctx = Import.run(bill, MultiSheetImportTest.shown(bill, "hrcs_multientityimptstart"), MultiSheetImportTest.bytes(workbook), null);
        // The import view is closed before returning, and callers read the sheet loggers from the
        // returned context.
        ctx.getView().close();
        return ctx;
    }

    @Test
    void aCooperationOfATypeWithoutAdminOrgsIsRefusedOnTheImportSave() throws IOException {
        // the org already cooperates with a team, under a type whose team types leave out admin orgs
        DynamicObject otherTeamType = DataStore.insert("haos_orgteamtype", "id", 1020L, "number", "1020", "name", new LocaleString("Project"));
        String number = orgCooperatingWith(DataStore.find("haos_adminorgteam", 100000L), otherTeamType);

        BaseView bill = MultiSheetImportTest.openBill();
        ImportContext ctx = importRename(bill, number);

        ImportLogger logger = ctx.getSheetLoggers().get("homs_batchorgentityinfo");
        // Searches the logger's cache entries under key 5 for the refusal message; the logger's
        // text is printed if the check fails.
        assertTrue(logger.getLogCache().get(5).stream().anyMatch(log -> "请填写所属组织团队包含“行政组织”的协作类型".equals(log.msg)), logger.toString());
        // Nothing is stored for the bill, because rows are selected by billid equal to the bill's
        // id.
        assertEquals(0, DataStore.select("homs_batchorgentity", new QFilter("billid", "=", bill.getModel().getDataEntity().getLong("id"))).size());
        assertEquals(0, bill.getModel().getEntryRowCount("entryentity_info"));
    }

    @Test
    void theCopiedCooperationPassesAndTheRowIsSaved() throws IOException {
        // the org cooperates with the team of a department added through the fast add bill, under a type whose team types include admin orgs
        long finance = BatchBillPages.fastAddOrg("Finance", 100000L);
        // This time the team belongs to a freshly added department, and the type lists the stored
        // team type 1010.
        String number = orgCooperatingWith(DataStore.find("haos_adminorgteam", finance), DataStore.find("haos_orgteamtype", 1010L));

        BaseView bill = MultiSheetImportTest.openBill();
        ImportContext ctx = importRename(bill, number);

        ImportLogger logger = ctx.getSheetLoggers().get("homs_batchorgentityinfo");
        // getOrDefault covers a clean import that writes no entries under key 5.
        assertTrue(logger.getLogCache().getOrDefault(5, Collections.emptyList()).isEmpty(), logger.toString());
        List<DynamicObject> rows = DataStore.select("homs_batchorgentity", new QFilter("billid", "=", bill.getModel().getDataEntity().getLong("id")));
        assertEquals(1, rows.size());
        assertEquals(1, bill.getModel().getEntryRowCount("entryentity_info"));
    }
}
