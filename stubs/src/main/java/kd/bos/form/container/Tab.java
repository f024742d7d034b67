// Stand-in for the platform's tab control: the current tab page.
package kd.bos.form.container;

public class Tab extends Container {
    private String currentTab;

    public String getCurrentTab() {
        return currentTab;
    }

    /** A person (or the code) selects a tab page. */
    public void activeTab(String tabKey) {
        this.currentTab = tabKey;
    }
}
