// Stand-in for the platform's tree view control: the focused node a person clicked.
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

public class TreeView extends Control {
    private final TreeState treeState = new TreeState();

    /** The tree's focus, as the platform reports it. */
    public static class TreeState {
        private Map<String, Object> focusNode = new HashMap<>();

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }

        public void setFocusNode(Map<String, Object> focusNode) {
            this.focusNode = focusNode;
        }
    }

    public TreeState getTreeState() {
        return treeState;
    }
}
