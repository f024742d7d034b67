// Stand-in for the platform's anchor control: the items added and the highlight setting.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.AnchorItems;
import kd.bos.form.control.Control;

public class AnchorControl extends Control {
    private final List<AnchorItems> items = new ArrayList<>();
    private boolean highlight;

    public void addItems(List<AnchorItems> items) {
        this.items.addAll(items);
    }

    public List<AnchorItems> getItems() {
        return items;
    }

    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
    }

    public boolean isHighlight() {
        return highlight;
    }
}
