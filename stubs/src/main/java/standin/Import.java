// Stand-in's import host: runs an import as the platform does (the import page, the context, the plug-in's setContext and import), reads workbooks into row queues and saves rows for the default import.
package standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import standin.form.Model;

/**
 * The stand-in's import template (one workbook, any number of sheets, each sheet one entity):
 * row 1: A = the entity number, B = the template code (optional);
 * row 2: the field key of each column: "number", "index", "establishmentdate" (plain values),
 *        "name.zh_CN", "name.en_US" (a multi-language text), "adminorg.number", "adminorg.name"
 *        (a base-data reference looked up by number when given, else by the first key given);
 * rows 3 and 4: column titles and notes, not read;
 * from row 5: one row of data each. A blank cell leaves its field out; the text "null" clears it.
 * A row becomes an ImportBillData {"data": {entity: {...}}, "rownum": row number, "tempCode": code}.
 * An entity of the history model (its metadata has the operations "importsave" and "importupdate") is imported
 * as a new record (its first version and its current row pointing at it, by "importsave") or into its version of the row's number
 * (by "importupdate").
 */
public final class Import {
    public static final int ENTITY_ROW = 1;
    public static final int KEY_ROW = 2;
    public static final int HEAD_ROWS = 4;
    private static final Pattern LANG = Pattern.compile("[a-z]{2}_[A-Z]{2}");
    private static final AtomicLong RUNS = new AtomicLong();

    private Import() {
    }

    /**
     * A person uploads the workbook on the import page that a form showed (the page's show parameter, as recorded
     * in the parent view's shownForms, e.g. ImportStartPlugin's hrcs_multientityimptstart) and starts the import.
     * The plug-in is the page's "oppluginPath" parameter, else the "importplugin" of the metadata of its
     * "BillFormId", else the plain batch import; the options are the page's "customParams" and the import type
     * (null: the plug-in's default). Returns the context; its view is the import page (close it to return to the parent).
     */
    public static ImportContext run(IFormView parent, FormShowParameter importPage, byte[] workbook, String importType) {
        String formId = importPage.getCustomParam("BillFormId");
        String pluginClass = importPage.getCustomParam("oppluginPath");
        if (pluginClass == null) {
            pluginClass = pluginOf(formId);
        }
        Map<String, Object> options = new HashMap<>();
        Object customParams = importPage.getCustomParam("customParams");
        options.put("customParams", customParams == null ? new HashMap<String, Object>() : customParams);
        if (importType != null) {
            options.put("importtype", importType);
        }
        String appForm = importPage.getParentFormId() != null ? importPage.getParentFormId() : formId;
        return run(parent, importPage, pluginClass, appForm, Collections.singletonList(upload(formId, workbook)), options);
    }

    /** Imports the workbook into the form's entity with the form's import plug-in (metadata "importplugin", else the plain batch import). */
    public static ImportContext run(String formId, byte[] workbook, String importType) {
        return run(pluginOf(formId), formId, workbook, importType, null);
    }

    /** Imports the workbook with the given plug-in class for the form; customParams may be null. */
    public static ImportContext run(String pluginClass, String formId, byte[] workbook, String importType, Map<String, Object> customParams) {
        FormShowParameter page = new FormShowParameter();
        page.setFormId("standin_importstart");
        page.setCustomParam("BillFormId", formId);
        Map<String, Object> options = new HashMap<>();
        options.put("customParams", customParams == null ? new HashMap<String, Object>() : customParams);
        if (importType != null) {
            options.put("importtype", importType);
        }
        return run(null, page, pluginClass, formId, Collections.singletonList(upload(formId, workbook)), options);
    }

