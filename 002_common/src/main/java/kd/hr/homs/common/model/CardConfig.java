/*
 * Holds one content item offered in the card-style designer: its id, display name, position,
 * dimension name and sample text, each stored as given with no checks.
 */
package kd.hr.homs.common.model;

import java.io.Serializable;

/**
 * @Description DTO-卡片配置（卡片样式设计器中可选的卡片内容项）
 */
public class CardConfig implements Serializable {

    /**
     * An explicit serial version, so the serialized form does not rest on a computed value.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 卡片配置id
     */
    private String id;

    /**
     * 名称
     */
    private String name;

    /**
     * 序号
     */
    private int index;

    /**
     * 卡片维度名称
     */
    private String carddimensionName;

    /**
     * 示例数据（只取第一段）
     */
    private String sampledate;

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

    /**
     * A primitive int, so an item whose index was never set reads 0 rather than null.
     */
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getCarddimensionName() {
        return carddimensionName;
    }

    public void setCarddimensionName(String carddimensionName) {
        this.carddimensionName = carddimensionName;
    }

    /**
     * Holds a single sample string, unlike CardStyleField, which also keeps a split array.
     */
    public String getSampledate() {
        return sampledate;
    }

    public void setSampledate(String sampledate) {
        this.sampledate = sampledate;
    }
}
