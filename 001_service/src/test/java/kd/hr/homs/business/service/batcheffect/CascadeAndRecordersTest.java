/*
 * Exercises the batch-effect cascade over a multi-version org tree, plus two small recorders. Each
 * tree test builds three lists and hands them to MultiVersionTree.buildTree. The lists are master
 * rows (parent, own struct number and index per org), dated struct versions (long number and
 * level) and sort codes. The test then calls traverse and reads getChangedCascadeResult by org id.
 * The assertions check which versions get a recomputed long number, level or sort code, and from
 * which day. The last test drives FieldChangeRecorder and VersionRecorder directly.
 */
package kd.hr.homs.business.service.batcheffect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.homs.business.service.batcheffect.bo.VersionRecorder;
import kd.hr.homs.business.service.batcheffect.cascade.model.CascadeModel;
import kd.hr.homs.business.service.batcheffect.cascade.model.CascadeResult;
import kd.hr.homs.business.service.batcheffect.cascade.model.SortCodeCascadeModel;
import kd.hr.homs.business.service.batcheffect.cascade.model.StructCascadeModel;
import kd.hr.homs.business.service.batcheffect.cascade.tree.MultiVersionTree;
import kd.hr.homs.business.service.batcheffect.fieldchange.FieldChangeHolder;
import kd.hr.homs.business.service.batcheffect.fieldchange.FieldChangeRecorder;

class CascadeAndRecordersTest {
    /**
     * Open-ended bsled for every master and sort-code row, and for struct versions that have no
     * later end.
     */
    private static final String END = "2999-12-31";

    /**
     * Reads the varargs as name/value pairs, so the count must be even: index i is the field name
     * and i+1 its value. An odd count would read past the array end.
     */
    private static DynamicObject row(String entity, Object... namesAndValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            row.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return row;
    }

    /**
     * The id is boid times ten (org 2 gets id 20), which keeps it apart from the struct and
     * sort-code ids. The index is the org's position under its parent; the sort-code test shows
     * index 7 turning into the child's last code segment. Valid from 2024-01-01 to END.
     */
    private static DynamicObject master(long boid, long parent, String structNumber, int index) {
        return row("haos_adminorgdetail", "id", boid * 10, "boid", boid, "parentorg", parent, "structnumber", structNumber,
                "index", index, "bsed", Date.valueOf("2024-01-01"), "bsled", Date.valueOf(END));
    }

    /**
     * longNumber joins the struct numbers of the ancestors and the org with '!', and level is the
     * depth, so 'Q!P' is level 2 and 'P!C!D' level 3.
     */
    private static DynamicObject struct(long id, long org, String longNumber, int level, String bsed, String bsled) {
        return row("haos_adminorgstruct", "id", id, "adminorg", org, "structlongnumber", longNumber, "level", level,
                "bsed", Date.valueOf(bsed), "bsled", Date.valueOf(bsled));
    }

    /**
     * Sort codes are joined with '!' in the same way as long numbers and are valid over the whole
     * range.
     */
    private static DynamicObject sortCode(long id, long org, String code) {
        return row("haos_orgsortcode", "id", id, "adminorg", org, "sortcode", code,
                "bsed", Date.valueOf("2024-01-01"), "bsled", Date.valueOf(END));
    }

    @Test
    void aParentMovedLaterCascadesItsLongNumberToItsChildFromThatDayOnly() {
        // org 1 moves under Q on 2024-06-01; org 2 under it still carries the old long number; org 3 under 2 too
        MultiVersionTree tree = MultiVersionTree.buildTree(
                Arrays.asList(master(1L, 0L, "P", 1), master(2L, 1L, "C", 2), master(3L, 2L, "D", 1)),
                Arrays.asList(struct(101L, 1L, "P", 1, "2024-01-01", "2024-05-31"),
                        struct(102L, 1L, "Q!P", 2, "2024-06-01", END),
                        struct(201L, 2L, "P!C", 2, "2024-01-01", END),
                        struct(301L, 3L, "P!C!D", 3, "2024-01-01", END)),
                Arrays.asList(sortCode(111L, 1L, "00001"), sortCode(211L, 2L, "00001!00002"), sortCode(311L, 3L, "00001!00002!00001")));
        // Org 1 has two struct versions split at 2024-06-01, while orgs 2 and 3 each keep one
        // version built on 'P', so only the later part of their range is out of date. traverse has
        // to run before results are read. toMap assumes one result per org id.
        tree.traverse();
        Map<Long, CascadeResult> results = tree.getChangedCascadeResult().stream()
                .collect(Collectors.toMap(CascadeResult::getId, Function.identity()));

        // Org 1's own versions already carry the right long numbers, so its change list is empty.
        assertTrue(results.get(1L).getChangedCascadeModelList().isEmpty());
        List<CascadeModel> child = results.get(2L).getChangedCascadeModelList();
        assertEquals(1, child.size());
        // Version 201 (P!C from 2024-01-01) is redone from 2024-06-01: Q!P plus its own C gives
        // Q!P!C at level 2+1=3. The vid still names the version it came from.
        StructCascadeModel moved = (StructCascadeModel) child.get(0);
        assertEquals("Q!P!C", moved.getStructLongNumber());
        assertEquals(3, moved.getLevel());
        assertEquals(201L, moved.getVid());
        assertEquals(LocalDate.of(2024, 6, 1), moved.getEffectRange().getStart());
        // The cascade goes on below one level: org 3 builds on its parent's recomputed Q!P!C,
        // giving Q!P!C!D at level 4 from the same day.
        StructCascadeModel grandChild = (StructCascadeModel) results.get(3L).getChangedCascadeModelList().get(0);
        assertEquals("Q!P!C!D", grandChild.getStructLongNumber());
        assertEquals(4, grandChild.getLevel());
        assertEquals(LocalDate.of(2024, 6, 1), grandChild.getEffectRange().getStart());
    }

