/*
 * History view of the position list. Every query is limited to records valid on the searchdate
 * field, to equality conditions read from a JSON string in the page cache, and to the user's HR
 * permission on org. Positions open with history parameters through the parent's
 * subBindShowParameter hook. A refresh is forced on the first bind. Before rows are packaged, a
 * utility rewrites the adminorg-based columns as of the search date.
 */
package kd.hr.homs.formplugin.web.position;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.utils.PermHelper;
import kd.hrmp.hbpm.business.utils.PositionHisQueryPageUtil;
import kd.hrmp.hbpm.business.utils.PositionUtils;
import kd.hrmp.hbpm.common.constants.PositionHisEnum;

public class PositionEntityHistList extends PositionEntityList{

    @Override
    protected void subBindShowParameter(BillShowParameter showParameter, IListView listview) {
        // Marks the opened page as a history view, so it is not a plain read-only view.
        showParameter.setCustomParam("operationStatus", "showHistory");
        // 历史日期
        Object date = this.getModel().getValue("searchdate");
        showParameter.setCustomParam("historyDate", date);
        //行政组织，直接上级
        showParameter.setCustomParam("historyField", "adminorg,parent");
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent){
        super.setFilter(setFilterEvent);// 历史日期过滤条件
        QFilter hisFilter = PositionUtils.getHisFilter(this.getView().getModel().getDataEntity().getDate("searchdate"));
        List<QFilter> qFilters = setFilterEvent.getQFilters();
        // Filters are added to the event's own list, in this order: the base filters, then the
        // history date, the cached query values and the permission filter.
        qFilters.add(hisFilter);
        //获取缓存中的查询条件
        String queryData = this.getView().getPageCache().get("queryData");
        // When nothing is cached under queryData, bindFilterByQueryFlex adds no filters.
        bindFilterByQueryFlex(qFilters,queryData);

        // 获取根据权限方案与用户匹配得到行政组织id，根据得到的行政组织id查询历史记录
        qFilters.add(PermHelper.getHrPermFilter("homs_positionhis", "org"));
    }

    /**
     * 缓存里获取到灵活域查询数据后处理
     * @param queryData 灵活域查询参数
     * @param qFilters 查询条件
     */
    private void bindFilterByQueryFlex(List<QFilter> qFilters,String queryData) {
        // An empty cache string, or JSON that parses to null, leaves qFilters unchanged.
        if (HRStringUtils.isEmpty(queryData)){
            return;
        }
        JSONObject data= (JSONObject) JSONObject.parse(queryData);
        if (Objects.isNull(data)){
            return;
        }
        for (PositionHisEnum en:PositionHisEnum.values()){
            String key = en.getOperateName();
            Object ob;
            // Only isleader is read as a string, and it is skipped when empty. Every other enum
            // key is read as a Long and skipped when missing or 0, so a 0 value never becomes a
            // filter.
            if (Collections.singletonList("isleader").contains(key)){
                ob = data.getString(key);
                if (HRStringUtils.isEmpty((String) ob)) {
                    continue;
                }
            }else {
                ob = data.getLong(key);
                if (Objects.isNull(ob)){
                    continue;
                }
                if (((Long)ob)==0){
                    continue;
                }
            }
            // These three keys are matched on the related job. For example, a cached jobfamily of
            // 5 becomes the filter job.jobfamily = 5.
            if ( Arrays.asList("jobclass","jobseq","jobfamily").contains(key)){
                key = "job."+key;
            }
            qFilters.add(new QFilter(key,"=",ob));
        }
    }

    public void beforeBindData(EventObject e) {
        // 第一次进入 先刷新数据后获取缓存页面[刷新时会获取到查询参数]
        String cache = this.getPageCache().get("positionHisQueryCache");
        // The cache key is written before the refresh, so later binds on this page skip the
        // refresh. The stored page id is only checked for emptiness, never compared.
        if (HRStringUtils.isEmpty(cache)) {
            //使用缓存记录查询blformview的pageid,用于第一次打开loading（页面销毁后，缓存失效）
            this.getPageCache().put("positionHisQueryCache", this.getView().getPageId());
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 查询历史时候【行政组织】，【行政组织｜直接上级】两个字段的取值逻辑与正常情况取值不同，需要处理
     * @param event 事件
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent event){
        super.beforePackageData(event);
        DynamicObjectCollection pageData = event.getPageData();
        Object date = this.getModel().getValue("searchdate");
        // searchdate is formatted from its string form before the utility uses it to rewrite the
        // adminorg column on the current page of rows.
        PositionHisQueryPageUtil.batchPositionHisList("adminorg",pageData, PositionUtils.formatDate(date.toString()));
    }

}
