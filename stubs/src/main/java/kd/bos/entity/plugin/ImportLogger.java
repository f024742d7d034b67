// Stand-in for the platform's import logger: the messages of an import by row number, its counts and the rows to drop from the failed-rows file.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImportLogger {
    /** One message logged for a row. */
    public static class ImportLog {
        public final Integer row;
        public final String msg;

        public ImportLog(Integer row, String msg) {
            this.row = row;
            this.msg = msg;
        }
    }

    private final Map<Integer, List<ImportLog>> logCache = Collections.synchronizedMap(new LinkedHashMap<>());
    private List<int[]> delRows = new ArrayList<>();
    private int total;
    private int failed;
    private int lastRowIndex;
    private String failedFileUrl;

    /** Logs a message on the row (the workbook's row number, from 1). */
    public ImportLogger log(Integer rowNum, String msg) {
        synchronized (logCache) {
            logCache.computeIfAbsent(rowNum, k -> new ArrayList<>()).add(new ImportLog(rowNum, msg));
        }
        return this;
    }

    public ImportLogger log(Integer rowNum, Throwable e) {
        String msg = e.getMessage();
        return log(rowNum, msg == null ? e.getClass().getName() : msg);
    }

    /** The logged messages by row; its size is the number of rows with an error. */
    public Map<Integer, List<ImportLog>> getLogCache() {
        return logCache;
    }

    /** Row ranges (from, to) that the failed-rows file leaves out. */
    public List<int[]> getDelRows() {
        return delRows;
    }

    public void setDelRows(List<int[]> delRows) {
        this.delRows = delRows;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFailed() {
        return failed;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }

    /** The number of the sheet's last row (from 1), set when the workbook is read. */
    public int getLastRowIndex() {
        return lastRowIndex;
    }

    public void setLastRowIndex(int lastRowIndex) {
        this.lastRowIndex = lastRowIndex;
    }

    /** The file-service url of the failed-rows workbook written for this logger, or null. */
    public String getFailedFileUrl() {
        return failedFileUrl;
    }

    public void setFailedFileUrl(String failedFileUrl) {
        this.failedFileUrl = failedFileUrl;
    }

    /** The log text: one "row: message" line per message, each ending with a line break; a logger with no message gives the bare line break. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        synchronized (logCache) {
            for (List<ImportLog> logs : logCache.values()) {
                for (ImportLog log : logs) {
                    text.append(log.row).append(": ").append(log.msg).append("\r\n");
                }
            }
        }
        return text.length() == 0 ? "\r\n" : text.toString();
    }
}
