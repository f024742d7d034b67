/*
 * Saves, deletes and updates records of the "homs_orgchgrecord" entity through
 * HRBaseServiceHelper, creating a new helper on each call. Every method reports its outcome in a
 * three-entry map with "code", "status" and "errMsg" instead of throwing. On success these are
 * 200, "success" and an empty message. Any exception is logged and turned into 500, "error" and
 * the exception's message. The logger is the only shared state.
 */
package kd.odc.homs.mservice;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.odc.homs.mservice.api.IHOMSAdminChgDetailService;

public class HOMSAdminChgDetailServiceImpl implements IHOMSAdminChgDetailService{

	
	private static final Log LOG = LogFactory.getLog(HOMSAdminChgDetailServiceImpl.class);
	
	/**
	 * Stores all given objects with one save call, so callers must check "code" rather than catch
	 * exceptions.
	 */
	public Map<String,Object> saveAdminChgDetail(DynamicObject[] dynamicObjects) {
		Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(3);
		try {
			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_orgchgrecord");	
			serviceHelper.save(dynamicObjects);
			resultMap.put("code", 200);
			resultMap.put("status", "success");
			resultMap.put("errMsg", "");
		} catch (Exception ex) {
			LOG.error("HOMSAdminChgDetailServiceImpl method[HOMSAdminChgDetailServiceImpl] failed", ex);
			resultMap.put("code", 500);
			resultMap.put("status", "error");
			// getMessage can return null, so "errMsg" may hold null on failure.
			resultMap.put("errMsg", ex.getMessage());
		}
		return resultMap;
	}

	@Override
	public Map<java.lang.String, java.lang.Object> deleteAdminChgByInitBatch(long initbatch) {
		Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(3);
		try {
			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_orgchgrecord");  
			serviceHelper.deleteByFilter(new QFilter[] {
					new QFilter("initbatch", "=", initbatch)
			});
			resultMap.put("code", 200);
			resultMap.put("status", "success");
			resultMap.put("errMsg", "");
		} catch (Exception ex) {
			LOG.error("HOMSAdminChgDetailServiceImpl method[deleteAdminChgByInitBatch] failed", ex);
			resultMap.put("code", 500);
			resultMap.put("status", "error");
			resultMap.put("errMsg", ex.getMessage());
		}
		return resultMap;
	}

	@Override
	public Map<java.lang.String, java.lang.Object> updateAdminChgByInitBatch(long initbatch) {
		Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(3);
		try {
			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_orgchgrecord");  
			// Loads every record of the batch so each can be changed and then written back.
			DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[] {
					new QFilter("initbatch", "=", initbatch)
			});
			
			for (DynamicObject dynamicObject : dynamicObjects) {
				// Stores the status as the string "2", not as a number.
				dynamicObject.set("initstatus", "2");
			}
			
			// Writes all changed records back in one update after the loop.
			serviceHelper.update(dynamicObjects);
			
			resultMap.put("code", 200);
			resultMap.put("status", "success");
			resultMap.put("errMsg", "");
		} catch (Exception ex) {
			LOG.error("HOMSAdminChgDetailServiceImpl method[updateAdminChgByInitBatch] failed", ex);
			resultMap.put("code", 500);
			resultMap.put("status", "error");
			resultMap.put("errMsg", ex.getMessage());
		}
		return resultMap;
	}

}
