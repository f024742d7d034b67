// Stand-in for the platform's batch import plug-in: set up with the import context, reads the workbooks into the row queues, then imports the rows (by default: saves each row to its entity).
package kd.bos.form.plugin.impt;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import standin.Import;

public class BatchImportPlugin {
    private static final Log LOG = LogFactory.getLog(BatchImportPlugin.class);

    protected ImportContext ctx;

    /** Takes the context; each start argument is a JSON object of options merged into the context's options. */
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        this.ctx = ctx;
        if (startArgs != null) {
            for (String arg : startArgs) {
                Map<String, Object> args = JSON.parseObject(arg);
                ctx.getOption().putAll(args);
            }
        }
        if (ctx.getOption().get("importtype") == null) {
            ctx.getOption().put("importtype", getDefaultImportType());
        }
        return this;
    }

    /** The import type used when none was chosen: "new" adds rows, "override" updates rows found by number, "overridenew" does either. */
    public String getDefaultImportType() {
        return "new";
    }

    /** Reads each url's workbook into its row queue. */
    protected void resolveExcel() {
        for (String url : ctx.getAllUrls()) {
            Import.readWorkbook(ctx, url, ctx.getSheetLoggers());
        }
    }

    protected void importData() throws Throwable {
        importData(ctx);
    }

    /** Saves each queued row to its entity through the save operation, logging each row's errors. */
    public void importData(ImportContext conf) {
        Import.saveRows(conf);
    }

    /** Runs the import as the platform's import task does: read the workbooks, then import; for the import host. */
    public void execute() {
        try {
            resolveExcel();
        } catch (RuntimeException e) {
            LOG.error("reading the workbook failed", e);
            for (String url : ctx.getAllUrls()) {
                ctx.getLogger(url).log(0, e);
            }
        } finally {
            for (String url : ctx.getAllUrls()) {
                ctx.setResolveComplete(url);
            }
        }
        try {
            importData();
        } catch (Throwable e) {
            LOG.error("import failed", e);
            for (String url : ctx.getAllUrls()) {
                ctx.getLogger(url).log(0, e);
            }
        }
    }
}
