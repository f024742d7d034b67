/*
 * Shared string keys for the position bill page, the plugin bundles and the org tree filter;
 * interface fields are implicitly public static final constants.
 */
package kd.hr.homs.common.constants.position;

/**
 * hr的OPFORM的常量类
 */
public interface HomsPositionConstants {

    String PAGE_HOMSPOSITIONBILL = "homs_positionbill"; //hr编制领域的标准岗位单据

    String ODC_HOMS_FORMPLUGIN = "odc-homs-formplugin"; //form插件所在bundle

    String ODC_HOMS_OPPLUGIN = "odc-homs-opplugin"; //op插件所在bundle

    String PAGE_ORGMD_TREE_FILTER = "homs_orgmdtreefilter"; //标准岗位的组织树过滤

}
