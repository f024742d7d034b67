// Stand-in for the platform's form data model: holds one DynamicObject of the form's entity, finds entry fields, fires property changes.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import standin.DataStore;
import standin.Types;

public abstract class AbstractFormDataModel implements IDataModel {
    private final String entityId;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean dataChanged;
    private int initDepth;
    private Consumer<PropertyChangedArgs> changeListener;

    protected AbstractFormDataModel(String entityId) {
        this.entityId = entityId;
        this.data = new DynamicObject(Types.main(entityId));
    }

    /** The host hears property changes here and hands them to the plug-ins. */
    public void setChangeListener(Consumer<PropertyChangedArgs> changeListener) {
        this.changeListener = changeListener;
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
        currentRows.clear();
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) data.getDataEntityType();
    }

    /** The entry that holds the field, or null for a field of the main entity. */
    public String entryOf(String key) {
        DynamicObjectType type = data.getDataEntityType();
        if (type.getProperty(key) != null) {
            return null;
        }
        for (IDataEntityProperty p : new ArrayList<>(type.getProperties())) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType() != null
                    && ((EntryProp) p).getItemType().getProperty(key) != null) {
                return p.getName();
            }
        }
        return null;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        String entry = entryOf(key);
        if (entry == null) {
            return Types.learn(data.getDataEntityType(), key, null);
        }
        return ((EntryProp) data.getDataEntityType().getProperty(entry)).getItemType().getProperty(key);
    }

    private DynamicObject owner(String key, int rowIndex) {
        String entry = entryOf(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        int row = rowIndex < 0 ? getEntryCurrentRowIndex(entry) : rowIndex;
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        DynamicObject owner = owner(key, rowIndex);
        return owner == null ? null : owner.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        DynamicObject owner = owner(key, rowIndex);
        if (owner == null) {
            return;
        }
        setValue(owner, key, value, rowIndex);
    }

    /** Sets a field of the main data or of one entry row (owner), firing the change as a person's edit does. */
    private void setValue(DynamicObject owner, String key, Object value, int rowIndex) {
        IDataEntityProperty p = owner.getDataEntityType().getProperty(key);
        if (p instanceof EntryProp && value != null && !(value instanceof DynamicObjectCollection)
                && (value.getClass().isArray() || value instanceof java.util.Collection)) {
            value = multiBasedataRows(owner, (EntryProp) p, value);
        }
        if (p instanceof BasedataProp && value instanceof ListSelectedRow) {
            // a row picked in a list stands for the record of its primary key
            value = ((ListSelectedRow) value).getPrimaryKeyValue();
        }
        if (p instanceof BasedataProp && ((BasedataProp) p).getBaseEntityId() != null
                && (value instanceof Number || value instanceof String)) {
            DynamicObject ref = DataStore.find(((BasedataProp) p).getBaseEntityId(), value);
            value = ref != null ? ref : (DynamicObject.toLong(value) == 0L ? null : value);
        } else if (p instanceof MuliLangTextProp && value instanceof String) {
            value = new LocaleString((String) value);
        } else if (p instanceof kd.bos.entity.property.DateProp && (value instanceof Number || value instanceof String)) {
            value = toDate(value);
        }
        Object old = owner.get(key);
        owner.set(key, value);
        dataChanged = true;
        if (initDepth == 0 && changeListener != null && !same(old, value)) {
            int row = owner == data ? 0 : (rowIndex >= 0 ? rowIndex : getEntryCurrentRowIndex(entryOf(key)));
            changeListener.accept(new PropertyChangedArgs(owner.getDataEntityType().getProperty(key),
                    new ChangeData[]{new ChangeData(row, owner, old, value)}));
        }
    }

    /** A multi-select reference field set from ids or objects: one row per value, the value under fbasedataid. */
    private static DynamicObjectCollection multiBasedataRows(DynamicObject owner, EntryProp p, Object values) {
        DynamicObjectType item = p.getItemType();
        IDataEntityProperty base = item.getProperty("fbasedataid");
        String baseEntity = base instanceof BasedataProp ? ((BasedataProp) base).getBaseEntityId() : null;
        DynamicObjectCollection rows = new DynamicObjectCollection(item, owner);
        List<Object> list = new ArrayList<>();
        if (values instanceof java.util.Collection) {
            list.addAll((java.util.Collection<?>) values);
        } else {
            for (int i = 0; i < java.lang.reflect.Array.getLength(values); i++) {
                list.add(java.lang.reflect.Array.get(values, i));
            }
        }
        for (Object v : list) {
            DynamicObject ref = v instanceof DynamicObject ? (DynamicObject) v
                    : baseEntity == null ? null : DataStore.find(baseEntity, v);
            if (ref != null) {
                DynamicObject row = new DynamicObject(item);
                row.set("fbasedataid", ref);
                rows.add(row);
            }
        }
        return rows;
    }

    /** A date field given as milliseconds or as text (yyyy-MM-dd, optionally with the time), as a page sends it. */
    private static java.util.Date toDate(Object value) {
        if (value instanceof Number) {
            return new java.util.Date(((Number) value).longValue());
        }
        String text = ((String) value).trim().replace('T', ' ');
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new java.text.SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("not a date: " + value, e);
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof ILocaleString || b instanceof ILocaleString) {
            return String.valueOf(a).equals(String.valueOf(b));
        }
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        if (row == null) {
            return getEntryEntity(entryKey).isEmpty() ? -1 : 0;
        }
        return row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rows.addNew();
        row.set("seq", rows.size());
        dataChanged = true;
        setEntryCurrentRowIndex(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] rows = batchCreateNewEntryRow(entryKey, setter.getCount());
        beginInit();
        try {
            DynamicObjectCollection entry = getEntryEntity(entryKey);
            for (int i = 0; i < rows.length; i++) {
                for (Map.Entry<String, Object> e : setter.getRow(i).entrySet()) {
                    // a field of the entry row itself (its "id" too), not a main field of the same name
                    setValue(entry.get(rows[i]), e.getKey(), e.getValue(), rows[i]);
                }
            }
        } finally {
            endInit();
        }
        return rows;
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        deleteEntryRows(entryKey, new int[]{rowIndex});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        renumber(rows);
        dataChanged = true;
    }

    private static void renumber(List<DynamicObject> rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        dataChanged = true;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    private boolean dataLoaded;

    @Override
    public boolean isDataLoaded() {
        return dataLoaded;
    }

    public void setDataLoaded(boolean dataLoaded) {
        this.dataLoaded = dataLoaded;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public void updateCache() {
    }

    public String getEntityId() {
        return entityId;
    }
}
