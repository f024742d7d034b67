// Stand-in for the platform's reference (F7) field editor: keeps the listeners that hear a person open the pick list.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private kd.bos.orm.query.QFilter searchFilter;
    private boolean f7BatchFill;

    public void setF7BatchFill(boolean f7BatchFill) {
        this.f7BatchFill = f7BatchFill;
    }

    public boolean isF7BatchFill() {
        return f7BatchFill;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** The name/number filter of what a person typed in the field, or null. */
    public kd.bos.orm.query.QFilter getSearchFilter() {
        return searchFilter;
    }

    public void setSearchFilter(kd.bos.orm.query.QFilter searchFilter) {
        this.searchFilter = searchFilter;
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }
}
