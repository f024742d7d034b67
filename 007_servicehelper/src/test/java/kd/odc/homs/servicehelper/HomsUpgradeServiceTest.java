/*
 * Checks that the upgrade service, looked up by the plain name HomsUpgradeService and run before
 * the script homs.sql, reports success and leaves exactly 33 hbp_updateprompt rows, including one
 * with a known id.
 */
package kd.odc.homs.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import standin.DataStore;

class HomsUpgradeServiceTest {

    @Test
    void handsItsPromptIdsToTheUpdateHelper() {
        // Clearing the store first means the count of 33 comes from this single run and not from
        // rows left behind by another test.
        DataStore.reset();
        IUpgradeService upgrade = (IUpgradeService) ServiceFactory.getService("HomsUpgradeService");
        UpgradeResult result = upgrade.beforeExecuteSqlWithResult("1.0", "1", "hr", "homs.sql");
        assertTrue(result.isSuccess());
        assertEquals(33, DataStore.all("hbp_updateprompt").size());
        assertTrue(DataStore.exists("hbp_updateprompt", 1454233839948831745L));
    }
}