    /**
     * The import itself, on workbooks already in the file service: makes the import page's view and the context,
     * creates the plug-in, calls setContext with the options as one JSON start argument (dates as yyyy-MM-dd, as a
     * page sends them), reads the workbooks and imports. What the loggers recorded stays on the context
     * (getUrlLoggers, getSheetLoggers) and in ImportLogHelper.getLog(ctx.getLogId()) when the plug-in wrote it.
     */
    public static ImportContext run(IFormView parent, FormShowParameter importPage, String pluginClass, String appForm,
                                    List<String> urls, Map<String, Object> options) {
        long run = RUNS.incrementAndGet();
        if (importPage.getPageId() == null) {
            importPage.setPageId("import-page-" + run);
        }
        if (parent != null) {
            importPage.setParentPageId(parent.getPageId());
        }
        FormView view = new FormView(importPage, new Model(importPage.getFormId()), parent);
        ImportContext ctx = new ImportContext(view, BizAppServiceHelp.getAppIdByFormNum(appForm), "import-log-" + run, urls);
        BatchImportPlugin plugin;
        try {
            plugin = (BatchImportPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create import plug-in " + pluginClass, e);
        }
        String startArg = JSON.toJSONStringWithDateFormat(options, "yyyy-MM-dd");
        plugin.setContext(RequestContext.get(), ctx, Collections.singletonList(startArg));
        plugin.execute();
        return ctx;
    }

    private static String pluginOf(String formId) {
        String plugin = Metadata.get(formId).getString("importplugin");
        return plugin == null ? BatchImportPlugin.class.getName() : plugin;
    }

    private static String upload(String formId, byte[] workbook) {
        return FileServiceFactory.getAttachmentFileService().upload("import/" + formId + "/" + RUNS.incrementAndGet() + ".xlsx", workbook);
    }

    /**
     * Reads the url's workbook (from the file service) into the url's row queue; each sheet's entity gets a logger
     * in the map (and in the context's sheet loggers) whose last row index is the sheet's last row. A sheet whose
     * first row names no entity, or a workbook that can't be read, queues a row {"errCode": message}.
     */
    public static void readWorkbook(ImportContext ctx, String url, Map<String, ImportLogger> loggers) {
        SheetHandler handler = new SheetHandler() {
            private String entity;
            private String tempCode;
            private List<String> keys = Collections.emptyList();
            private String sheetName;

            @Override
            public void startSheet(int sheetIndex, String name) {
                entity = null;
                tempCode = null;
                keys = Collections.emptyList();
                sheetName = name;
            }

            @Override
            public void handleRow(int rowNum, List<String> cells) {
                if (rowNum == ENTITY_ROW) {
                    entity = cells.get(0).isEmpty() ? null : cells.get(0);
                    tempCode = cells.size() > 1 && !cells.get(1).isEmpty() ? cells.get(1) : null;
                    if (entity != null) {
                        ImportLogger logger = loggers.computeIfAbsent(entity, k -> new ImportLogger());
                        ctx.getSheetLoggers().put(entity, logger);
                    }
                } else if (rowNum == KEY_ROW) {
                    keys = cells;
                } else if (rowNum > HEAD_ROWS && entity != null) {
                    JSONObject fields = fields(keys, cells);
                    if (!fields.isEmpty()) {
                        JSONObject data = new JSONObject();
                        data.put(entity, fields);
                        JSONObject row = new JSONObject();
                        row.put("data", data);
                        row.put("rownum", rowNum);
                        if (tempCode != null) {
                            row.put("tempCode", tempCode);
                        }
                        ctx.getDataQueue(url).add(new ImportBillData(row, rowNum, rowNum));
                    }
                }
            }

            @Override
            public void endSheet(int lastRowNum) {
                if (entity == null) {
                    if (lastRowNum > 0) {
                        error(ctx, url, "sheet " + sheetName + " names no entity in its first cell");
                    }
                    return;
                }
                ImportLogger logger = loggers.get(entity);
                logger.setLastRowIndex(Math.max(Math.max(logger.getLastRowIndex(), lastRowNum), HEAD_ROWS));
            }

            @Override
            public void endDocument() {
            }
        };
        try {
            new ExcelReader().read(FileServiceFactory.getAttachmentFileService().getInputStream(url), handler);
        } catch (IOException | RuntimeException e) {
            ctx.getLogger(url).log(0, e);
            error(ctx, url, e.getMessage() == null ? e.getClass().getName() : e.getMessage());
        }
    }

    private static void error(ImportContext ctx, String url, String message) {
        JSONObject row = new JSONObject();
        row.put("errCode", message);
        ctx.getDataQueue(url).add(new ImportBillData(row, 0, 0));
    }

    /** The row's fields by the key row: plain values, language maps and reference objects with their "importprop". */
    private static JSONObject fields(List<String> keys, List<String> cells) {
        JSONObject fields = new JSONObject();
        for (int c = 0; c < Math.min(keys.size(), cells.size()); c++) {
            String key = keys.get(c);
            String value = cells.get(c);
            if (key.isEmpty() || value.isEmpty()) {
                continue;
            }
            int dot = key.indexOf('.');
            if (dot < 0) {
                fields.put(key, value);
                continue;
            }
            String field = key.substring(0, dot);
            String sub = key.substring(dot + 1);
            JSONObject object = fields.getJSONObject(field);
            if (object == null) {
                object = new JSONObject();
                fields.put(field, object);
            }
            object.put(sub, value);
            if (!LANG.matcher(sub).matches() && (object.get("importprop") == null || "number".equals(sub))) {
                object.put("importprop", sub);
            }
        }
        return fields;
    }

    /**
     * The plain import: saves each queued row to its entity with the save operation (option "import" = "1").
     * "new" makes a new object, "override" updates the one with the row's number, "overridenew" does either.
     * Each row's errors go to the url's logger; its total and failed (rows with errors) are counted.
     */
    public static void saveRows(ImportContext ctx) {
        String type = String.valueOf(ctx.getOption().get("importtype"));
        int total = 0;
        int failed = 0;
        for (String url : ctx.getAllUrls()) {
            ImportLogger logger = ctx.getLogger(url);
            List<ImportBillData> rows = new ArrayList<>();
            ctx.getDataQueue(url).drainTo(rows);
            int urlTotal = 0;
            for (ImportBillData bill : rows) {
                if (bill.isEmpty()) {
                    continue;
                }
                JSONObject json = bill.getData();
                if (json.containsKey("errCode")) {
                    logger.log(bill.getStartIndex(), json.getString("errCode"));
                    continue;
                }
                urlTotal++;
                int rownum = json.getIntValue("rownum");
                JSONObject data = json.getJSONObject("data");
                for (String entity : data.keySet()) {
                    try {
                        saveRow(entity, data.getJSONObject(entity), type, logger, rownum);
                    } catch (RuntimeException e) {
                        logger.log(rownum, e);
                    }
                }
            }
            logger.setTotal(urlTotal);
            logger.setFailed(logger.getLogCache().size());
            total += urlTotal;
            failed += logger.getFailed();
            ctx.feedbackProgress(100, logger.getFailed() > 0 ? logger : null, null);
        }
        kd.bos.data.ImportLogHelper.logAll(ctx.getLogId(), JSON.toJSONString(ctx.getUrlLoggers()), total, failed);
    }

    private static void saveRow(String entity, JSONObject fields, String type, ImportLogger logger, int rownum) {
        MainEntityType entityType = Types.main(entity);
        String number = fields.getString("number");
        List<DynamicObject> existing = number == null ? Collections.<DynamicObject>emptyList()
                : DataStore.select(entity, new QFilter("number", "=", number));
        JSONObject operations = Metadata.get(entity).getJSONObject("operations");
        boolean history = operations != null && operations.containsKey("importsave") && operations.containsKey("importupdate");
        if (history && !existing.isEmpty()) {
            // a history-model record is updated in its version in effect today (else its last version)
            List<DynamicObject> versions = DataStore.select(entity, new QFilter("number", "=", number), new QFilter("iscurrentversion", "=", "0"));
            existing = versions.isEmpty() ? existing : Collections.singletonList(versionToday(versions));
        }
        DynamicObject obj;
        if (!existing.isEmpty() && "new".equals(type)) {
            logger.log(rownum, "number " + number + " already exists");
            return;
        } else if (existing.isEmpty() && "override".equals(type)) {
            logger.log(rownum, "no data with number " + number + " to update");
            return;
        } else {
            obj = existing.isEmpty() ? new DynamicObject(entityType) : existing.get(0);
        }
        beforeImportData(entity, obj, fields);
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String key = field.getKey();
            IDataEntityProperty property = entityType.getProperty(key);
            Object value = field.getValue();
            if (value instanceof JSONObject && ((JSONObject) value).containsKey("importprop")) {
                JSONObject ref = (JSONObject) value;
                String prop = ref.getString("importprop");
                String refValue = ref.getString(prop);
                if (!(property instanceof BasedataProp)) {
                    logger.log(rownum, key + " is not a reference field");
                } else if ("null".equalsIgnoreCase(refValue)) {
                    obj.set(key, null);
                } else {
                    List<DynamicObject> found = DataStore.select(((BasedataProp) property).getBaseEntityId(), new QFilter(prop, "=", refValue));
                    if (found.size() > 1) {
                        // a history-model record (an admin org, a position) is referenced by its current row
                        List<DynamicObject> current = DataStore.select(((BasedataProp) property).getBaseEntityId(),
                                new QFilter(prop, "=", refValue), new QFilter("iscurrentversion", "=", "1"));
                        found = current.isEmpty() ? found : current;
                    }
                    if (found.size() == 1) {
                        obj.set(key, found.get(0));
                    } else {
                        logger.log(rownum, key + ": " + (found.isEmpty() ? "no" : "more than one") + " data with " + prop + " " + refValue);
                    }
                }
            } else if (value instanceof JSONObject) {
                LocaleString text = new LocaleString();
                for (Map.Entry<String, Object> lang : ((JSONObject) value).entrySet()) {
                    if (!"null".equalsIgnoreCase(String.valueOf(lang.getValue()))) {
                        text.setItem(lang.getKey(), String.valueOf(lang.getValue()));
                    }
                }
                obj.set(key, text);
            } else if ("null".equalsIgnoreCase(String.valueOf(value))) {
                obj.set(key, null);
            } else {
                try {
                    obj.set(key, convert(property, String.valueOf(value)));
                } catch (ParseException | NumberFormatException e) {
                    logger.log(rownum, key + ": invalid value " + value);
                }
            }
        }
        if (logger.getLogCache().containsKey(rownum)) {
            return;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("import", "1");
        String operation = "save";
        DynamicObject[] objs = {obj};
        if (history && existing.isEmpty()) {
            // a new history-model record: its current row and its first version, saved together by "importsave";
            // the current row points at that version (sourcevid), in effect and ending when it ends (open-ended unless given)
            if (obj.getDate("bsled") == null) {
                obj.set("bsled", HisEffDateCommonService.getInstance().getDate2999(null));
            }
            DataStore.assignIds(obj);
            DynamicObject version = DataStore.copy(obj, false);
            version.set("id", DataStore.nextId());
            obj.set("sourcevid", version.getPkValue());
            obj.set("datastatus", EnumHisDataVersionStatus.EFFECTING.getStatus());
            obj.set("iscurrentversion", Boolean.TRUE);
            version.set("iscurrentversion", Boolean.FALSE);
            objs = new DynamicObject[] {obj, version};
            operation = "importsave";
        } else if (history) {
            operation = "importupdate";
        }
        OperationResult result = OperationServiceHelper.executeOperate(operation, entity, objs, option);
        if (!result.isSuccess()) {
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                logger.log(rownum, info.getMessage());
            }
            if (result.getAllErrorOrValidateInfo().isEmpty()) {
                logger.log(rownum, result.getMessage() == null ? "save failed" : result.getMessage());
            }
        }
    }

