// Stand-in for the platform's entry grid: the rows a person selected and focused, and column properties set on it.
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final EntryState entryState = new EntryState();
    private final Map<String, Object> columnProperties = new HashMap<>();

    /** The grid's focus, as the platform reports it. */
    public static class EntryState {
        private int focusRow = -1;
        private int[] selectedRows = new int[0];

        public int[] getSelectedRows() {
            return selectedRows.clone();
        }

        public int getFocusRow() {
            return focusRow;
        }

        public void setFocusRow(int focusRow) {
            this.focusRow = focusRow;
        }
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** A person selects rows; the first becomes the focused row. */
    public void selectRows(int... rows) {
        selectRows = rows.clone();
        entryState.selectedRows = rows.clone();
        entryState.setFocusRow(rows.length == 0 ? -1 : rows[0]);
        if (rows.length > 0) {
            view.getModel().setEntryCurrentRowIndex(key, rows[0]);
        }
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public void setColumnProperty(String column, String property, Object value) {
        columnProperties.put(column + "." + property, value);
    }

    public Map<String, Object> getColumnProperties() {
        return columnProperties;
    }
}
