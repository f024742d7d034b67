// Stand-in for the HR failed-rows writer: as the original workbook is read, copies its header rows and the rows not left out (the logger's delRows) with their messages into a new workbook, uploaded next to the original.
package kd.hr.hbp.formplugin.web.multimport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.fileservice.FileService;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.SheetHandler;
import standin.Import;

public class MultiEntityImportFailedSheetHandler implements SheetHandler {
    private final ImportContext ctx;
    private final ImportLogger importLogger;
    private final FileService service;
    private final Map<String, ImportLogger> importLoggerMap;
    private final boolean multiEntity;
    private final Workbook out = new XSSFWorkbook();
    private Sheet sheet;
    private String entity;
    private int messageColumn;

    /**
     * importLogger is the url's logger (its delRows are left out; the failed file's url is set on it);
     * with multiEntity the messages of a row come from the logger of its sheet's entity in importLoggerMap,
     * otherwise from importLogger.
     */
    public MultiEntityImportFailedSheetHandler(ImportContext ctx, ImportLogger importLogger, FileService service,
                                               Map<String, ImportLogger> importLoggerMap, Boolean multiEntity) {
        this.ctx = ctx;
        this.importLogger = importLogger;
        this.service = service;
        this.importLoggerMap = importLoggerMap;
        this.multiEntity = Boolean.TRUE.equals(multiEntity);
    }

    @Override
    public void startSheet(int sheetIndex, String sheetName) {
        sheet = out.createSheet(sheetName);
        entity = null;
        messageColumn = 0;
    }

    @Override
    public void handleRow(int rowNum, List<String> cells) {
        if (rowNum == 1 && !cells.isEmpty()) {
            entity = cells.get(0);
        }
        if (rowNum <= Import.HEAD_ROWS) {
            messageColumn = Math.max(messageColumn, cells.size());
            copy(rowNum, cells, rowNum == Import.KEY_ROW ? "error" : null);
            return;
        }
        if (isLeftOut(rowNum)) {
            return;
        }
        ImportLogger logger = multiEntity ? importLoggerMap.get(entity) : importLogger;
        List<ImportLogger.ImportLog> logs = logger == null ? null : logger.getLogCache().get(rowNum);
        String message = logs == null ? null : logs.stream().map(l -> l.msg).collect(Collectors.joining(";"));
        copy(rowNum, cells, message);
    }

    private boolean isLeftOut(int rowNum) {
        for (int[] range : importLogger.getDelRows()) {
            if (rowNum >= range[0] && rowNum <= range[1]) {
                return true;
            }
        }
        return false;
    }

    private void copy(int rowNum, List<String> cells, String message) {
        Row row = sheet.createRow(rowNum - 1);
        for (int c = 0; c < cells.size(); c++) {
            if (!cells.get(c).isEmpty()) {
                row.createCell(c).setCellValue(cells.get(c));
            }
        }
        if (message != null) {
            row.createCell(Math.max(messageColumn, cells.size())).setCellValue(message);
        }
    }

    @Override
    public void endSheet(int lastRowNum) {
        sheet = null;
    }

    /** Writes the workbook to the file service as "<url>.failed.xlsx" of the logger's url and records it on the logger. */
    @Override
    public void endDocument() {
        String url = null;
        for (String u : ctx.getAllUrls()) {
            if (ctx.getLogger(u) == importLogger) {
                url = u;
            }
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            out.write(bytes);
            out.close();
            String failedUrl = (url == null ? ctx.getLogId() : url) + ".failed.xlsx";
            service.upload(failedUrl, bytes.toByteArray());
            importLogger.setFailedFileUrl(failedUrl);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
