/*
 * Describes one field placed on a card style: which entity field it shows, the text before and
 * after it, font and alignment, and its box given by x, y, width and height. All values are stored
 * properties with no conversion between them. So the string sample and its array form, and the
 * numeric flags, mean only what the caller put in.
 */
package kd.hr.homs.common.model;

import java.io.Serializable;

/**
 * @Description DTO-卡片样式显示字段
 */
public class CardStyleField implements Serializable {

    /**
     * A fixed serial version, so serialized copies are matched against this value rather than one
     * computed from the fields.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 卡片内容项id
     */
    private String id;

    /**
     * 卡片内容id
     */
    private String cardcontentid;

    /**
     * 字段标识
     */
    private String fieldidentifier;

    /**
     * 实体标识
     */
    private String entityidentifier;

    /**
     * 字段名称
     */
    private String name;

    /**
     * 前置文本
     */
    private String beforecontent;

    /**
     * 后置文本
     */
    private String aftercontent;

    /**
     * 行数
     */
    private String rows;

    /**
     * 字体大小
     */
    private String wordsize;

    /**
     * 粗体：1是0否
     */
    private int bold;

    /**
     * x坐标
     */
    private int xcoordinate;

    /**
     * y坐标
     */
    private int ycoordinate;

    /**
     * 宽
     */
    private int wide;

    /**
     * 高
     */
    private int high;

    /**
     * 对齐方式
     */
    private String fontjustification;

    /**
     * 内容自适应
     */
    private int contentadaptation;

    /**
     * 示例数据，以!分隔
     */
    private String sampledate;

    /**
     * 示例数据列表
     */
    private String[] sampledates;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCardcontentid() {
        return cardcontentid;
    }

    public void setCardcontentid(String cardcontentid) {
        this.cardcontentid = cardcontentid;
    }

    public String getFieldidentifier() {
        return fieldidentifier;
    }

    public void setFieldidentifier(String fieldidentifier) {
        this.fieldidentifier = fieldidentifier;
    }

    public String getEntityidentifier() {
        return entityidentifier;
    }

    public void setEntityidentifier(String entityidentifier) {
        this.entityidentifier = entityidentifier;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBeforecontent() {
        return beforecontent;
    }

    public void setBeforecontent(String beforecontent) {
        this.beforecontent = beforecontent;
    }

    public String getAftercontent() {
        return aftercontent;
    }

    public void setAftercontent(String aftercontent) {
        this.aftercontent = aftercontent;
    }

    /**
     * Row count and font size are strings, not numbers, so callers must parse them and handle
     * empty or non-numeric text.
     */
    public String getRows() {
        return rows;
    }

    public void setRows(String rows) {
        this.rows = rows;
    }

    public String getWordsize() {
        return wordsize;
    }

    public void setWordsize(String wordsize) {
        this.wordsize = wordsize;
    }

    /**
     * A primitive int that defaults to 0, which under the 1/0 rule means not bold when unset;
     * content adaptation below also defaults to 0.
     */
    public int getBold() {
        return bold;
    }

    public void setBold(int bold) {
        this.bold = bold;
    }

    /**
     * Coordinates and size are ints with no range check, so negative or zero values are stored as
     * given.
     */
    public int getXcoordinate() {
        return xcoordinate;
    }

    public void setXcoordinate(int xcoordinate) {
        this.xcoordinate = xcoordinate;
    }

    public int getYcoordinate() {
        return ycoordinate;
    }

    public void setYcoordinate(int ycoordinate) {
        this.ycoordinate = ycoordinate;
    }

    public int getWide() {
        return wide;
    }

    public void setWide(int wide) {
        this.wide = wide;
    }

    public int getHigh() {
        return high;
    }

    public void setHigh(int high) {
        this.high = high;
    }

    /**
     * Alignment is a free string, and no values are checked here.
     */
    public String getFontjustification() {
        return fontjustification;
    }

    public void setFontjustification(String fontjustification) {
        this.fontjustification = fontjustification;
    }

    public int getContentadaptation() {
        return contentadaptation;
    }

    public void setContentadaptation(int contentadaptation) {
        this.contentadaptation = contentadaptation;
    }

    /**
     * Setting the "!"-separated string does not fill the array below, and setting the array does
     * not rebuild the string, so whoever fills one keeps the other in step; for example, "A!B"
     * pairs with {"A", "B"}.
     */
    public String getSampledate() {
        return sampledate;
    }

    public void setSampledate(String sampledate) {
        this.sampledate = sampledate;
    }

    /**
     * Returns the stored array itself, so writing to an element changes this object.
     */
    public String[] getSampledates() {
        return sampledates;
    }

    public void setSampledates(String[] sampledates) {
        this.sampledates = sampledates;
    }
}
