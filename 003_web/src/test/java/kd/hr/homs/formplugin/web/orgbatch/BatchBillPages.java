package kd.hr.homs.formplugin.web.orgbatch;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.homs.formplugin.web.adminorg.FastChg;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import standin.DataStore;
import standin.form.Host;

/**
 * What a person does before and around the batch change bill, as steps the bill's tests share:
 * orgs made through the fast add bill, the bill opened from its page, orgs picked in its pick lists.
 */
public final class BatchBillPages {
    private BatchBillPages() {
    }

    /** A person adds a department under the parent through the fast add bill, established 30 days ago; returns the org's current version id. */
    public static long fastAddOrg(String name, long parentId) {
        BaseView bill = FastChg.openAddBill(FastChg.openOrgList(), 1040L, parentId);
        bill.getModel().setValue("name", name);
        // Thirty days back lets bills effective today, or up to 30 days earlier, pass the
        // establishment-date check.
        bill.getModel().setValue("establishmentdate", HRDateTimeUtils.addDay(today(), -30));
        OperationResult result = bill.invokeOperation("save");
        // A failing setup fails with the operation's own messages instead of a lookup error
        // further on.
        if (!result.isSuccess()) {
            throw new IllegalStateException("fast add of " + name + " failed: " + result.getAllErrorOrValidateInfo());
        }
        // Callers pass this id both as a parent and as the boid in versionInEffect, so the current
        // version's id is taken as the org's boid.
        return currentOrg(name).getLong("id");
    }

    /** A change reason an administrator keeps, configured for the change scene. */
    public static void addReasonOfScene(long reasonId, String number, String name, long sceneId) {
        DataStore.insert("haos_orgchangereason", "id", reasonId, "number", number, "name", name, "enable", "1", "status", "C");
        DynamicObject scene = DataStore.find("haos_changescene", sceneId);
        // This links the reason into the scene's changereason collection. The scene save below
        // keeps the link.
        scene.getDynamicObjectCollection("changereason").addNew().set("fbasedataid", DataStore.find("haos_orgchangereason", reasonId));
        DataStore.save(scene);
    }

    public static DynamicObject currentOrg(String name) {
        List<DynamicObject> orgs = DataStore.select("haos_adminorgdetail", new QFilter("name", "=", name),
                new QFilter("iscurrentversion", "=", "1"));
        // The first current org of that name is returned. It throws when there is none, so names
        // should be unique within a test.
        return orgs.get(0);
    }

    /** The org's version in effect, which the org pickers and the chart hand to the bill (the batch checks compare it with the latest version). */
    static long versionInEffect(long orgId) {
        // This takes the first iscurrentversion "0" row the store returns, which is unambiguous
        // while the org has one such version.
        return DataStore.select("haos_adminorgdetail", new QFilter("boid", "=", orgId),
                new QFilter("iscurrentversion", "=", "0")).get(0).getLong("id");
    }

    static Date today() {
        // The time of day is dropped, so dates compare with stored bsed, bsled and effdt by the
        // day.
        return HRDateTimeUtils.truncateDate(new Date());
    }

    /** A person opens a new batch change bill and fills its org and effective date. */
    static BaseView newBill() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("homs_orgbatchchgbill");
        BaseView bill = Host.open(parameter, null);
        // The bill belongs to the root org 100000L.
        bill.getModel().setValue("org", 100000L);
        bill.getModel().setValue("effdt", today());
        return bill;
    }

    /** A person opens a stored bill. */
    static BaseView openBill(long billId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("homs_orgbatchchgbill");
        parameter.setPkId(billId);
        return Host.open(parameter, null);
    }

    /** A person runs the bill's operation that opens a pick list, picks orgs it shows and returns them. */
    static void pick(BaseView bill, String operationKey, Object... orgIds) {
        bill.invokeOperation(operationKey);
        ListView list = (ListView) lastChild(bill);
        Set<Long> shown = new HashSet<>();
        for (DynamicObject row : list.getRows()) {
            shown.add(row.getLong("id"));
        }
        for (Object id : orgIds) {
            // Each org must be shown by the pick list, so tests prove the list offers it and never
            // select a row it hides.
            if (!shown.contains(((Number) id).longValue())) {
                throw new IllegalStateException("the pick list does not show " + id);
            }
        }
        list.selectRows(orgIds);
        // returndata hands the selected rows to the bill.
        list.invokeOperation("returndata");
    }

    /** The org list a chart event hands on: the org's and its parent's versions. */
    static String orgList(long orgVid, long parentVid) {
        // A parentVid of 0L is passed where no parent is given.
        return "{\"orgList\":[{\"orgId\":" + orgVid + ",\"parentId\":" + parentVid + "}]}";
    }

    static BaseView lastChild(BaseView view) {
        // This is the newest child page. Callers rely on each operation opening its page last.
        return (BaseView) view.childViews.get(view.childViews.size() - 1);
    }

    static List<DynamicObject> storedRows(long billId) {
        return DataStore.select("homs_batchorgentity", new QFilter("billid", "=", billId));
    }

    /** The messages of an operation that was refused. */
    static List<String> errors(OperationResult result) {
        // This asserts the refusal, so calling it on a successful result fails the test.
        assertFalse(result.isSuccess());
        return result.getAllErrorOrValidateInfo().stream().map(e -> e.getMessage()).collect(Collectors.toList());
    }
}
