/*
 * Checks every localized name of an org row for clashes and forbidden separators. It compares each
 * name with the effective orgs under the same parent, looked up by parent boid as of effdt, and
 * with pending bill rows under the parent id. The row's own effective record and its own bill row
 * are excluded. Names are compared only within the same language code. Each clash or separator
 * breach adds a CalibratorBean message to the returned list.
 */
package kd.hr.homs.business.service.orgfast;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.login.utils.DateUtils;
import kd.hr.haos.common.constants.MultiLangEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.utils.PatternUtil;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 新增行政组织名称校验
 */
public class FastOrgNameCheckServiceImpl implements IOrgBatchBillCheckService {

    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        List<CalibratorBean> result = Lists.newArrayListWithCapacity(8);
        Long orgId = targetObject.getLong("adminorg.id");
        Long orgBoId = targetObject.getLong("adminorg.boid");
        DynamicObject parentOrg = targetObject.getDynamicObject("parentorg");
        // Without a parent there are no siblings to compare against, so no rule runs, not even the
        // separator rule.
        if (parentOrg == null) {
            return result;
        }

        Long parentOrgId = parentOrg.getLong("id");
        Long parentBoId = parentOrg.getLong("boid");
        String parentOrgName = parentOrg.getString("name");
        Date effectDate = targetObject.getDate("effdt");

        List<OrgBatchCheckDto> adminOrgList = OrgBatchBillCheckHelper.queryAdminOrgLocaleNames(Sets.newHashSet(parentBoId), effectDate);
        // Entries with no language code are dropped. The org's own effective record is excluded by
        // boid so that it cannot clash with itself.
        Map<String, List<OrgBatchCheckDto>> adminGroupMap = adminOrgList.stream()
                .filter(dto -> !Objects.isNull(dto.getLocaleId()))
                // 排除当前生效的行政组织名称校验
                .filter(dto -> !dto.getOrgBoId().equals(orgBoId))
                .collect(Collectors.groupingBy(OrgBatchCheckDto::getLocaleId));

        List<OrgBatchCheckDto> billOrgList = OrgBatchBillCheckHelper.queryBillOrgLocaleNames(Sets.newHashSet(parentOrgId));
        // Pending rows are excluded by org id rather than boid, which removes this row's own bill
        // entry.
        Map<String, List<OrgBatchCheckDto>> billGroupMap = billOrgList.stream()
                .filter(dto -> !Objects.isNull(dto.getLocaleId()))
                // 排除当前在途单的行政组织名称校验
                .filter(dto -> !dto.getOrgId().equals(orgId))
                .collect(Collectors.groupingBy(OrgBatchCheckDto::getLocaleId));

        ILocaleString orgNameLocale = targetObject.getLocaleString("name");
        orgNameLocale.forEach((code, nameVal) -> {
            // The GLang entry and blank values are skipped, so they are never checked, not even
            // for separators.
            if (HRStringUtils.equals("GLang", code) || HRStringUtils.isEmpty(nameVal)) {
                return;
            }

            // 校验已生效名称是否存在 -- 常规校验
            List<OrgBatchCheckDto> adminDtoList = adminGroupMap.getOrDefault(code, new ArrayList<>(48));
            // At most one effective-name message is added per language because of the break. The
            // bill loop below instead reports every matching bill.
            for (OrgBatchCheckDto dto : adminDtoList) {
                if (HRStringUtils.equals(nameVal, dto.getName())) {
                    // The message dates the clash from effdt onward.
                    String checkDateStr = DateUtils.formatDate(effectDate);
                    result.add(new CalibratorBean(
                            "FastOrgNameCheckServiceImpl_1",
                            "%s至今，[%s]下已存在%s名称[%s]的行政组织，请修改",
                            new Object[]{checkDateStr, parentOrgName, MultiLangEnum.getName(code), nameVal}));
                    break;
                }
            }

            // 校验在途单据名称是否存在
            List<OrgBatchCheckDto> billDtoList = billGroupMap.getOrDefault(code, new ArrayList<>(48));
            billDtoList.forEach(dto -> {
                if (HRStringUtils.equals(nameVal, dto.getName())) {
                    result.add(new CalibratorBean("FastOrgNameCheckServiceImpl_2", "在途单据[%s]中[%s]下已存在%s名称[%s]的行政组织，请修改",
                            new Object[]{dto.getBillNo(), parentOrgName, MultiLangEnum.getName(code), nameVal}));
                }
            });

            //校验名称是否符合规则
            if (PatternUtil.containsSpecialSeparator(nameVal)) {
                result.add(new CalibratorBean(
                        "FastOrgNameCheckServiceImpl_3", "行政组织[%s]名称不允许有特殊的分隔符（!_\\），请修改",
                        new Object[]{MultiLangEnum.getName(code)}));
            }
        });

        return result;
    }

}
