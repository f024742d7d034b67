/*
 * Drives the multi-sheet import of the org batch change bill from workbook to stored rows. A test
 * opens the bill, sets its org and effective date, and invokes donothing_import to get the import
 * start page. It then writes a workbook with one sheet per change entity and runs Import against
 * that page. Finally it checks the rows in homs_batchorgentity and the bill's four entry tabs.
 * Helpers create existing orgs in DataStore, lay out sheets as the template does and read per-row
 * messages from the failed-rows file. Each test starts from DataStore.reset, so every org it needs
 * is made inside the test.
 */
package kd.hr.homs.formplugin.web.impo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.hr.homs.formplugin.web.adminorg.FastChg;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.homs.business.service.utils.OrgChgUtil;
import kd.hr.homs.formplugin.web.orgbatch.BatchBillPages;
import standin.DataStore;
import standin.Import;
import standin.form.Host;

class MultiSheetImportTest {
    /**
     * Pattern used by day() to write date cells as text.
     */
    private static final String DAY = "yyyy-MM-dd";
    /**
     * Field keys of the add sheet in column order. Data rows give their values in the same order,
     * and failed-row messages are read from the column right after the last key, at index
     * ADD_KEYS.length.
     */
    private static final String[] ADD_KEYS = {"number", "name.zh_CN", "adminorgtype.number", "parentorg.number", "establishmentdate", "changescene.number"};
    private Date today;

    @BeforeEach
    void reset() {
        DataStore.reset();
        // Truncated to the day so it compares equal to the bsed read back from stored rows.
        today = HRDateTimeUtils.truncateDate(new Date());
    }

    static BaseView openBill() {
        BillShowParameter parameter = new BillShowParameter();
        // Opens a blank batch change bill. Each test sets org and effdt itself, because import is
        // refused without them.
        parameter.setFormId("homs_orgbatchchgbill");
        return Host.open(parameter, null);
    }

    /** An existing department under the root: its current version and its history version, as the org model keeps them. */
    static String org(long id, String name) {
        // The number is 'ORG' plus the id, so org(200) is ORG200, and sheets name existing orgs by
        // this number.
        String number = "ORG" + id;
        // Thirty days before today, so the org already exists on the effective date the tests set.
        Date established = HRDateTimeUtils.addDay(HRDateTimeUtils.truncateDate(new Date()), -30);
        // The current row (id) points through sourcevid to id+1, and the history row has sourcevid
        // 0; both share boid id. org(200) writes ids 200 and 201, so calls need ids that don't
        // collide. The index is id/100, so org 200 gets 2, and the parent is always root 100000.
        for (long version : new long[] {id, id + 1}) {
            DataStore.insert("haos_adminorgdetail", "id", version, "boid", id, "iscurrentversion", version == id,
                    "sourcevid", version == id ? id + 1 : 0L, "number", number, "name", new LocaleString(name),
                    "parentorg", DataStore.find("haos_adminorgdetail", 100000L), "adminorgtype", DataStore.find("haos_adminorgtype", 1040L),
                    "org", DataStore.find("bos_org", 100000L), "index", (int) (id / 100), "establishmentdate", established,
                    "firstbsed", established, "bsed", established, "bsled", OrgChgUtil.getDefaultBsled(),
                    "enable", "1", "status", "C", "datastatus", "1", "initstatus", "2");
        }
        return number;
    }

    private static List<DynamicObject> changes(long billId, long changeType) {
        // Rows of one bill with one change type; both filters apply together.
        return DataStore.select("homs_batchorgentity", new QFilter("billid", "=", billId), new QFilter("changetype", "=", changeType));
    }

    static FormShowParameter shown(BaseView view, String formId) {
        // Returns the first shown form with this id, or null. One test clears shownForms before a
        // second import so that an earlier start page is not found again.
        for (FormShowParameter p : view.shownForms) {
            if (formId.equals(p.getFormId())) {
                return p;
            }
        }
        return null;
    }