    /** The version whose range covers today, else the one starting last. */
    private static DynamicObject versionToday(List<DynamicObject> versions) {
        java.util.Date today = kd.hr.hbp.common.util.HRDateTimeUtils.truncateDate(new java.util.Date());
        DynamicObject last = versions.get(0);
        for (DynamicObject version : versions) {
            java.util.Date bsed = version.getDate("bsed");
            java.util.Date bsled = version.getDate("bsled");
            if (bsed != null && !bsed.after(today) && (bsled == null || !bsled.before(today))) {
                return version;
            }
            if (bsed != null && (last.getDate("bsed") == null || bsed.after(last.getDate("bsed")))) {
                last = version;
            }
        }
        return last;
    }

    /** The entity's form plug-ins hear the row before its values are written (beforeImportData), on a page whose model holds the row. */
    private static void beforeImportData(String entity, DynamicObject obj, JSONObject fields) {
        com.alibaba.fastjson.JSONArray names = Metadata.get(entity).getJSONArray("plugins");
        if (names == null || names.isEmpty()) {
            return;
        }
        FormShowParameter page = new FormShowParameter();
        page.setFormId(entity);
        Model model = new Model(entity);
        model.setDataEntity(obj);
        FormView view = new FormView(page, model, null);
        for (Object name : names) {
            try {
                kd.bos.form.plugin.IFormPlugin plugin = (kd.bos.form.plugin.IFormPlugin) Class.forName(String.valueOf(name))
                        .getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.getPlugins().add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + name, e);
            }
        }
        kd.bos.entity.datamodel.events.BeforeImportDataEventArgs e = new kd.bos.entity.datamodel.events.BeforeImportDataEventArgs(view, fields);
        for (kd.bos.form.plugin.IFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof kd.bos.form.plugin.AbstractFormPlugin) {
                ((kd.bos.form.plugin.AbstractFormPlugin) plugin).beforeImportData(e);
            }
        }
    }

    private static Object convert(IDataEntityProperty property, String value) throws ParseException {
        if (property instanceof DateProp || property instanceof DateTimeProp) {
            return new SimpleDateFormat(value.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd", Locale.ROOT).parse(value);
        } else if (property instanceof DecimalProp) {
            return new BigDecimal(value);
        } else if (property instanceof IntegerProp) {
            return Integer.valueOf(value);
        } else if (property instanceof LongProp) {
            return Long.valueOf(value);
        } else if (property instanceof BooleanProp) {
            return "true".equalsIgnoreCase(value) || "1".equals(value);
        } else if (property instanceof MuliLangTextProp) {
            return new LocaleString(value);
        }
        return value;
    }
}
