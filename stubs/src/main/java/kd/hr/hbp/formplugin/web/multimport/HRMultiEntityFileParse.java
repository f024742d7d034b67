// Stand-in for the HR multi-entity file parser: reads each uploaded workbook into the context's row queues, one logger per sheet entity.
package kd.hr.hbp.formplugin.web.multimport;

import java.util.Map;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportContext;
import standin.Import;

public class HRMultiEntityFileParse {
    /** Reads every url of the context; the logger of each sheet's entity is put in the map (and kept by the context). */
    public static void resolveExcel(ImportContext ctx, Map<String, ImportLogger> importLoggerMap) {
        for (String url : ctx.getAllUrls()) {
            Import.readWorkbook(ctx, url, importLoggerMap);
        }
    }
}
