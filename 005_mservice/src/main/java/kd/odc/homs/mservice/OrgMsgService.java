/*
 * Looks up one administrative organization version by its ID and collects the collaboration
 * relations its business object held on that version's effective start day. Both public methods
 * run the same two queries: first the haos_adminorgdetail row by ID, then haos_orgteamcooprel rows
 * keyed on the row's boid and limited to ranges covering the truncated bsed day. They differ only
 * in the organization fields selected; the second also reads enable. A found organization is
 * wrapped by buildSuccessResult with code 200 and an empty message.
 */
package kd.odc.homs.mservice;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.odc.homs.mservice.api.IOrgMsgService;

public class OrgMsgService implements IOrgMsgService {


    @Override
    public Map<String, Object> getOrgInfoByOrgVid(long orgVid) {
        // Holds the payload under "org" and "relation"; if no organization is found this map is
        // returned bare and empty, without the code/ErrMsg/data envelope.
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(2);
        //按版本id查询组织
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter idFilter = new QFilter("id", "=", orgVid);
        DynamicObject dys = serviceHelper.queryOriginalOne("id,boid,number,name,parentorg,adminorgtype,"
                + "belongcompany,bsed,corporateorg,adminorgfunction,adminorglayer,"
                + "companyarea,city,workplace,tobedisableflag,safetype,safelevel", idFilter);

        //查询组织在生效日期当天有效的协作关系
        if (Objects.isNull(dys)) return result;
        Date date = dys.getDate("bsed");

        HRBaseServiceHelper coopRelHelper = new HRBaseServiceHelper("haos_orgteamcooprel");
        // Matches on boid, the ID shared by the organization's versions, not on the version ID
        // passed in.
        QFilter filter = new QFilter("org", "=", dys.getLong("boid"));
        // Both date bounds use the same truncated day, so a relation qualifies only if its
        // bsed..bsled range includes that day.
        filter = filter.and(new QFilter("iscurrentversion", "=", "0"))
                .and(new QFilter("enable", "=", "1"))
                .and(new QFilter("datastatus", "=", "1"))
                .and(new QFilter("bsled", ">=", HRDateTimeUtils.truncateDate(date)))
                .and(new QFilter("bsed", "<=", HRDateTimeUtils.truncateDate(date)))
                .and(new QFilter("initstatus", "not in", new String[]{"0", "1"}));
        // Only the relation type ID and collaborating team ID are read; an empty collection is
        // still stored under "relation".
        DynamicObjectCollection cooperRelDys =
                coopRelHelper.queryOriginalCollection("coopreltype.id,cooporgteam.id", new QFilter[]{filter});
        result.put("org", dys);
        result.put("relation", cooperRelDys);
        return buildSuccessResult(200, "", result);
    }

    @Override
    public Map<String, Object> getOrgInfoByOrgVidForAdd(long orgVid) {
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(2);
        //按版本id查询组织
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter idFilter = new QFilter("id", "=", orgVid);
        DynamicObject dys = serviceHelper.queryOriginalOne("id,boid,number,name,parentorg,adminorgtype,"
                + "belongcompany,corporateorg,adminorgfunction,adminorglayer,"
                + "companyarea,city,bsed,workplace,tobedisableflag,safetype,safelevel,enable", idFilter);

        //查询组织在生效日期当天有效的协作关系
        if (Objects.isNull(dys)) return result;
        Date date = dys.getDate("bsed");

        HRBaseServiceHelper coopRelHelper = new HRBaseServiceHelper("haos_orgteamcooprel");
        QFilter filter = new QFilter("org", "=", dys.getLong("boid"));
        filter = filter.and(new QFilter("iscurrentversion", "=", "0"))
                .and(new QFilter("enable", "=", "1"))
                .and(new QFilter("datastatus", "=", "1"))
                .and(new QFilter("bsled", ">=", HRDateTimeUtils.truncateDate(date)))
                .and(new QFilter("bsed", "<=", HRDateTimeUtils.truncateDate(date)))
                .and(new QFilter("initstatus", "not in", new String[]{"0", "1"}));
        DynamicObjectCollection cooperRelDys =
                coopRelHelper.queryOriginalCollection("coopreltype.id,cooporgteam.id", new QFilter[]{filter});
        result.put("org", dys);
        result.put("relation", cooperRelDys);
        return  buildSuccessResult(200, "", result);
    }

    /**
     * 返回成功结果
     */
    private static Map<String, Object> buildSuccessResult(int code, String ErrMsg, Object data) {
        // The envelope nests the payload, so callers find the organization at data.org and
        // relations at data.relation.
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(3);
        result.put("code", code);
        result.put("ErrMsg", ErrMsg);
        result.put("data", data);
        return result;
    }
}
