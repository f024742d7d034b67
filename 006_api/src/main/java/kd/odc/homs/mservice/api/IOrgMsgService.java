package kd.odc.homs.mservice.api;

import java.util.Map;

/**
 * Both methods take a primitive long version id, so callers cannot pass null.
 */
public interface IOrgMsgService {

	/**
	 * 通过部门版本ID获取部门详细信息
	 * @param orgVerId 部门版本ID
	 * @return
	 */
	Map<String, Object> getOrgInfoByOrgVid(long orgVerId);
	
	/**
	 * 通过部门版本ID获取部门详细信息
	 * @param orgVerId 部门版本ID
	 * @return
	 */
	Map<String, Object> getOrgInfoByOrgVidForAdd(long orgVerId);
}
