// Stand-in for the platform's tree part of a tree list view.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;

public interface ITreeListView {
    ITreeModel getTreeModel();

    TreeView getTreeView();

    void focusRootNode();

    void refreshTreeView();
}
