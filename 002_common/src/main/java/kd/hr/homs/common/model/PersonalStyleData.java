/*
 * Mutable serializable bean that pairs a style name with the SearchChartData conditions saved with
 * it. Nothing is checked on set, so any field may be null.
 */
package kd.hr.homs.common.model;

import java.io.Serializable;

/**
 * @Description 个性化样式：前端保存的样式内容（content_tag）中的名称与查询条件
 */
public class PersonalStyleData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 个性化样式id；不在保存的内容中，读取后由记录id填入
     */
    private String id;

    /**
     * 样式名称
     */
    private String name;

    /**
     * 保存样式时的查询条件
     */
    private SearchChartData searchChartData;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SearchChartData getSearchChartData() {
        return searchChartData;
    }

    /**
     * The SearchChartData reference is stored as given, so later changes to that object also show
     * through this bean.
     */
    public void setSearchChartData(SearchChartData searchChartData) {
        this.searchChartData = searchChartData;
    }
}
