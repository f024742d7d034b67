// Stand-in for the platform's list view: the rows of its bill form's entity that the list plug-ins' filters let through; a tree list also has a tree.
package kd.bos.mvc.list;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import standin.DataStore;
import standin.Filters;
import standin.Metadata;
import standin.Query;
import standin.form.TreeModel;

public class ListView extends BaseView implements IListView {
    private final String billFormId;
    private final boolean tree;
    private final TreeModel treeModel = new TreeModel();
    private final List<QFilter> treeFilters = new ArrayList<>();
    private List<DynamicObject> rows = new ArrayList<>();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private Object focusRowPkId;
    private boolean treeListening;

    public ListView(FormShowParameter showParameter, AbstractFormDataModel model, IFormView parentView, boolean tree) {
        super(showParameter, model, parentView);
        String bill = showParameter instanceof ListShowParameter ? ((ListShowParameter) showParameter).getBillFormId() : null;
        this.billFormId = bill != null ? bill : Metadata.entityOf(showParameter.getFormId());
        this.tree = tree;
    }

    @Override
    public String getBillFormId() {
        return billFormId;
    }

    /** The entity whose rows the list shows. */
    public String getListEntity() {
        return Metadata.entityOf(billFormId);
    }

    /** The rows the list shows now. */
    public List<DynamicObject> getRows() {
        return rows;
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> list = new ArrayList<>();
        for (IFormPlugin p : getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                list.add((AbstractListPlugin) p);
            }
        }
        return list;
    }

    /** Loads the rows again: the show parameter's filters, the plug-ins' filters, the tree's filters. */
    @Override
    public void refresh() {
        SetFilterEvent e = new SetFilterEvent(this, null, mainOrgQFilter);
        if (mainOrgQFilter != null) {
            e.getQFilters().add(mainOrgQFilter);
        }
        if (getFormShowParameter() instanceof ListShowParameter) {
            e.getQFilters().addAll(((ListShowParameter) getFormShowParameter()).getListFilterParameter().getQFilters());
            e.setOrderBy(((ListShowParameter) getFormShowParameter()).getListFilterParameter().getOrderBy());
        }
        for (AbstractListPlugin p : listPlugins()) {
            p.setFilter(e);
        }
        List<QFilter> filters = new ArrayList<>(e.getQFilters());
        filters.addAll(treeFilters);
        filters.addAll(this.<BillList>getControl("billlistap").getDataPermQFilters());
        if (e.getSpecialDataPermQFilter() != null) {
            filters.add(e.getSpecialDataPermQFilter());
        }
        Date day = asOf();
        if (day != null) {
            // a list of history versions as of a date shows each record's version in effect that day
            filters.add(new QFilter("iscurrentversion", "=", "0"));
            filters.add(new QFilter("datastatus", "in", Arrays.asList("1", "2")));
            filters.add(new QFilter("bsed", "<=", day));
            filters.add(new QFilter("bsled", ">=", day));
        }
        List<Filters.Context> contexts = new ArrayList<>();
        java.util.Map<Filters.Context, DynamicObject> rowOf = new java.util.IdentityHashMap<>();
        for (DynamicObject row : DataStore.all(getListEntity())) {
            Filters.Context ctx = new Filters.Context(row, null, null);
            if (Filters.test(filters.toArray(new QFilter[0]), ctx)) {
                contexts.add(ctx);
                rowOf.put(ctx, row);
            }
        }
        Query.sort(contexts, e.getOrderBy());
        List<DynamicObject> loaded = new ArrayList<>();
        for (Filters.Context ctx : contexts) {
            loaded.add(rowOf.get(ctx));
        }
        // the plug-ins see the rows before the list shows them, and may change what is shown
        kd.bos.dataentity.entity.DynamicObjectCollection page = new kd.bos.dataentity.entity.DynamicObjectCollection(null, null, loaded);
        kd.bos.entity.datamodel.events.BeforePackageDataEvent pack = new kd.bos.entity.datamodel.events.BeforePackageDataEvent(this, page);
        for (AbstractListPlugin p : listPlugins()) {
            p.beforePackageData(pack);
        }
        rows = new ArrayList<>(page);
    }

    /** The day of a list of history versions: the custom parameter its metadata's "asof" names (yyyy-MM-dd), or null. */
    private Date asOf() {
        String param = standin.form.Host.formMeta(this).getString("asof");
        Object day = param == null ? null : getFormShowParameter().getCustomParam(param);
        try {
            return day == null ? null : HRDateTimeUtils.parseDate(String.valueOf(day));
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + day, e);
        }
    }

    /** The filter panel's columns: a common filter column per field of the metadata's "filtercolumns", as the plug-ins set them up. */
    public final java.util.Map<String, kd.bos.filter.FilterColumn> filterColumns = new java.util.LinkedHashMap<>();

    /** The columns the list shows (metadata "columns"), as the plug-ins left them. */
    public final List<kd.bos.list.IListColumn> columns = new ArrayList<>();
    private QFilter mainOrgQFilter;

    /** A person picks the main orgs (business units) in the list's filter panel; the list reloads. */
    public void filterMainOrg(String... orgIds) {
        mainOrgQFilter = new QFilter("org", "in", new ArrayList<>(java.util.Arrays.asList(orgIds)));
        refresh();
    }

    /** The list builds its columns: the plug-ins hear beforeCreateListColumns. */
    public void createListColumns() {
        com.alibaba.fastjson.JSONArray keys = Metadata.get(getFormId()).getJSONArray("columns");
        if (keys != null) {
            for (Object key : keys) {
                columns.add(new kd.bos.list.ListColumn(String.valueOf(key)));
            }
        }
        kd.bos.form.events.BeforeCreateListColumnsArgs args = new kd.bos.form.events.BeforeCreateListColumnsArgs(this, columns);
        for (AbstractListPlugin p : listPlugins()) {
            p.beforeCreateListColumns(args);
        }
    }

    /** The list's filter panel is set up when the list opens: its columns are made, then the list plug-ins' filterContainerInit. */
    public void initFilterContainer() {
        com.alibaba.fastjson.JSONArray names = standin.form.Host.formMeta(this).getJSONArray("filtercolumns");
        if (names != null) {
            for (Object name : names) {
                filterColumns.put(String.valueOf(name), new kd.bos.filter.CommonFilterColumn(String.valueOf(name)));
            }
        }
        kd.bos.form.events.FilterContainerInitArgs args = new kd.bos.form.events.FilterContainerInitArgs(this, filterColumns);
        for (AbstractListPlugin p : listPlugins()) {
            p.filterContainerInit(args);
        }
    }

    // ---- selection ----

    private ListSelectedRow selectedRow(Object pk) {
        ListSelectedRow row = new ListSelectedRow(pk);
        for (DynamicObject r : rows) {
            if (Filters.eq(r.getPkValue(), pk)) {
                row.setNumber(r.getString("number"));
                row.setName(r.getString("name"));
            }
        }
        return row;
    }

    /** A person selects rows of the list by primary key; the first is focused. */
    public void selectRows(Object... pks) {
        selected.clear();
        for (Object pk : pks) {
            selected.add(selectedRow(pk));
        }
        focusRowPkId = pks.length == 0 ? null : pks[0];
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    @Override
    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focusRowPkId == null ? null : selectedRow(focusRowPkId);
    }

    @Override
    public ListSelectedRowCollection selectedData() {
        return selected;
    }

    @Override
    public DynamicObject[] operationData() {
        List<DynamicObject> data = new ArrayList<>();
        for (ListSelectedRow row : selected) {
            DynamicObject obj = DataStore.find(getListEntity(), row.getPrimaryKeyValue());
            if (obj != null) {
                data.add(obj);
            }
        }
        return data.toArray(new DynamicObject[0]);
    }

    /** A person clicks the link of a field in the row of that key. */
    public HyperLinkClickArgs clickLink(String fieldName, Object pk) {
        selectRows(pk);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(getControl("billlistap"), fieldName, rowIndex(pk)));
        for (AbstractListPlugin p : listPlugins()) {
            p.billListHyperLinkClick(args);
        }
        return args;
    }

    /** A person double-clicks the row of that key. */
    public ListRowClickEvent doubleClickRow(Object pk) {
        selectRows(pk);
        ListRowClickEvent e = new ListRowClickEvent(getControl("billlistap"), selectedRow(pk));
        for (AbstractListPlugin p : listPlugins()) {
            p.listRowDoubleClick(e);
        }
        return e;
    }

    /** A person clicks the row of that key. */
    public ListRowClickEvent clickRow(Object pk) {
        selectRows(pk);
        ListRowClickEvent e = new ListRowClickEvent(getControl("billlistap"), selectedRow(pk));
        for (AbstractListPlugin p : listPlugins()) {
            p.listRowClick(e);
        }
        return e;
    }

    private int rowIndex(Object pk) {
        for (int i = 0; i < rows.size(); i++) {
            if (Filters.eq(rows.get(i).getPkValue(), pk)) {
                return i;
            }
        }
        return -1;
    }

    // ---- the tree of a tree list ----

    public boolean isTree() {
        return tree;
    }

    private ITreeListView treeListView;

    public ITreeListView getTreeListView() {
        if (treeListView == null) {
            treeListView = newTreeListView();
        }
        return treeListView;
    }

    private ITreeListView newTreeListView() {
        final ListView self = this;
        return new ITreeListView() {
            @Override
            public ITreeModel getTreeModel() {
                return treeModel;
            }

            @Override
            public TreeView getTreeView() {
                return self.getControl("treeview");
            }

            @Override
            public void focusRootNode() {
                if (treeModel.getRoot() != null) {
                    clickNode(treeModel.getRoot().getId());
                }
            }

            @Override
            public void refreshTreeView() {
                // a list without a tree has none to refresh (nor a root to focus)
                if (tree) {
                    initializeTree();
                }
            }
        };
    }

    /** The tree list starts: its plug-ins build the tree. */
    public void initializeTree() {
        TreeView treeView = getControl("treeview");
        if (!treeListening) {
            treeView.addTreeNodeClickListener(new kd.bos.form.control.events.TreeNodeClickListener() {
                @Override
                public void treeNodeClick(TreeNodeEvent event) {
                    nodeClicked(event);
                }
            });
            treeListening = true;
        }
        EventObject e = new EventObject(this);
        for (AbstractListPlugin p : listPlugins()) {
            if (p instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) p).initializeTree(e);
            }
        }
    }

    /** A person clicks a tree node (the code does the same through the tree view's treeNodeClick). */
    public void clickNode(String nodeId) {
        TreeView treeView = getControl("treeview");
        kd.bos.entity.tree.TreeNode node = treeView.find(nodeId);
        treeView.treeNodeClick(node == null ? null : node.getParentid(), nodeId);
    }

    /** The tree view heard a node click: it becomes current, the plug-ins filter the list by it, and the list reloads. */
    public void nodeClicked(TreeNodeEvent e) {
        TreeView treeView = getControl("treeview");
        treeModel.setCurrentNodeId(e.getNodeId());
        BuildTreeListFilterEvent filterEvent = new BuildTreeListFilterEvent(this, e.getNodeId());
        for (AbstractListPlugin p : listPlugins()) {
            if (p instanceof AbstractTreeListPlugin) {
                if (!treeView.hasTreeNodeClickListener(p)) {
                    ((AbstractTreeListPlugin) p).treeNodeClick(e);
                }
                ((AbstractTreeListPlugin) p).buildTreeListFilter(filterEvent);
            }
        }
        treeFilters.clear();
        treeFilters.addAll(filterEvent.getFilters());
        refresh();
    }

    /** A person searches the tree for a text. */
    public void search(String text) {
        kd.bos.form.control.events.SearchEnterEvent e = new kd.bos.form.control.events.SearchEnterEvent(this, text);
        for (AbstractListPlugin p : listPlugins()) {
            if (p instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) p).search(e);
            }
        }
    }
}
