/*
 * Runs as an upgrade hook before SQL is executed. It converts a fixed list of numeric ids to Longs
 * and passes them to UpdatePromptHelper.updatePrompt, returning that helper's result as the
 * upgrade outcome.
 */
package kd.odc.homs.mservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.hr.hbp.business.servicehelper.UpdatePromptHelper;

public class HomsUpgradeService implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName){
        // Entries are separated by commas with no spaces, since split(",") does no trimming.
        String idStr = "1372454575172243456,1374631521373166592,1372455830770744320,1402006654739961856,1372434011648970752,1408572312063699968,1408538684860522496,1408538880608693248,1408539078034579456,1408539317546115072,1407241296287935488,1372326952240705536,1372453798118707200,1388265778133983232,1396958122211438592,1454225509591318529,1454225509591318528,1454230733546620929,1454231615742969857,1454231615742969856,1454232729079028737,1454232729079028736,1454233839948831744,1455074813881115649,1455074813881115648,1460125702845237249,1460125702845237248,1447163878545855488,1447163878545855489,1463132207223861249,1463132207223861248,1454230733546620928,1454233839948831745";
        String[] idStrArr = idStr.split(",");

        List<Long> ids = new ArrayList<>(idStrArr.length);
        for(String id : idStrArr){
            // An entry that is not a valid long makes Long.valueOf throw NumberFormatException, so
            // the hook fails before updatePrompt is called.
            ids.add(Long.valueOf(id));
        }
        UpgradeResult upgradeResult = UpdatePromptHelper.updatePrompt(ids);
        return upgradeResult;
    }

}
