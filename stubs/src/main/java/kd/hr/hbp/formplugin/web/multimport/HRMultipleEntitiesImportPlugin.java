// Stand-in for the HR multi-entity import plug-in: a batch import whose workbook has one sheet per entity; each row is saved to its sheet's entity.
package kd.hr.hbp.formplugin.web.multimport;

import kd.bos.form.plugin.impt.BatchImportPlugin;

public class HRMultipleEntitiesImportPlugin extends BatchImportPlugin {
    @Override
    protected void resolveExcel() {
        HRMultiEntityFileParse.resolveExcel(ctx, ctx.getSheetLoggers());
    }
}
