/*
 * Carries one card style: its id, name, number, dimension id and dimension name, and the fields it
 * shows, both as CardStyleField objects and as a list of names. It is a plain Serializable bean
 * with no logic, and its setters store the given lists by reference.
 */
package kd.hr.homs.common.model;

import java.io.Serializable;
import java.util.List;

/**
 * @Description DTO-卡片样式
 */
public class CardStyle implements Serializable {

    /**
     * Keep this value unchanged so instances serialized earlier can still be deserialized.
     */
    private static final long serialVersionUID = 2022049658749187540L;

    /**
     * Like the default style ids in PositionChartConstants, the id is a String.
     */
    private String id;
    /**
     * 样式名称
     */
    private String name;
    /**
     * 样式标识
     */
    private String number;

    /**
     * 样式维度
     */
    private String carddimensionId;

    /**
     * 卡片维度名称
     */
    private String carddimensionName;

    /**
     * 显示字段
     */
    private List<CardStyleField> cardStyleFields;

    /**
     * 卡片样式项名称集合
     */
    private List<String> cardStyleFieldNames;

    public String getCarddimensionName() {
        return carddimensionName;
    }

    public void setCarddimensionName(String carddimensionName) {
        this.carddimensionName = carddimensionName;
    }

    /**
     * This list is kept apart from cardStyleFields, and nothing here keeps the two lists in step.
     */
    public List<String> getCardStyleFieldNames() {
        return cardStyleFieldNames;
    }

    public void setCardStyleFieldNames(List<String> cardStyleFieldNames) {
        this.cardStyleFieldNames = cardStyleFieldNames;
    }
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

    public String getCarddimensionId() {
        return carddimensionId;
    }

    public void setCarddimensionId(String carddimensionId) {
        this.carddimensionId = carddimensionId;
    }

    /**
     * Returns the stored list itself, so a caller's edits change this object; the value is null
     * until set.
     */
    public List<CardStyleField> getCardStyleFields() {
        return cardStyleFields;
    }

    public void setCardStyleFields(List<CardStyleField> cardStyleFields) {
        this.cardStyleFields = cardStyleFields;
    }
}