    /** A sheet as the import template lays it out: entity, field keys, two title rows, then the data rows. */
    static void sheet(Workbook workbook, String entity, String[] keys, String[]... rows) {
        // Row 0 names the entity, row 1 holds the field keys, row 2 repeats them as titles and row
        // 3 has a marker in its first cell. Data starts at index 4, which is workbook row 5, so
        // failed-row messages are read from rownum 5 on.
        Sheet sheet = workbook.createSheet(entity);
        sheet.createRow(0).createCell(0).setCellValue(entity);
        Row keyRow = sheet.createRow(1);
        Row titleRow = sheet.createRow(2);
        for (int c = 0; c < keys.length; c++) {
            keyRow.createCell(c).setCellValue(keys[c]);
            titleRow.createCell(c).setCellValue(keys[c]);
        }
        sheet.createRow(3).createCell(0).setCellValue("*");
        for (int r = 0; r < rows.length; r++) {
            Row row = sheet.createRow(4 + r);
            for (int c = 0; c < rows[r].length; c++) {
                row.createCell(c).setCellValue(rows[r][c]);
            }
        }
    }

    static byte[] bytes(Workbook workbook) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The workbook is closed after writing, so callers can't use it again.
        workbook.write(out);
        workbook.close();
        return out.toByteArray();
    }

    private String day(Date date) {
        return new SimpleDateFormat(DAY).format(date);
    }

    @Test
    void workbookBecomesBillRows() throws IOException {
        // One existing org for each sheet other than add: the parent, info and disable sheets each
        // name one of them by number.
        String moved = org(200L, "Moved");
        String target = org(300L, "Target");
        String renamed = org(400L, "Renamed");
        String closed = org(500L, "Closed");
        BaseView bill = openBill();
        bill.getModel().setValue("org", 100000L);
        bill.getModel().setValue("effdt", today);
        bill.invokeOperation("donothing_import");
        FormShowParameter page = shown(bill, "hrcs_multientityimptstart");
        // If the start page is missing, the bill's notifications become the failure message.
        assertNotNull(page, String.valueOf(bill.notifications));

        Workbook workbook = new XSSFWorkbook();
        // D02 names D01, a row of the same sheet, as its parent, so the import has to resolve a
        // parent added in the same workbook.
        sheet(workbook, "homs_batchorgentityadd", ADD_KEYS,
                new String[] {"D01", "Sales", "1040", "100000", day(today), "1010"},
                new String[] {"D02", "Sales East", "1040", "D01", day(today), "1010"});
        sheet(workbook, "homs_batchorgentityparent", new String[] {"adminorg.number", "parentorg.number", "changescene.number"},
                new String[] {moved, target, "1020"});
        sheet(workbook, "homs_batchorgentityinfo", new String[] {"adminorg.number", "name.zh_CN", "changescene.number"},
                new String[] {renamed, "Renamed Again", "1030"});
        sheet(workbook, "homs_batchorgentitydisab", new String[] {"adminorg.number", "changescene.number"},
                new String[] {closed, "1040"});
        Import.run(bill, page, bytes(workbook), null).getView().close();

        long billId = bill.getModel().getDataEntity().getLong("id");
        List<DynamicObject> rows = DataStore.select("homs_batchorgentity", new QFilter("billid", "=", billId));
        // Five rows in all: two adds (change type 1010) plus one each from the parent, info and
        // disable sheets.
        assertEquals(5, rows.size());
        assertEquals(2, changes(billId, 1010L).size());
        DynamicObject sales = DataStore.select("homs_batchorgentity", new QFilter("number", "=", "D01")).get(0);
        DynamicObject east = DataStore.select("homs_batchorgentity", new QFilter("number", "=", "D02")).get(0);
        // D01 hangs under root 100000. D02's parent id equals the adminorg id given to D01, which
        // ties the two new rows together.
        assertEquals(100000L, sales.getLong("parentorg.boid"));
        assertEquals(sales.getLong("adminorg"), east.getLong("parentorg.id"));
        // The parent row keeps the target's number, and the info row stores the new name.
        assertEquals(target, changes(billId, 1020L).get(0).getString("parentorg.number"));
        // the bill's effective date reaches the import (as the page sends it) and starts the changes
        assertEquals(today, changes(billId, 1020L).get(0).getDate("bsed"));
        assertEquals("Renamed Again", changes(billId, 1030L).get(0).getString("name"));
        assertEquals(closed, changes(billId, 1040L).get(0).getString("adminorg.number"));
        // rows that change no name keep the org's own
        assertEquals("Moved", changes(billId, 1020L).get(0).getString("name"));
        // The disable row takes the closed org's current name, since the sheet gives none.
        assertEquals("Closed", changes(billId, 1040L).get(0).getString("name"));

        // The tabs mirror the stored rows sheet by sheet, and add row 1 is D02, so the sheet order
        // is kept.
        assertEquals(2, bill.getModel().getEntryRowCount("entryentity_add"));
        assertEquals(1, bill.getModel().getEntryRowCount("entryentity_parent"));
        assertEquals(1, bill.getModel().getEntryRowCount("entryentity_info"));
        assertEquals(1, bill.getModel().getEntryRowCount("entryentity_disable"));
        assertEquals("Sales East", bill.getModel().getValue("add_name", 1).toString());
    }
    @Test
    void templateDownloadOpensAndABillWithoutOrgOrDateIsRefused() {
        BaseView bill = openBill();
        // Template download needs neither org nor effdt and opens the multi-entity template with
        // the add entity as BillFormId.
        bill.invokeOperation("donothing_tempdownload");
        FormShowParameter template = shown(bill, "hrcs_dlmultientitytmpl");
        assertNotNull(template);
        assertEquals("homs_batchorgentityadd", template.getCustomParam("BillFormId"));

        // Two refused imports: the first has effdt but no org, the second has org but effdt
        // cleared. No start page is shown, and both messages appear in that order.
        bill.getModel().setValue("effdt", today);
        bill.invokeOperation("donothing_import");
        bill.getModel().setValue("org", 100000L);
        bill.getModel().setValue("effdt", null);
        bill.invokeOperation("donothing_import");
        assertNull(shown(bill, "hrcs_multientityimptstart"));
        assertEquals(Arrays.asList("请先填写主管责任单位", "请先填写组织调整生效日期"), bill.notifications);
    }

    @Test
    void aBadRowSavesNothingAndGoesToTheFailedFile() throws IOException {
        String moved = org(200L, "Moved");
        BaseView bill = openBill();
        bill.getModel().setValue("org", 100000L);
        bill.getModel().setValue("effdt", today);
        bill.invokeOperation("donothing_import");
        // A first, valid import stores D01, so the later failed import can be shown to leave it
        // untouched.
        Workbook good = new XSSFWorkbook();
        sheet(good, "homs_batchorgentityadd", ADD_KEYS, new String[] {"D01", "Sales", "1040", "100000", day(today), "1010"});
        Import.run(bill, shown(bill, "hrcs_multientityimptstart"), bytes(good), null).getView().close();
        long billId = bill.getModel().getDataEntity().getLong("id");
        assertEquals(1, DataStore.select("homs_batchorgentity", new QFilter("billid", "=", billId)).size());

        // Clearing shownForms lets shown() find the second import's start page rather than the
        // first.
        bill.shownForms.clear();
        bill.invokeOperation("donothing_import");
        Workbook bad = new XSSFWorkbook();
        // Row 5 names a parent number that doesn't exist, and rows 6 and 7 both add 'Twin' under
        // the root. Row 8 adds D14 under Moved, and the parent sheet moves Moved under D14, that
        // is, under its own new child.
        sheet(bad, "homs_batchorgentityadd", ADD_KEYS,
                new String[] {"D11", "Plant", "1040", "NOPE", day(today), "1010"},
                new String[] {"D12", "Twin", "1040", "100000", day(today), "1010"},
                new String[] {"D13", "Twin", "1040", "100000", day(today), "1010"},
                new String[] {"D14", "Under Moved", "1040", moved, day(today), "1010"});
        sheet(bad, "homs_batchorgentityparent", new String[] {"adminorg.number", "parentorg.number", "changescene.number"},
                new String[] {moved, "D14", "1020"});
        // The context is kept to reach its loggers and the failed file.
        ImportContext ctx = Import.run(bill, shown(bill, "hrcs_multientityimptstart"), bytes(bad), null);
        ctx.getView().close();

        List<DynamicObject> rows = DataStore.select("homs_batchorgentity", new QFilter("billid", "=", billId));
        // Nothing from the bad workbook is stored, not even its valid rows. The bill keeps only
        // D01 and gets no parent row.
        assertEquals(1, rows.size());
        assertEquals("D01", rows.get(0).getString("number"));
        assertEquals(1, bill.getModel().getEntryRowCount("entryentity_add"));
        assertEquals(0, bill.getModel().getEntryRowCount("entryentity_parent"));

        // Failed-rows file of the first URL logger; each bad row carries its message after its
        // data cells.
        String failedUrl = ctx.getUrlLoggers().values().iterator().next().getFailedFileUrl();
        assertNotNull(failedUrl);
        try (Workbook failed = WorkbookFactory.create(FileServiceFactory.getAttachmentFileService().getInputStream(failedUrl))) {
            Sheet add = failed.getSheet("homs_batchorgentityadd");
            // Row 5 has the missing-parent message, row 6 (the first Twin) has none, and row 7 has
            // the duplicate-name message. The parent sheet's row 5 has the own-descendant message
            // at column 3, after its three keys.
            assertEquals("上级行政组织已停用或不存在，请修改", message(add, 5, ADD_KEYS.length));
            assertNull(message(add, 6, ADD_KEYS.length));
            assertEquals("[集团]下已存在简体中文名称[Twin]的行政组织，请修改", message(add, 7, ADD_KEYS.length));
            assertEquals("不能选择自己或自己的下级行政组织为上级行政组织，请修改", message(failed.getSheet("homs_batchorgentityparent"), 5, 3));
        }
    }

    @Test
    void twoWorkbooksEachWithADisableRowBothBecomeRows() throws IOException {
        String first = org(200L, "First");
        String second = org(300L, "Second");
        BaseView bill = openBill();
        bill.getModel().setValue("org", 100000L);
        bill.getModel().setValue("effdt", today);
        bill.invokeOperation("donothing_import");
        FormShowParameter page = shown(bill, "hrcs_multientityimptstart");
        List<String> urls = new ArrayList<>();
        for (String number : new String[] {first, second}) {
            Workbook workbook = new XSSFWorkbook();
            sheet(workbook, "homs_batchorgentitydisab", new String[] {"adminorg.number", "changescene.number"}, new String[] {number, "1040"});
            // Each workbook is uploaded on its own, and the run below imports the list of returned
            // URLs.
            urls.add(FileServiceFactory.getAttachmentFileService().upload("import/" + number + ".xlsx", bytes(workbook)));
        }
        Map<String, Object> options = new HashMap<>();
        // A multi-file run is given the start page's customParams, its oppluginPath and the bill
        // form id.
        options.put("customParams", page.getCustomParam("customParams"));
        Import.run(bill, page, page.getCustomParam("oppluginPath"), "homs_orgbatchchgbill", urls, options).getView().close();

        // Rows from both files add up: two stored disable rows and two in the tab.
        assertEquals(2, changes(bill.getModel().getDataEntity().getLong("id"), 1040L).size());
        assertEquals(2, bill.getModel().getEntryRowCount("entryentity_disable"));
    }

    @Test
    void rowsOfFastAddedOrgsLandInTheTabsOfTheirSheets() throws IOException {
        // These orgs come from the fast add bill instead of org(), so their numbers are looked up
        // by name through number().
        BatchBillPages.fastAddOrg("Moved", 100000L);
        BatchBillPages.fastAddOrg("Target", 100000L);
        BatchBillPages.fastAddOrg("Renamed", 100000L);
        BatchBillPages.fastAddOrg("Closed", 100000L);
        BaseView bill = openBill();
        bill.getModel().setValue("org", 100000L);
        bill.getModel().setValue("effdt", today);
        bill.invokeOperation("donothing_import");
        Workbook workbook = new XSSFWorkbook();
        sheet(workbook, "homs_batchorgentityadd", ADD_KEYS,
                new String[] {"D01", "Sales", "1040", "100000", day(today), "1010"},
                new String[] {"D02", "Sales East", "1040", "D01", day(today), "1010"});
        sheet(workbook, "homs_batchorgentityparent", new String[] {"adminorg.number", "parentorg.number", "changescene.number"},
                new String[] {number("Moved"), number("Target"), "1020"});
        sheet(workbook, "homs_batchorgentityinfo", new String[] {"adminorg.number", "name.zh_CN", "changescene.number"},
                new String[] {number("Renamed"), "Renamed Again", "1030"});
        sheet(workbook, "homs_batchorgentitydisab", new String[] {"adminorg.number", "changescene.number"},
                new String[] {number("Closed"), "1040"});
        Import.run(bill, shown(bill, "hrcs_multientityimptstart"), bytes(workbook), null).getView().close();

        assertEquals(2, bill.getModel().getEntryRowCount("entryentity_add"));
        assertEquals(1, bill.getModel().getEntryRowCount("entryentity_parent"));
        assertEquals(1, bill.getModel().getEntryRowCount("entryentity_info"));
        assertEquals(1, bill.getModel().getEntryRowCount("entryentity_disable"));
    }

    @Test
    void aNewOrgWithoutACorporateOrgTakesItsParents() throws IOException {
        // Enabled corporate org 3000, which the fast add page can reference.
        DataStore.insert("hbss_lawentity", "id", 3000L, "number", "L01", "name", new LocaleString("Kingdee Ltd"), "enable", "1", "status", "C");
        // a person adds a company under the root through the fast add bill, with its corporate org
        BaseView fastAdd = FastChg.openAddBill(FastChg.openOrgList(), 1020L, FastChg.ROOT);
        fastAdd.getModel().setValue("name", "Branch");
        fastAdd.getModel().setValue("establishmentdate", HRDateTimeUtils.addDay(today, -30));
        fastAdd.getModel().setValue("corporateorg", 3000L);
        // Branch is saved with corporate org 3000. The D01 row below has no corporate org column,
        // so the stored row has to take 3000 from Branch.
        assertTrue(fastAdd.invokeOperation("save").isSuccess());

        BaseView bill = openBill();
        bill.getModel().setValue("org", 100000L);
        bill.getModel().setValue("effdt", today);
        bill.invokeOperation("donothing_import");
        Workbook workbook = new XSSFWorkbook();
        sheet(workbook, "homs_batchorgentityadd", ADD_KEYS, new String[] {"D01", "Sales", "1040", number("Branch"), day(today), "1010"});
        Import.run(bill, shown(bill, "hrcs_multientityimptstart"), bytes(workbook), null).getView().close();

        DynamicObject sales = DataStore.select("homs_batchorgentity", new QFilter("number", "=", "D01")).get(0);
        assertEquals(3000L, sales.getLong("corporateorg.id"));
    }

    @Test
    void aParentThatBillsInApprovalLaterMoveUnderTheOrgIsRefused() throws IOException {
        String alpha = org(200L, "Alpha");
        String beta = org(300L, "Beta");
        org(400L, "Gamma");
        // two submitted bills, still in approval, move Beta under Gamma and a day later under Alpha
        long[] newParents = {400L, 200L};
        // Two in-approval bills (status B) dated one and two days after today move Beta (300)
        // under Gamma and then under Alpha. Because of these pending moves, moving Alpha under
        // Beta below is refused.
        for (int i = 0; i < newParents.length; i++) {
            DynamicObject inFlight = DataStore.insert("homs_orgbatchchgbill", "billno", "BATCH-" + i, "billstatus", "B", "auditstatus", "B",
                    "effdt", HRDateTimeUtils.addDay(today, i + 1));
            DataStore.insert("homs_batchorgentity", "billid", inFlight.getPkValue(), "name", "Beta", "adminorgtype", DataStore.find("haos_adminorgtype", 1040L),
                    "adminorg", DataStore.find("haos_adminorgdetail", 300L), "parentorg", DataStore.find("haos_adminorgdetail", newParents[i]),
                    "changetype", DataStore.find("haos_orgchangetype", 1020L), "changescene", DataStore.find("haos_changescene", 1020L));
        }

        BaseView bill = openBill();
        bill.getModel().setValue("org", 100000L);
        bill.getModel().setValue("effdt", today);
        bill.invokeOperation("donothing_import");
        Workbook workbook = new XSSFWorkbook();
        sheet(workbook, "homs_batchorgentityparent", new String[] {"adminorg.number", "parentorg.number", "changescene.number"},
                new String[] {alpha, beta, "1020"});
        ImportContext ctx = Import.run(bill, shown(bill, "hrcs_multientityimptstart"), bytes(workbook), null);
        ctx.getView().close();

        ImportLogger logger = ctx.getSheetLoggers().get("homs_batchorgentityparent");
        // Row 5 is the sheet's first data row and should carry the in-flight descendant refusal.
        // The logger text is printed if it is absent.
        assertTrue(logger.getLogCache().getOrDefault(5, Collections.emptyList()).stream().anyMatch(log -> "不能选择在途单据中自己的下级行政组织为上级行政组织，请修改".equals(log.msg)), logger.toString());
        assertEquals(0, bill.getModel().getEntryRowCount("entryentity_parent"));
    }

    @Test
    void aParentNamedByManyOrgsIsRefusedOnItsOwnRowsOnly() throws IOException {
        // Plant and Shop exist under both North and South, while 'Plant North' is unique. This
        // sheet names parents by parentorg.name instead of number.
        long north = BatchBillPages.fastAddOrg("North", 100000L);
        long south = BatchBillPages.fastAddOrg("South", 100000L);
        for (long parent : new long[] {north, south}) {
            BatchBillPages.fastAddOrg("Plant", parent);
            BatchBillPages.fastAddOrg("Shop", parent);
        }
        BatchBillPages.fastAddOrg("Plant North", 100000L);
        BaseView bill = openBill();
        bill.getModel().setValue("org", 100000L);
        bill.getModel().setValue("effdt", today);
        bill.invokeOperation("donothing_import");
        Workbook workbook = new XSSFWorkbook();
        String[] keys = {"number", "name.zh_CN", "adminorgtype.number", "parentorg.name", "establishmentdate", "changescene.number"};
        sheet(workbook, "homs_batchorgentityadd", keys,
                new String[] {"D01", "Line", "1040", "Plant", day(today), "1010"},
                new String[] {"D02", "Desk", "1040", "Shop", day(today), "1010"},
                new String[] {"D03", "Dock", "1040", "Plant North", day(today), "1010"});
        ImportContext ctx = Import.run(bill, shown(bill, "hrcs_multientityimptstart"), bytes(workbook), null);
        ctx.getView().close();

        ImportLogger logger = ctx.getSheetLoggers().get("homs_batchorgentityadd");
        Map<Integer, List<ImportLogger.ImportLog>> logs = logger.getLogCache();
        // Rows 5 and 6 fail on their ambiguous names. Row 7, naming the unique 'Plant North', gets
        // no log, so the refusal stays on the rows that name a duplicate.
        assertTrue(String.valueOf(logs.get(5).get(0).msg).contains("存在多条名称为[Plant]的数据"), logger.toString());
        assertTrue(String.valueOf(logs.get(6).get(0).msg).contains("存在多条名称为[Shop]的数据"), logger.toString());
        assertNull(logs.get(7), logger.toString());
    }

    private static String number(String orgName) {
        // Number of the current version of the org fast-added under this name.
        return BatchBillPages.currentOrg(orgName).getString("number");
    }

    /** The message the failed-rows file writes after the row's cells (rownum as the workbook counts, from 1). */
    static String message(Sheet sheet, int rownum, int column) {
        // rownum counts from 1 as the workbook does, so 1 is subtracted for POI's zero-based rows.
        // An absent cell at that column means no message and gives null.
        Row row = sheet.getRow(rownum - 1);
        return row.getCell(column) == null ? null : row.getCell(column).getStringCellValue();
    }
}
