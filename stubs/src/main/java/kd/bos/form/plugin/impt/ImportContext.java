// Stand-in for the platform's import context: the uploaded urls with their parsed-row queues and loggers, the options, the import page's view and the progress.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.mvc.form.FormView;

public class ImportContext {
    /** The import page; plug-ins reach it by reflection on this field's name. */
    private final FormView view;
    private final String appId;
    private final String logId;
    private final List<String> urls;
    private final Map<String, LinkedBlockingQueue<ImportBillData>> queues = new HashMap<>();
    private final Map<String, ImportLogger> urlLoggers = new LinkedHashMap<>();
    private final Map<String, ImportLogger> sheetLoggers = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Set<String> resolved = ConcurrentHashMap.newKeySet();
    private final Map<String, Object> option = new HashMap<>();
    private boolean fromTask = true;
    private int progress;
    private String progressMessage;

    public ImportContext(FormView view, String appId, String logId, List<String> urls) {
        this.view = view;
        this.appId = appId;
        this.logId = logId;
        this.urls = new ArrayList<>(urls);
        for (String url : urls) {
            queues.put(url, new LinkedBlockingQueue<>());
            urlLoggers.put(url, new ImportLogger());
        }
    }

    public List<String> getAllUrls() {
        return Collections.unmodifiableList(urls);
    }

    /** The parsed rows of the url's workbook, in row order. */
    public LinkedBlockingQueue<ImportBillData> getDataQueue(String url) {
        return queues.get(url);
    }

    public ImportLogger getLogger(String url) {
        return urlLoggers.get(url);
    }

    public Map<String, ImportLogger> getUrlLoggers() {
        return urlLoggers;
    }

    /** The loggers of the sheets read so far, by the sheet's entity; kept for the import host. */
    public Map<String, ImportLogger> getSheetLoggers() {
        return sheetLoggers;
    }

    /** The import options: "importtype", "customParams" (a map) and whatever the start arguments held. */
    public Map<String, Object> getOption() {
        return option;
    }

    /** Whether the url's workbook has been read to the end (its queue then only shrinks). */
    public boolean isResolveComplete(String url) {
        return resolved.contains(url);
    }

    public void setResolveComplete(String url) {
        resolved.add(url);
    }

    public void setFromTask(boolean fromTask) {
        this.fromTask = fromTask;
    }

    /** The stand-in's import template is the new format: four header rows before the data (see standin.Import). */
    public boolean isNewFormat() {
        return true;
    }

    public String getAppId() {
        return appId;
    }

    public String getLogId() {
        return logId;
    }

    public FormView getView() {
        return view;
    }

    /** Reports progress (percent); a logger is given when the import failed. */
    public void feedbackProgress(int progress, ImportLogger failedLogger, String message) {
        this.progress = progress;
        this.progressMessage = failedLogger == null ? message : failedLogger.toString();
    }

    /** Reports progress (percent) with the rows processed and failed so far. */
    public void feedbackProgress(int progress, int processed, int failed) {
        this.progress = progress;
        this.progressMessage = processed + "/" + failed;
    }

    /** The last reported progress, percent. */
    public int getProgress() {
        return progress;
    }

    /** The last progress message: the failed logger's text, or "processed/failed". */
    public String getProgressMessage() {
        return progressMessage;
    }
}
