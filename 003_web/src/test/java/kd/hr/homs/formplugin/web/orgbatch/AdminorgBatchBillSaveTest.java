package kd.hr.homs.formplugin.web.orgbatch;

import static kd.hr.homs.formplugin.web.orgbatch.BatchBillPages.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.base.BaseView;
import standin.DataStore;

/** Job 5: the bill's save writes its tab rows into homs_batchorgentity; saving again after an edit updates them. */
class AdminorgBatchBillSaveTest {
    @BeforeEach
    void reset() {
        DataStore.reset();
    }

    @Test
    void saveWritesTabRowsAndSavingAgainUpdatesThem() {
        long sales = fastAddOrg("Sales", 100000L);
        long finance = fastAddOrg("Finance", 100000L);
        long hr = fastAddOrg("HR", 100000L);
        BaseView bill = newBill();
        pick(bill, "infochg", sales);
        pick(bill, "disable", finance, hr);

        assertTrue(bill.invokeOperation("save").isSuccess());
        long billId = bill.getModel().getDataEntity().getLong("id");
        Map<Long, DynamicObject> byOrg = byOrg(storedRows(billId));
        assertEquals(3, byOrg.size());
        assertEquals(1030L, byOrg.get(sales).getLong("changetype.id"));
        assertEquals(1, byOrg.get(sales).getInt("sequence"));
        assertEquals(1040L, byOrg.get(finance).getLong("changetype.id"));
        assertEquals(1040L, byOrg.get(hr).getLong("changetype.id"));
        assertEquals(1, byOrg.get(finance).getInt("sequence"));
        assertEquals(2, byOrg.get(hr).getInt("sequence"));
        assertEquals(bill.getModel().getEntryEntity("entryentity_info").get(0).getLong("id"), byOrg.get(sales).getLong("id"));

        bill.getModel().setValue("info_changedescription", "merged into Finance", 0);
        assertTrue(bill.invokeOperation("save").isSuccess());
        Map<Long, DynamicObject> again = byOrg(storedRows(billId));
        assertEquals(3, again.size());
        assertEquals(byOrg.get(sales).getLong("id"), again.get(sales).getLong("id"));
        assertEquals("merged into Finance", again.get(sales).getString("changedescription"));
    }

    private static Map<Long, DynamicObject> byOrg(List<DynamicObject> rows) {
        Map<Long, DynamicObject> map = new HashMap<>();
        for (DynamicObject row : rows) {
            map.put(row.getLong("adminorg.id"), row);
        }
        return map;
    }
}