    @Test
    void aMoveForAMiddlePeriodKeepsTheLaterPeriodOfTheChildForItsOwnChildren() {
        // org 1 stands under Q from 2024-06-01 to 2024-08-31 only; org 3 moves from X to org 2 on 2024-09-01 and still carries its long number under X
        DynamicObject grandChild = master(3L, 2L, "D", 1);
        // Org 3's master now starts on 2024-09-01, the day its struct under X starts, so only its
        // range from that day is compared.
        grandChild.set("bsed", Date.valueOf("2024-09-01"));
        MultiVersionTree tree = MultiVersionTree.buildTree(
                Arrays.asList(master(1L, 0L, "P", 1), master(2L, 1L, "C", 2), grandChild),
                Arrays.asList(struct(101L, 1L, "P", 1, "2024-01-01", "2024-05-31"),
                        struct(102L, 1L, "Q!P", 2, "2024-06-01", "2024-08-31"),
                        struct(103L, 1L, "P", 1, "2024-09-01", END),
                        struct(201L, 2L, "P!C", 2, "2024-01-01", END),
                        struct(301L, 3L, "X!D", 2, "2024-09-01", END)),
                Arrays.asList(sortCode(111L, 1L, "00001"), sortCode(211L, 2L, "00001!00002"), sortCode(311L, 3L, "00001!00002!00001")));
        tree.traverse();

        // From 2024-09-01 org 1 is back at P, so org 3's new parent C is P!C and org 3 gets P!C!D
        // at level 3, not a number from the Q period.
        StructCascadeModel moved = (StructCascadeModel) tree.getChangedCascadeResult().stream()
                .filter(r -> r.getId() == 3L).findFirst().get().getChangedCascadeModelList().get(0);
        assertEquals("P!C!D", moved.getStructLongNumber());
        assertEquals(3, moved.getLevel());
    }

    @Test
    void aChildsSortCodeFollowsItsParentAndItsOwnIndex() {
        // The child's index 7 differs from the '00002' segment of its stored code. The parent's
        // '00001' plus the index written as '00007' gives '00001!00007' as its one change.
        MultiVersionTree tree = MultiVersionTree.buildTree(
                Arrays.asList(master(1L, 0L, "P", 1), master(2L, 1L, "C", 7)),
                Arrays.asList(struct(101L, 1L, "P", 1, "2024-01-01", END), struct(201L, 2L, "P!C", 2, "2024-01-01", END)),
                Arrays.asList(sortCode(111L, 1L, "00001"), sortCode(211L, 2L, "00001!00002")));
        tree.traverse();
        CascadeResult child = tree.getChangedCascadeResult().stream().filter(r -> r.getId() == 2L).findFirst().get();
        assertEquals(1, child.getChangedCascadeModelList().size());
        assertEquals("00001!00007", ((SortCodeCascadeModel) child.getChangedCascadeModelList().get(0)).getSortCode());
    }

    @Test
    void recordersReportOnlyRealChanges() {
        // Id 1 sets the same old and new value, id 2 goes from B to C, and id 3 has a new value
        // and no old one. Only 2 and 3 are listed, and id 4, never set, has no holder.
        FieldChangeRecorder<String> names = new FieldChangeRecorder<>();
        names.setOldValue(1L, "A");
        names.setNewValue(1L, "A");
        names.setOldValue(2L, "B");
        names.setNewValue(2L, "C");
        names.setNewValue(3L, "D");
        List<Long> changed = names.listChanged().stream().map(FieldChangeHolder::getId).sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList(2L, 3L), changed);
        assertNull(names.getHolder(4L));

        // Struct and master-data versions are kept side by side per id. An id that was never set
        // reads 0 for struct rather than failing.
        VersionRecorder versions = new VersionRecorder();
        versions.setStruct(1L, 11L);
        versions.setMasterData(1L, 12L);
        assertEquals(11L, versions.getVersion(1L).struct);
        assertEquals(12L, versions.getVersion(1L).masterData);
        assertEquals(0L, versions.getVersion(2L).struct);
    }
}
