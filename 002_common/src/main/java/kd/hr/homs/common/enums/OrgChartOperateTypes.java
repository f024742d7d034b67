package kd.hr.homs.common.enums;

/**
 * 组织架构图与前端自定义控件通信时的操作类型（operateType）
 */
public enum OrgChartOperateTypes {
    /**
     * 操作失败
     */
    FAIL(0),
    /**
     * 条件查询
     */
    CONDITION_QUERY(1),
    /**
     * 节点点击
     */
    NODE_CLICK(2),
    /**
     * 保存个性化样式
     */
    SAVE_PERSONAL_STYLE(3),
    /**
     * 更新个性化样式
     */
    UPDATE_PERSONAL_STYLE(4),
    /**
     * 隐藏左侧树
     */
    HIDE_LEFT_TREE(5),
    /**
     * 显示左侧树
     */
    SHOW_LEFT_TREE(6);

    /**
     * The number sent to the front end; each constant has its own.
     */
    private final int value;

    OrgChartOperateTypes(int value) {
        this.value = value;
    }

    /**
     * Each value now equals the constant's ordinal. The front end reads this number, so reordering
     * constants must not change it.
     */
    public int getValue() {
        return value;
    }
}
