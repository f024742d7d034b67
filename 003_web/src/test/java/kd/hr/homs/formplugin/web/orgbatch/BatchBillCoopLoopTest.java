package kd.hr.homs.formplugin.web.orgbatch;

import static kd.hr.homs.formplugin.web.orgbatch.BatchBillPages.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import standin.DataStore;
import kd.hr.homs.formplugin.web.adminorg.FastChg;

/**
 * A loop in the cooperation relations (AdminOrgBatchBillValidator.checkCollaborationCycleByBatchBill): the bill
 * makes Alpha cooperate with Beta while Beta already cooperates with Alpha.
 */
class BatchBillCoopLoopTest {
    @BeforeEach
    void reset() {
        DataStore.reset();
    }

    @Test
    void aBillThatClosesALoopOfCooperationsIsRefusedOnSave() {
        // a cooperation type between admin org teams, set up in the org module
        FastChg.addCoopType(2000L, "Business");
        long alpha = fastAddOrg("Alpha", 100000L);
        // Beta is set up cooperating with Alpha
        long beta = fastAddOrgCooperatingWith("Beta", alpha);
        // Beta's cooperation with Alpha is now one of the iscurrentversion "0" rows, the relation
        // the loop check compares the bill with.
        assertEquals(1, DataStore.select("haos_orgteamcooprel", new QFilter("coopreltype", "=", 2000L), new QFilter("iscurrentversion", "=", "0")).size());

        BaseView bill = newBill();
        bill.getModel().setValue("billno", "BATCH-1");
        pick(bill, "infochg", versionInEffect(alpha));
        bill.<EntryGrid>getControl("entryentity_info").selectRows(0);
        bill.invokeOperation("operationdetail_info");
        BaseView info = lastChild(bill);
        cooperateWith(info, beta);
        // Saving the detail page only puts the cooperation into the bill, so it succeeds. The loop
        // is checked only when the bill itself is saved.
        OperationResult saved = info.invokeOperation("save");
        assertTrue(saved.isSuccess(), String.valueOf(saved.getAllErrorOrValidateInfo()));

        OperationResult result = bill.invokeOperation("save");
        List<String> errors = result.getAllErrorOrValidateInfo().stream().map(e -> e.getMessage()).collect(Collectors.toList());
        assertFalse(result.isSuccess());
        // The whole error list must equal this one message, so no other check may fire. The colon
        // after [Alpha] is ASCII, unlike the full-width one after BATCH-1.
        assertEquals("[BATCH-1：[信息变更]页签下[Alpha]:[Business]协作关系和已生效的协作关系构成协作循环，请修改]", errors.toString());
        assertTrue(DataStore.select("homs_orgbatchchgbill").isEmpty());
    }

    /** A person adds a department under the root through the fast add bill, with a cooperation of the given org's team. */
    private static long fastAddOrgCooperatingWith(String name, long coopOrgId) {
        BaseView fastAdd = FastChg.openAddBill(FastChg.openOrgList(), 1040L, FastChg.ROOT);
        fastAdd.getModel().setValue("name", name);
        fastAdd.getModel().setValue("establishmentdate", today());
        cooperateWith(fastAdd, coopOrgId);
        OperationResult result = fastAdd.invokeOperation("save");
        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));
        // Here the boid is returned, which is what cooperateWith puts into cooporgteam.
        return currentOrg(name).getLong("boid");
    }

    /** In the page's cooperation entry a person adds a row of the Business type with the org's team. */
    private static void cooperateWith(BaseView page, long orgBoId) {
        int row = page.getModel().createNewEntryRow("cooprelentryentity");
        page.getModel().setValue("coopreltyp", 2000L, row);
        // The cooperating team is given by the org's boid.
        page.getModel().setValue("cooporgteam", orgBoId, row);
    }
}
