package kd.hr.homs.formplugin.web.adminorg;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import standin.DataStore;
import standin.form.Host;

/** What a person does before the fast change jobs: opens the org list, adds orgs through the fast add bill. */
public final class FastChg {
    /**
     * This id is both the parent the home page test adds under and the master org of every fast
     * add bill opened here.
     */
    public static final long ROOT = 100000L;

    private FastChg() {
    }

    /** The org list (the detail tree list) as a person opens it from the menu. */
    public static ListView openOrgList() {
        ListShowParameter orgList = new ListShowParameter();
        orgList.setFormId("haos_adminorglist");
        orgList.setBillFormId("haos_adminorgdetail");
        return (ListView) Host.open(orgList, null);
    }

    /** The fast add bill as the list opens it once a type is chosen. */
    public static BaseView openAddBill(BaseView parent, long typeId, long parentOrg) {
        BillShowParameter addBill = new BillShowParameter();
        addBill.setFormId("homs_orgfastchgadd");
        // The ids go to the bill as strings.
        addBill.setCustomParam("adminOrgTypeId", String.valueOf(typeId));
        addBill.setCustomParam("parentorg", String.valueOf(parentOrg));
        // The master org is always ROOT, whatever parent is given.
        addBill.setCustomParam("master_org", String.valueOf(ROOT));
        return Host.open(addBill, parent);
    }

    /** A department (or an org of the type) added under the parent, established on the date; returns its boid. */
    static long addOrg(BaseView list, String name, long typeId, long parentOrg, Date established) {
        BaseView bill = openAddBill(list, typeId, parentOrg);
        bill.getModel().setValue("name", name);
        bill.getModel().setValue("establishmentdate", established);
        OperationResult result = bill.invokeOperation("save");
        // The errors go into the assertion message, so a refused save shows why it failed.
        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));
        // The new org is read back by name, so names must be unique among current versions. If the
        // save left no current row, current returns null and this line throws
        // NullPointerException.
        return current(name).getLong("boid");
    }

    /** The current (main) row of the org of that name. */
    static DynamicObject current(String name) {
        // Only current versions are searched. History rows of the same org are skipped, and the
        // first current row with the name wins.
        for (DynamicObject org : DataStore.select("haos_adminorgdetail", new QFilter("iscurrentversion", "=", "1"))) {
            if (name.equals(org.getString("name"))) {
                return org;
            }
        }
        // Returns null when no current org has that name.
        return null;
    }

    /** A cooperation type between admin org teams, as the org module's administrator sets it up; returns its id. */
    public static long addCoopType(long id, String name) {
        DynamicObject type = DataStore.insert("haos_teamcoopreltype", "id", id, "number", String.valueOf(id), "name", name,
                "enable", "1", "status", "C");
        // The type holds exactly one team type, haos_otclassify 1010.
        type.getDynamicObjectCollection("orgteamtype").addNew().set("fbasedataid", DataStore.find("haos_otclassify", 1010L));
        DataStore.save(type);
        return id;
    }

    static Date day(String yyyyMMdd) {
        try {
            // A new formatter is made on each call. Parsing is lenient and uses the default time
            // zone, so "2020-01-01" gives local midnight.
            return new java.text.SimpleDateFormat("yyyy-MM-dd").parse(yyyyMMdd);
        } catch (java.text.ParseException e) {
            // The exception is wrapped unchecked, so callers need no throws clause.
            throw new IllegalArgumentException(e);
        }
    }

    /** The last page opened from the view with that form id. */
    static BaseView child(BaseView view, String formId) {
        BaseView found = null;
        // The loop keeps the last match rather than the first. It returns null when nothing
        // matches.
        for (kd.bos.form.IFormView v : view.childViews) {
            if (formId.equals(v.getFormId())) {
                found = (BaseView) v;
            }
        }
        return found;
    }

    /** The last form shown from the view with that form id. */
    static FormShowParameter shown(BaseView view, String formId) {
        FormShowParameter found = null;
        // This also keeps the last match. MultiSheetImportTest.shown keeps the first.
        for (FormShowParameter p : view.shownForms) {
            if (formId.equals(p.getFormId())) {
                found = p;
            }
        }
        return found;
    }
}
