/*
 * Form helpers for the batch organization bill's entryentity grid. One disables the change-reason
 * cell on each row that has no change scene. The other narrows a row's change-reason lookup to the
 * reasons listed on that row's change scene, and to the reason base data that the row's org may
 * use.
 */
package kd.hr.homs.business.service.orgbatch;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.util.BaseDataHelper;

public class OrgBatchBillChartListHelper {

    /**
     * Rows are walked by index because setEnable addresses a cell by row index. This method only
     * ever disables cells and never enables them again.
     */
    public static void setFieldEnable(IFormView iFormView) {
        String entryName = "entryentity";
        DynamicObjectCollection entryEntityColl = iFormView.getModel().getEntryEntity(entryName);
        for (int i = 0; i < entryEntityColl.size(); i++) {
            Object changeScene = entryEntityColl.get(i).get("changescene");
            if (Objects.isNull(changeScene)) {
                iFormView.setEnable(Boolean.FALSE, i, "changereason");
            }
        }
    }

    /**
     * rowIndex must be a valid entryentity row. When the row has a change scene, its org must also
     * be set, because the org id is read without a check. With no scene, no filter is added here.
     */
    public static void setChangeReasonF7Filter(BeforeF7SelectEvent beforeF7SelectEvent, int rowIndex,
                                               IFormView iFormView) {
        DynamicObjectCollection entryEityColl = iFormView.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        DynamicObject changeSceneDyn = entryEityColl.get(rowIndex).getDynamicObject("changescene");
        DynamicObject focusEntryDyn = entryEityColl.get(rowIndex);
        if (Objects.nonNull(changeSceneDyn)) {
            // Reason ids come from the scene's multi-select base data field, read through each
            // item's fbasedataid link.
            Set<Long> changeReasonSet = changeSceneDyn.getDynamicObjectCollection("changereason").stream()
                    .map(dyn -> dyn.getLong("fbasedataid.id")).collect(Collectors.toSet());
            QFilter changeReasonFilter = new QFilter("id", "in", changeReasonSet);
            beforeF7SelectEvent.getCustomQFilters().add(changeReasonFilter);
            beforeF7SelectEvent.getCustomQFilters().add(BaseDataHelper.getBaseDataFilter("haos_orgchangereason",
                    Collections.singletonList(focusEntryDyn.getDynamicObject("org").getLong("id"))));
        }
    }
}
