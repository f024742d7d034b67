// Stand-in's operation host: runs an operation the platform's way, with the op plug-ins and validators its metadata names.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 * In metadata/<entity>.json, "operations": {opKey: {"type": ..., "name": ..., "plugins": [...],
 * "validators": [...]}}; the type (default: the key) picks the operation's own action.
 */
public final class Operations {
    private Operations() {
    }

    public static OperationResult execute(String entity, String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        JSONObject operations = Metadata.get(entity).getJSONObject("operations");
        JSONObject op = operations == null ? null : operations.getJSONObject(operationKey);
        String type = op == null || op.getString("type") == null ? operationKey : op.getString("type");
        String name = op == null || op.getString("name") == null ? operationKey : op.getString("name");
        OperationResult result = new OperationResult();
        result.setBillCount(dataEntities.length);

        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String className : names(op, "plugins")) {
            AbstractOperationServicePlugIn plugin = create(className);
            plugin.initialize(Types.main(Metadata.entityOf(entity)), operationKey, opt, result);
            plugins.add(plugin);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
        for (String className : names(op, "validators")) {
            addValidators.addValidator(create(className));
        }
        plugins.forEach(p -> p.onAddValidators(addValidators));

        for (DynamicObject obj : dataEntities) {
            loadReferences(obj);
        }
        DynamicObject[] data = dataEntities;
        if (!"true".equals(opt.getVariableValue("ignoreValidation"))) {
            // rows missing a required field go no further: the other validators don't see them
            Set<Object> refused = mustInput(entity, type, dataEntities, result);
            List<ExtendedDataEntity> extended = new ArrayList<>();
            for (int i = 0; i < dataEntities.length; i++) {
                if (!refused.contains(dataEntities[i])) {
                    extended.add(new ExtendedDataEntity(dataEntities[i], i, 0));
                }
            }
            ValidateContext context = new ValidateContext();
            for (AbstractValidator validator : extended.isEmpty() ? Collections.<AbstractValidator>emptyList() : addValidators.getValidators()) {
                validator.initialize(extended.toArray(new ExtendedDataEntity[0]), entity, operationKey, name, opt, context);
                validator.validate();
                for (OperateErrorInfo error : validator.getValidateResult().getAllErrorInfo()) {
                    result.addErrorInfo(error);
                }
                refused.addAll(validator.getValidateResult().getRefused());
            }
            // the data entities that pass go on, the others are reported; with the option strictvalidation all must pass,
            // and an error of no data entity of the operation stops it whole
            List<DynamicObject> passed = new ArrayList<>();
            for (DynamicObject obj : dataEntities) {
                if (!refused.contains(obj)) {
                    passed.add(obj);
                }
            }
            if (!refused.isEmpty() && (refused.size() != dataEntities.length - passed.size() || passed.isEmpty()
                    || Boolean.parseBoolean(opt.getVariableValue("strictvalidation", "false")))) {
                result.setSuccess(false);
                return result;
            }
            data = passed.toArray(new DynamicObject[0]);
        }

        BeforeOperationArgs before = new BeforeOperationArgs(operationKey, data);
        plugins.forEach(p -> p.beforeExecuteOperationTransaction(before));
        if (before.isCancel()) {
            OperateErrorInfo info = new OperateErrorInfo(entity, ErrorLevel.Error, null);
            info.setMessage(before.getCancelMessage());
            result.addErrorInfo(info);
            result.setSuccess(false);
            return result;
        }
        // the operation's transaction: an exception in it rolls its writes back
        TXHandle tx = TX.required();
        try {
            if (type.toLowerCase().startsWith("save")) {
                // new data gets its ids when the transaction begins, so the op plug-ins see them
                for (DynamicObject obj : data) {
                    DataStore.assignIds(obj);
                }
            }
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, data);
            plugins.forEach(p -> p.beginOperationTransaction(begin));
            if (!begin.isCancelOperation()) {
                for (DynamicObject obj : data) {
                    act(type, obj);
                }
            }
            for (DynamicObject obj : data) {
                result.addSuccessPkId(obj.getPkValue());
            }
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, data);
            plugins.forEach(p -> p.endOperationTransaction(end));
        } catch (RuntimeException | Error e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
        AfterOperationArgs after = new AfterOperationArgs(operationKey, data);
        plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
        result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
        return result;
    }

    /** References that the data holds by id only are loaded (entry rows too), as the platform loads an operation's data. */
    private static void loadReferences(DynamicObject obj) {
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    loadReferences(row);
                }
            } else if (v instanceof DynamicObject && ((DynamicObject) v).values().keySet().equals(Collections.singleton("id"))) {
                DynamicObject row = DataStore.find(((DynamicObject) v).getDataEntityType().getName(), ((DynamicObject) v).getPkValue());
                if (row != null) {
                    e.setValue(row);
                }
            }
        }
    }

    /** The platform's required-field check of a save or submit: each field of the metadata's "mustinput" ({field: caption}) left empty is an error. */
    private static Set<Object> mustInput(String entity, String type, DynamicObject[] dataEntities, OperationResult result) {
        Set<Object> refused = Collections.newSetFromMap(new IdentityHashMap<>());
        JSONObject fields = Metadata.get(entity).getJSONObject("mustinput");
        if (fields == null || !("save".equalsIgnoreCase(type) || "submit".equalsIgnoreCase(type))) {
            return refused;
        }
        for (DynamicObject obj : dataEntities) {
            for (String field : fields.keySet()) {
                Object value = obj.get(field);
                if (value == null || String.valueOf(value).trim().isEmpty()) {
                    OperateErrorInfo info = new OperateErrorInfo(entity, ErrorLevel.Error, obj.getPkValue());
                    info.setMessage("\u8bf7\u586b\u5199\u201c" + fields.getString(field) + "\u201d\u3002");
                    result.addErrorInfo(info);
                    refused.add(obj);
                }
            }
        }
        return refused;
    }

    private static List<String> names(JSONObject op, String key) {
        JSONArray array = op == null ? null : op.getJSONArray(key);
        if (array == null) {
            return Collections.emptyList();
        }
        List<String> names = new ArrayList<>();
        for (Object o : array) {
            names.add(String.valueOf(o));
        }
        return names;
    }

    @SuppressWarnings("unchecked")
    private static <T> T create(String className) {
        return (T) kd.bos.dataentity.TypesContainer.createInstance(className);
    }

    /** The operation's own action. */
    private static void act(String type, DynamicObject obj) {
        String key = type.toLowerCase();
        if (key.startsWith("donothing")) {
            return;
        }
        switch (key) {
            case "save":
            case "saveandnew":
                DataStore.save(obj);
                saveEntryTables(obj);
                break;
            case "delete":
                DataStore.delete(obj.getDataEntityType().getName(), Collections.singletonList(obj.getPkValue()));
                break;
            case "submit":
                setAndSave(obj, "billstatus", "B");
                break;
            case "audit":
                setAndSave(obj, "billstatus", "C");
                break;
            case "unaudit":
                setAndSave(obj, "billstatus", "A");
                break;
            case "enable":
                setAndSave(obj, "enable", "1");
                break;
            case "disable":
                setAndSave(obj, "enable", "0");
                break;
            default:
                break;
        }
    }

    /**
     * Entries kept in another entity's table (metadata "entrytable": {entry: entity}): each row updates that
     * entity's row of its id with the fields the entity has, or adds it.
     */
    private static void saveEntryTables(DynamicObject obj) {
        JSONObject tables = Metadata.get(obj.getDataEntityType().getName()).getJSONObject("entrytable");
        if (tables == null) {
            return;
        }
        for (String entry : tables.keySet()) {
            String entity = tables.getString(entry);
            for (DynamicObject row : obj.getDynamicObjectCollection(entry)) {
                DynamicObject stored = DataStore.find(entity, row.getPkValue());
                DynamicObject target = stored == null ? new DynamicObject(Types.main(entity)) : stored;
                HRDynamicObjectUtils.copy(row, target);
                DataStore.save(target);
            }
        }
    }

    /** Sets one field, on the stored row when there is one (the rest of that row stays as stored), else saves the object. */
    private static void setAndSave(DynamicObject obj, String field, String value) {
        obj.set(field, value);
        String entity = obj.getDataEntityType().getName();
        DynamicObject stored = DataStore.find(entity, obj.getPkValue());
        if (stored == null) {
            DataStore.save(obj);
        } else {
            stored.set(field, value);
            DataStore.save(stored);
        }
    }
}
