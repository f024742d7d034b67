// Stand-in for the platform's listener of a tree node expanded (its children asked for).
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    default void queryTreeNodeChildren(TreeNodeEvent event) {
    }
}
