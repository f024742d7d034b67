/*
 * Reads homs application parameters from the SystemParamServiceHelper cache. It uses org 100000
 * for the parameterless getters and the given BU org for the others. Boolean parameters that are
 * absent read as false.
 */
package kd.hr.homs.business.service.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * <p> 系统参数辅助类 </p>
 */
public class SystemParamHelper {

  /**
   * 兼任维度按组织选择参数标识符
   */
  private static final String CHOOSE_ALL_ORG = "chooseallorg";

  /**
   * 人员在岗，组织停用允许参数编码
   */
  private static final String ALLOW_ON_POS_DISABLE = "allowonposdisable";

  /**
   * 组织图展示所有协作组织参数标识符
   */
  private static final String CHART_SHOW_ALL_COOP_ORG = "chartshowallcooporg";

  /**
   * 获取根组织下的组织相关参数
   *
   * @return boolean
   */
  public static boolean getOrgParameter() {
    Object parameter = getParameter(CHOOSE_ALL_ORG);
    // A null value reads as false; a non-Boolean value would fail the cast.
    return parameter != null && (Boolean) parameter;
  }

  /**
   * 获取某单个组织对应的bu配置的参数
   * @param buOrgId bu组织id
   * @return boolean
   */
  public static boolean getOrgParameter(Long buOrgId) {
    AppInfo appInfo = AppMetadataCache.getAppInfo("homs");
    // When the homs app metadata is missing, the parameter is loaded with a null app id.
    String appId = appInfo != null ? appInfo.getId() : null;
    AppParam appParam = new AppParam(appId, buOrgId);
    Object parameter = SystemParamServiceHelper.loadAppParameterFromCache(appParam, CHOOSE_ALL_ORG);
    return parameter != null && (Boolean) parameter;
  }

  /**
   * 获取bu对应的参数
   * @param buOrgIdList buOrgIdList
   * @return map
   */
  public static Map<String, Map<String, Object>> getBatchParameter(List<Long> buOrgIdList) {
    AppInfo appInfo = AppMetadataCache.getAppInfo("homs");
    // Without app metadata, the app id is left unset rather than passed as null.
    AppParam appParam = new AppParam();
    if (appInfo != null) {
      appParam.setAppId(appInfo.getId());
    }

    return SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(appParam, buOrgIdList);
  }

  /**
   * 获取bu配置参数对应关系
   * @param buOrgIdSet buOrgIdSet
   * @return map
   */
  public static Map<Long, Boolean> getBatchOrgParameter(Set<Long> buOrgIdSet) {
    Map<String, Map<String, Object>> parameterMap = getBatchParameter(new ArrayList<>(buOrgIdSet));
    Map<Long, Boolean> resultMap = new HashMap<>(buOrgIdSet.size());
    for (Long buOrgId : buOrgIdSet) {
      // An empty or null parameter map returns an empty result instead of a false entry for each
      // BU, so callers must handle missing keys.
      if (CollectionUtils.isEmpty(parameterMap)) {
        return  resultMap;
      }
      Map<String, Object> map = parameterMap.get(String.valueOf(buOrgId));
      // Lookups use the BU id as a String key. A missing BU entry or a missing chooseallorg value
      // gives FALSE; for example, BU 5 with map {} maps to false.
      Boolean flag = !CollectionUtils.isEmpty(map) && map.get(CHOOSE_ALL_ORG) != null ?
          (Boolean) map.get(CHOOSE_ALL_ORG) : Boolean.FALSE;
      resultMap.put(buOrgId, flag);
    }

    return resultMap;
  }

  /**
   * 人员在岗，组织停用允许参数，固定返回false
   *
   * @param buOrgId BU组织ID
   * @return boolean
   */
  public static boolean getAllowPersonOnPosDisableParameter(Long buOrgId) {
    // The buOrgId argument is ignored.
    return false;
  }

  /**
   * 获取根组织下的参数值
   * @param param param
   * @return object
   */
  public static Object getParameter(String param) {
    AppInfo appInfo = AppMetadataCache.getAppInfo("homs");
    String appId = appInfo != null ? appInfo.getId() : null;
    // Every parameter read through this method uses org 100000, whatever the caller's org.
    Long orgPk = 100000L;
    AppParam appParam = new AppParam(appId, orgPk);
    return SystemParamServiceHelper.loadAppParameterFromCache(appParam, param);
  }

  /**
   * 组织图展示所有协作组织参数，获取组织的参数
   *
   * @return boolean
   */
  public static boolean getChartAllCooperationOrgParameter() {
    Object parameter = getParameter(CHART_SHOW_ALL_COOP_ORG);
    return parameter != null && (Boolean) parameter;
  }
}
