// Stand-in for the platform's listener of a tree node clicked.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    default void treeNodeClick(TreeNodeEvent event) {
    }
}
