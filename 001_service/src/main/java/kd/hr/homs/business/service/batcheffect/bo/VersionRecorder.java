/*
 * Maps an organization id to its VersionHolder. Each setter creates the holder on first use and
 * overwrites one field, so all setters for the same id fill one shared holder.
 */
package kd.hr.homs.business.service.batcheffect.bo;

import java.util.HashMap;
import java.util.Map;

public class VersionRecorder {

    Map<Long, VersionHolder> orgIdVsVersionHolder = new HashMap<>();

    public void setMasterData(long id,long vid) {
        orgIdVsVersionHolder.computeIfAbsent(id,key->new VersionHolder()).masterData = vid;
    }

    public void setStruct(long id,long vid) {
        orgIdVsVersionHolder.computeIfAbsent(id,key->new VersionHolder()).struct = vid;
    }

    public void setGroup(long id,long vid) {
        orgIdVsVersionHolder.computeIfAbsent(id,key->new VersionHolder()).group = vid;
    }

    public void setCompany(long id,long vid) {
        orgIdVsVersionHolder.computeIfAbsent(id,key->new VersionHolder()).company = vid;
    }

    public void setDepartment(long id,long vid) {
        orgIdVsVersionHolder.computeIfAbsent(id,key->new VersionHolder()).department = vid;
    }

    /**
     * An unknown id gives a new all-zero holder that is not stored, so fields set on it are lost.
     */
    public VersionHolder getVersion(long id) {
        return orgIdVsVersionHolder.getOrDefault(id,new VersionHolder());
    }
}
