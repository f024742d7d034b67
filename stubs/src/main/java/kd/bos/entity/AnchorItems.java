// Stand-in for the platform's anchor item: a key, its caption and sub items.
package kd.bos.entity;

import java.io.Serializable;
import java.util.List;

public class AnchorItems implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String key;
    private final String text;
    private final List<AnchorItems> children;

    public AnchorItems(String key, String text, List<AnchorItems> children) {
        this.key = key;
        this.text = text;
        this.children = children;
    }

    public String getKey() {
        return key;
    }

    public String getText() {
        return text;
    }

    public List<AnchorItems> getChildren() {
        return children;
    }
}
