/*
 * Describes one structure-chart style: its name and number, the admin orgs it applies to, and the
 * card styles it uses in three forms. Those forms are an id list, an object list and a map keyed
 * by card dimension id. The three card-style fields are set separately and nothing keeps them
 * consistent, so a caller that fills one must fill the others to match.
 */
package kd.hr.homs.common.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * @Description DTO-结构图样式
 */
public class ChartStyle implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The style's id, held as a string.
     */
    private String id;

    /**
     * 样式名称
     */
    private String name;

    /**
     * 样式编码
     */
    private String number;

    /**
     * 卡片样式id集合
     */
    private List<String> cardStyleIds;

    /**
     * 适用的行政组织id集合
     */
    private List<Long> matchOrgIds;

    /**
     * 卡片样式
     */
    private List<CardStyle> cardStyles;

    /**
     * 卡片维度id与卡片样式的对应
     */
    private Map<String, CardStyle> carddimensionIdCardStyleMap;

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

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public List<String> getCardStyleIds() {
        return cardStyleIds;
    }

    public void setCardStyleIds(List<String> cardStyleIds) {
        this.cardStyleIds = cardStyleIds;
    }

    public List<Long> getMatchOrgIds() {
        return matchOrgIds;
    }

    public void setMatchOrgIds(List<Long> matchOrgIds) {
        this.matchOrgIds = matchOrgIds;
    }

    public List<CardStyle> getCardStyles() {
        return cardStyles;
    }

    public void setCardStyles(List<CardStyle> cardStyles) {
        this.cardStyles = cardStyles;
    }

    /**
     * The map is stored and returned by reference, so changes made through it reach this object,
     * and a dimension with no entry yields null from get.
     */
    public Map<String, CardStyle> getCarddimensionIdCardStyleMap() {
        return carddimensionIdCardStyleMap;
    }

    public void setCarddimensionIdCardStyleMap(Map<String, CardStyle> carddimensionIdCardStyleMap) {
        this.carddimensionIdCardStyleMap = carddimensionIdCardStyleMap;
    }
}
