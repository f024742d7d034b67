/*
 * Runs the admin org import checks by calling the save and confirmchangenoaudit operations
 * directly on hand-built homs_adminorgdetail rows, then reading each row's errors from the
 * OperationResult. Each test starts from a reset DataStore and seeds orgs through
 * MultiSheetImportTest.org or BatchBillPages. New orgs are built with row, and changed orgs with
 * changed, which copies an org's stored version. The assertions show that checking is row by row:
 * a refused row gets its own message keyed by its id, and the rows that pass are still written to
 * haos_adminorgdetail.
 */
package kd.hr.homs.formplugin.web.impo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.homs.formplugin.web.orgbatch.BatchBillPages;
import standin.DataStore;
import standin.form.Host;

class AdmingorgImportValidatorTest {
    /**
     * Midnight of the current day; the expected messages format it as the start of the period they
     * report.
     */
    private Date today;

    @BeforeEach
    void reset() {
        // Clears the stored data so that ids such as 901 start unused in every test.
        DataStore.reset();
        today = HRDateTimeUtils.truncateDate(new Date());
    }

    /** An imported org row as the import host hands it to the operation. */
    private DynamicObject row(long id, String number, String name, long parentId, long typeId, Date date, long sceneId) {
        // Each reference is looked up in DataStore by id, and find gives null for an id that is
        // not stored. The org is fixed to bos_org 100000, and establishmentdate and bsed both take
        // the same date.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("homs_adminorgdetail");
        row.set("id", id);
        row.set("number", number);
        row.set("name", new LocaleString(name));
        row.set("parentorg", DataStore.find("haos_adminorgdetail", parentId));
        row.set("adminorgtype", DataStore.find("haos_adminorgtype", typeId));
        row.set("org", DataStore.find("bos_org", 100000L));
        row.set("establishmentdate", date);
        row.set("bsed", date);
        row.set("changescene", DataStore.find("haos_changescene", sceneId));
        return row;
    }

