/*
 * Tests the admin change detail service against DataStore, which is reset before each test.
 * Records are saved with an init batch and status 1, then updated and deleted by batch. Answers
 * are checked through their code, which is 200 on success and 500 on failure.
 */
package kd.odc.homs.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.odc.homs.mservice.api.IHOMSAdminChgDetailService;
import standin.DataStore;

class AdminChgDetailServiceTest {
    private final IHOMSAdminChgDetailService service = ServiceFactory.getService(IHOMSAdminChgDetailService.class);

    @BeforeEach
    void reset() {
        DataStore.reset();
    }

    private static DynamicObject record(long batch) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("homs_orgchgrecord");
        record.set("initbatch", batch);
        record.set("initstatus", "1");
        return record;
    }

    @Test
    void savesUpdatesAndDeletesByInitBatch() {
        Map<String, Object> saved = service.saveAdminChgDetail(new DynamicObject[]{record(7L), record(7L), record(8L)});
        assertEquals(200, saved.get("code"));
        assertEquals("success", saved.get("status"));
        assertEquals(3, DataStore.all("homs_orgchgrecord").size());

        // Updating batch 7 moves only its two rows to status 2, and the batch 8 row keeps status
        // 1.
        assertEquals(200, service.updateAdminChgByInitBatch(7L).get("code"));
        for (DynamicObject row : DataStore.all("homs_orgchgrecord")) {
            assertEquals(row.getLong("initbatch") == 7L ? "2" : "1", row.getString("initstatus"));
        }

        // Deleting batch 7 leaves the single batch 8 row. Deleting batch 9, which has no rows,
        // still answers 200.
        assertEquals(200, service.deleteAdminChgByInitBatch(7L).get("code"));
        assertEquals(1, DataStore.all("homs_orgchgrecord").size());
        assertEquals(200, service.deleteAdminChgByInitBatch(9L).get("code"));
    }

    @Test
    void aFailedSaveAnswers500() {
        // A null array makes the save fail, so the service answers 500 with status error and
        // stores nothing.
        Map<String, Object> result = service.saveAdminChgDetail(null);
        assertEquals(500, result.get("code"));
        assertEquals("error", result.get("status"));
        assertTrue(DataStore.all("homs_orgchgrecord").isEmpty());
    }
}
