// Stand-in for the platform's list column contract.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    void setVisible(int visible);

    int getVisible();

    void setFixed(boolean fixed);
}