    /**
     * Messages for the same primary key are joined with String.concat in the order the result
     * lists them, so an expected string holds everything a row got, including repeated "; "
     * endings.
     */
    private static Map<Object, String> errors(OperationResult result) {
        Map<Object, String> errors = new HashMap<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            errors.merge(info.getPkValue(), info.getMessage(), String::concat);
        }
        return errors;
    }

    @Test
    void newOrgsAreCheckedRowByRowOnSave() {
        MultiSheetImportTest.org(200L, "Moved");
        OperateOption option = OperateOption.create();
        // The save runs with the import option variable set to "1", the same way the
        // disabled-parent test passes it.
        option.setVariableValue("import", "1");
        // One row per case: 901 is valid, 902 reuses the number ORG200 of seeded org 200, 903 and
        // 904 share the name Twin under the same parent, and 905 puts type 1020 under org 200.
        OperationResult result = OperationServiceHelper.executeOperate("save", "homs_adminorgdetail", new DynamicObject[] {
                row(901L, "D01", "Sales", 100000L, 1040L, today, 1010L),
                row(902L, "ORG200", "Plant", 100000L, 1040L, today, 1010L),
                row(903L, "D03", "Twin", 100000L, 1040L, today, 1010L),
                row(904L, "D04", "Twin", 100000L, 1040L, today, 1010L),
                row(905L, "C05", "Branch", 200L, 1020L, today, 1010L)}, option);
        Map<Object, String> errors = errors(result);
        // The result fails as soon as any row is refused, even though row 901 is still saved.
        assertFalse(result.isSuccess());
        assertFalse(errors.containsKey(901L), errors.toString());
        assertEquals("在[" + HRDateTimeUtils.format(today) + "至2999-12-31]期间，有相同行政组织编码存在，请修改; ", errors.get(902L));
        assertEquals("导入文件中上级为 集团 下的 简体中文 名称 Twin 重复 ", errors.get(903L));
        assertEquals("导入文件中上级为 集团 下的 简体中文 名称 Twin 重复 ", errors.get(904L));
        assertEquals("行政组织类型[公司]的上级行政组织类型只能为[集团]、[公司]、[区域]，在[" + HRDateTimeUtils.format(today)
                + "至2999-12-31]期间不满足规则，请修改; ", errors.get(905L));
        // the row that passes is saved, the refused ones are not
        assertEquals(Collections.singletonList(901L), result.getSuccessPkIds());
        // The saved row is read back from haos_adminorgdetail under the same id it had in the
        // operation.
        assertEquals("Sales", DataStore.find("haos_adminorgdetail", 901L).getString("name"));
        assertEquals(null, DataStore.find("haos_adminorgdetail", 902L));
    }

    @Test
    void aNewOrgUnderADisabledParentIsRefused() {
        // The org is created through the fast add bill, so it has a current version whose
        // sourcevid the list selection needs.
        long closed = BatchBillPages.fastAddOrg("Closed", 100000L);
        // a person disables it from the org list through the fast disable bill
        ListShowParameter orgList = new ListShowParameter();
        orgList.setFormId("haos_adminorglist");
        orgList.setBillFormId("haos_adminorgdetail");
        ListView list = (ListView) Host.open(orgList, null);
        // The list rows are selected by the current version's sourcevid, not by the org id that
        // fastAddOrg returned.
        list.selectRows(BatchBillPages.currentOrg("Closed").getLong("sourcevid"));
        list.invokeOperation("stopuse");
        // stopuse opens the disable bill as the list's newest child view.
        BaseView disable = (BaseView) list.childViews.get(list.childViews.size() - 1);
        // The disable takes effect ten days before today, so it already holds on the import row's
        // date.
        disable.getModel().setValue("effdt", HRDateTimeUtils.addDay(today, -10));
        assertTrue(disable.invokeOperation("save").isSuccess());

        OperateOption option = OperateOption.create();
        option.setVariableValue("import", "1");
        OperationResult result = OperationServiceHelper.executeOperate("save", "homs_adminorgdetail", new DynamicObject[] {
                row(901L, "D01", "Sales", closed, 1040L, today, 1010L)}, option);
        // The doubled "; " comes from the way errors joins this row's messages.
        assertEquals("上级行政组织已停用，请修改; ; ", errors(result).get(901L));
        assertNull(DataStore.find("haos_adminorgdetail", 901L));
    }

    /** An org changed by the import: its current version as the override import loads it, with the row's values. */
    private static DynamicObject changed(long boid, String name, long parentId, Date date, long sceneId) {
        // The copy keeps the stored id, so errors from the confirm are keyed by that org id (200,
        // 300, 400). Only the name, parent, bsed and scene differ from the stored version.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("homs_adminorgdetail");
        HRDynamicObjectUtils.copy(DataStore.find("haos_adminorgdetail", boid), row);
        row.set("name", new LocaleString(name));
        row.set("parentorg", DataStore.find("haos_adminorgdetail", parentId));
        row.set("bsed", date);
        row.set("changescene", DataStore.find("haos_changescene", sceneId));
        return row;
    }

    @Test
    void changedOrgsAreCheckedRowByRowOnConfirm() {
        MultiSheetImportTest.org(200L, "Moved");
        MultiSheetImportTest.org(300L, "Later");
        MultiSheetImportTest.org(400L, "Renamed");
        // All three rows use scene 1030. Org 200 is moved under 400, org 300 takes a bsed ten days
        // ahead, and org 400 is only renamed.
        OperationResult result = OperationServiceHelper.executeOperate("confirmchangenoaudit", "homs_adminorgdetail", new DynamicObject[] {
                changed(200L, "Moved", 400L, today, 1030L),
                changed(300L, "Later", 100000L, HRDateTimeUtils.addDay(today, 10), 1030L),
                changed(400L, "Renamed Again", 100000L, today, 1030L)}, OperateOption.create());
        Map<Object, String> errors = errors(result);
        // Exactly two refusals, so the rename of 400 passes and is stored while the other two are
        // refused.
        assertEquals(2, errors.size(), errors.toString());
        assertEquals("如需调整上级行政组织，需填写变动类型为[上级调整]的变动场景 ", errors.get(200L));
        assertEquals("生效日期不能晚于当前日期; ", errors.get(300L));
        assertEquals("Renamed Again", DataStore.find("haos_adminorgdetail", 400L).getString("name"));
        // The name was already "Moved", so the parent check is what proves the refused move was
        // not applied.
        assertEquals("Moved", DataStore.find("haos_adminorgdetail", 200L).getString("name"));
        assertEquals(100000L, DataStore.find("haos_adminorgdetail", 200L).getLong("parentorg.id"));
    }

    @Test
    void aLaterRowIsNotBlamedForTheCycleOfEarlierRows() {
        MultiSheetImportTest.org(200L, "Alpha");
        MultiSheetImportTest.org(300L, "Beta");
        MultiSheetImportTest.org(400L, "Gamma");
        // The first two rows make 200 and 300 each other's parent, a cycle that only closes with
        // the second row. Row 400 follows them and must stay free of errors.
        OperationResult result = OperationServiceHelper.executeOperate("confirmchangenoaudit", "homs_adminorgdetail", new DynamicObject[] {
                changed(200L, "Alpha", 300L, today, 1020L),
                changed(300L, "Beta", 200L, today, 1020L),
                changed(400L, "Gamma Again", 100000L, today, 1030L)}, OperateOption.create());
        Map<Object, String> errors = errors(result);
        assertEquals("不能选择自己或自己的下级行政组织为上级行政组织，请修改", errors.get(300L));
        assertFalse(errors.containsKey(400L), errors.toString());
        assertEquals("Gamma Again", DataStore.find("haos_adminorgdetail", 400L).getString("name"));
    }
}
