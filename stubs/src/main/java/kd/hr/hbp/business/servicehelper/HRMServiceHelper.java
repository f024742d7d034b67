// Stand-in for calls to sibling HR services by name: small stand-ins answering from the in-memory store; every permission is granted.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import standin.DataStore;

/**
 * Services answered:
 * <ul>
 * <li>hrcs IHRCSBizDataPermissionService: every org and team is permitted ("all orgs"); the id
 * lists hold the current admin orgs (haos_adminorgdetail) and org teams (haos_adminorgteam).</li>
 * <li>hrcs IHRCSService queryPromptForString / queryPromptContent(form, key, data): the content of
 * the hrcs_prompt rows with that formid and key.</li>
 * <li>hrpi IHRPIPersonService / IHRPIEmployeeService: persons are hrpi_empposorgrel rows (adminorg,
 * position, name, number, headsculpture, isprimary, ischarge, optional bsed/bsled).</li>
 * <li>hbpm IPositionService queryPositionHisByOrgIds: position versions (hbpm_positionhr) of the orgs
 * in effect on the date.</li>
 * </ul>
 */
public class HRMServiceHelper {
    private static final String PERSON = "hrpi_empposorgrel";
    private static final String POSITION = "hbpm_positionhr";

    @SuppressWarnings("unchecked")
    public static <T> T invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        String call = appId + "." + serviceName + "." + methodName;
        switch (call) {
            case "hrcs.IHRCSBizDataPermissionService.getAuthorizedAdminOrgs":
            case "hrcs.IHRCSBizDataPermissionService.getAuthorizedAdminOrgsF7":
            case "hrcs.IHRCSBizDataPermissionService.getAuthorizedAdminOrgSet":
                // Every caller gets every current admin org and all-org permission here; the real
                // permission service answers per user and may grant fewer orgs.
                return (T) new AuthorizedOrgResult(true, allAdminOrgs());
            case "hrcs.IHRCSBizDataPermissionService.getAllAdminOrgs":
                return (T) allAdminOrgs();
            case "hrcs.IHRCSBizDataPermissionService.getAuthorizedAdminOrgsWithSubInfo":
                return (T) new AuthorizedOrgResultWithSub(true, rootWithSub());
            case "hrcs.IHRCSBizDataPermissionService.getAuthorizedOrgTeams":
                return (T) new AuthorizedOrgTeamResult(true, teamsByClassify());
            case "hrcs.IHRCSBizDataPermissionService.isIgnoreEntityDataRule":
                return (T) Boolean.TRUE;
            case "hrcs.IHRCSService.queryPromptForString":
            case "hrcs.IHRCSService.queryPromptContent":
                return (T) prompts((String) args[0], (String) args[1]);
            case "hrpi.IHRPIPersonService.getPersonByOrgs":
                return (T) persons("adminorg", (Collection<?>) args[0], (Date) args[1]);
            case "hrpi.IHRPIPersonService.getPersonCountAndChargeInfo":
                return (T) personCountAndCharge((Collection<?>) args[0], (Date) args[1]);
            case "hrpi.IHRPIEmployeeService.getOrgHisPerson":
                return (T) persons("position", (Collection<?>) args[1], (Date) args[0]);
            case "hbpm.IPositionService.queryPositionHisByOrgIds":
                return (T) positionsOfOrgs((Collection<?>) args[0], (Date) args[1]);
            default:
                // Only the calls listed above are answered, and any other service or method
                // throws. The real helper forwards any named call to that service.
                throw new UnsupportedOperationException("no stand-in for the service call " + call);
        }
    }

    private static List<Long> allAdminOrgs() {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : DataStore.select("haos_adminorgdetail", new QFilter("iscurrentversion", "=", "1"))) {
            ids.add(org.getLong("boid") != 0L ? org.getLong("boid") : org.getLong("id"));
        }
        return ids;
    }

    /** The root org 100000 with its whole subtree. */
    private static List<OrgSubInfo> rootWithSub() {
        List<OrgSubInfo> result = new ArrayList<>();
        List<DynamicObject> rootStruct = DataStore.select("haos_adminorgstruct",
                new QFilter("adminorg", "=", 100000L), new QFilter("iscurrentversion", "=", "1"));
        String longNumber = rootStruct.isEmpty() ? "" : rootStruct.get(0).getString("structlongnumber");
        result.add(new OrgSubInfo(100000L, true, longNumber));
        return result;
    }

    private static Map<Long, List<Long>> teamsByClassify() {
        Map<Long, List<Long>> map = new HashMap<>();
        for (DynamicObject team : DataStore.select("haos_adminorgteam", new QFilter("iscurrentversion", "=", "1"))) {
            map.computeIfAbsent(team.getLong("otclassify"), k -> new ArrayList<>()).add(team.getLong("id"));
        }
        return map;
    }

    private static List<String> prompts(String formId, String key) {
        List<String> texts = new ArrayList<>();
        for (DynamicObject prompt : DataStore.select("hrcs_prompt", new QFilter("formid", "=", formId), new QFilter("key", "=", key))) {
            texts.add(prompt.getString("content"));
        }
        return texts;
    }

    /** In effect on the date (null: today), counting version rows rather than current-row mirrors. */
    private static boolean inEffect(DynamicObject row, Date date) {
        Date day = HRDateTimeUtils.truncateDate(date == null ? new Date() : date);
        Date bsed = row.getDate("bsed");
        Date bsled = row.getDate("bsled");
        return !row.getBoolean("iscurrentversion")
                && !"0".equals(row.getString("enable"))
                && (bsed == null || !HRDateTimeUtils.dayBefore(day, bsed))
                && (bsled == null || !HRDateTimeUtils.dayBefore(bsled, day));
    }

    private static List<DynamicObject> rowsIn(String entity, String field, Collection<?> ids, Date date) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : DataStore.select(entity, new QFilter(field, "in", ids))) {
            if (inEffect(row, date)) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static Map<String, Object> personMap(DynamicObject person) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", person.getLong("id"));
        map.put("adminorg", person.getLong("adminorg"));
        map.put("positionId", person.getLong("position"));
        map.put("name", person.getString("name"));
        map.put("number", person.getString("number"));
        map.put("headsculpture", person.getString("headsculpture"));
        map.put("isprimary", person.getBoolean("isprimary"));
        return map;
    }

    private static List<Map<String, Object>> persons(String field, Collection<?> ids, Date date) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject person : rowsIn(PERSON, field, ids, date)) {
            result.add(personMap(person));
        }
        return result;
    }

    /** Per org: its persons in charge (or one nameless row), each carrying the org's person count. */
    private static List<Map<String, Object>> personCountAndCharge(Collection<?> orgIds, Date date) {
        Map<Long, List<DynamicObject>> byOrg = new LinkedHashMap<>();
        for (DynamicObject person : rowsIn(PERSON, "adminorg", orgIds, date)) {
            byOrg.computeIfAbsent(person.getLong("adminorg"), k -> new ArrayList<>()).add(person);
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map.Entry<Long, List<DynamicObject>> e : byOrg.entrySet()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (DynamicObject person : e.getValue()) {
                if (person.getBoolean("ischarge")) {
                    rows.add(personMap(person));
                }
            }
            if (rows.isEmpty()) {
                Map<String, Object> row = new HashMap<>();
                row.put("adminorg", e.getKey());
                row.put("name", "");
                rows.add(row);
            }
            for (Map<String, Object> row : rows) {
                row.put("count", e.getValue().size());
            }
            result.addAll(rows);
        }
        return result;
    }

    private static Map<String, Object> positionsOfOrgs(Collection<?> orgIds, Date date) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject position : rowsIn(POSITION, "adminorg", orgIds, date)) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", position.getLong("boid") != 0L ? position.getLong("boid") : position.getLong("id"));
            map.put("adminorg", position.getLong("adminorg"));
            map.put("name", position.getString("name"));
            map.put("number", position.getString("number"));
            map.put("isleader", position.getBoolean("isleader") ? "1" : "0");
            data.add(map);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("code", 200);
        result.put("data", data);
        return result;
    }
}
