// Stand-in for the position module's service helper: turns position bills (homs_positionbill) into position rows (hbpm_positionhr) and back.
package kd.hrmp.hbpm.business.service.position;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import standin.DataStore;
import standin.Types;

/**
 * A bill carries the position's values plus its own (billno, billstatus, hisnewversion = the
 * version it shows or made, entryentity = report relations, change notes); a position row
 * carries the values plus its history fields (boid, iscurrentversion, sourcevid, datastatus).
 */
public class PositionServiceHelper {
    private static final String POSITION = "hbpm_positionhr";
    private static final String BILL = "homs_positionbill";
    private static final Set<String> BILL_ONLY = new HashSet<>(Arrays.asList("id", "billno", "billstatus", "hisnewversion",
            "entryentity", "changedesc", "changeexplain", "creator", "createtime", "modifier", "modifytime"));
    private static final Set<String> VERSION_ONLY = new HashSet<>(Arrays.asList("id", "boid", "iscurrentversion", "sourcevid",
            "datastatus"));

    /**
     * New positions from new bills: each position's boid is its bill's id (a bill without id gets
     * one), so the caller can match results to bills; open-ended and enabled unless the bill says
     * otherwise.
     */
    public static List<DynamicObject> transferPositionBillToPosition(DynamicObject[] bills, Long changeType) {
        List<DynamicObject> positions = new ArrayList<>();
        for (DynamicObject bill : bills) {
            if (bill.getLong("id") == 0L) {
                bill.set("id", DataStore.nextId());
            }
            DynamicObject position = new DynamicObject(Types.main(POSITION));
            HRDynamicObjectUtils.copy(bill, position, BILL_ONLY);
            position.set("boid", bill.getLong("id"));
            position.set("changetype", changeType);
            if (position.getString("enable").isEmpty()) {
                position.set("enable", "1");
            }
            if (position.getDate("establishmentdate") == null) {
                position.set("establishmentdate", position.getDate("bsed"));
            }
            position.set("bsled", HisEffDateCommonService.getInstance().getDate2999(null));
            positions.add(position);
        }
        return positions;
    }

    public static List<DynamicObject> transferPositionBillToPositionForModify(DynamicObject[] bills) {
        return transferPositionBillToPositionForModify(bills, new HashMap<>());
    }

    /**
     * Positions from bills about existing positions: the stored version the bill names
     * (hisnewversion) with the bill's values over it; id = that version, boid = its position.
     * Each bill is put in the map under its position's boid.
     */
    public static List<DynamicObject> transferPositionBillToPositionForModify(DynamicObject[] bills, Map<Long, DynamicObject> billByBoId) {
        List<DynamicObject> positions = new ArrayList<>();
        for (DynamicObject bill : bills) {
            long versionId = bill.getLong("hisnewversion");
            DynamicObject version = versionId == 0L ? null : DataStore.find(POSITION, versionId);
            DynamicObject position = new DynamicObject(Types.main(POSITION));
            long bo;
            if (version != null) {
                HRDynamicObjectUtils.copy(version, position);
                bo = version.getLong("boid") != 0L ? version.getLong("boid") : version.getLong("id");
            } else {
                bo = versionId != 0L ? versionId : bill.getLong("id");
            }
            HRDynamicObjectUtils.copy(bill, position, BILL_ONLY);
            position.set("id", versionId);
            position.set("boid", bo);
            billByBoId.put(bo, bill);
            positions.add(position);
        }
        return positions;
    }

    /** New bills recording the given position versions (hisnewversion = the version). */
    public static List<DynamicObject> transferPositionToPositionBill(List<DynamicObject> positions) {
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject position : positions) {
            DynamicObject bill = billOf(position);
            bill.set("id", DataStore.nextId());
            bill.set("hisnewversion", position.getLong("id"));
            bills.add(bill);
        }
        return bills;
    }

    /**
     * Bills of imported current position rows: the bill's id is the position's boid (a row
     * without boid or id gets both).
     */
    public static List<DynamicObject> transferToPositionBill(List<DynamicObject> positions) {
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject position : positions) {
            long bo = position.getLong("boid") != 0L ? position.getLong("boid") : position.getLong("id");
            if (bo == 0L) {
                bo = DataStore.nextId();
            }
            position.set("boid", bo);
            if (position.getLong("id") == 0L) {
                position.set("id", bo);
            }
            DynamicObject bill = billOf(position);
            bill.set("id", bo);
            bills.add(bill);
        }
        return bills;
    }

    private static DynamicObject billOf(DynamicObject position) {
        DynamicObject bill = new DynamicObject(Types.main(BILL));
        HRDynamicObjectUtils.copy(position, bill, VERSION_ONLY);
        bill.set("billno", getRandomNumber(8));
        bill.set("billstatus", "C");
        return bill;
    }

    /** A number of that many digits, from the store's id counter (so runs repeat). */
    public static String getRandomNumber(int length) {
        String digits = String.valueOf(DataStore.nextId());
        while (digits.length() < length) {
            digits = "0" + digits;
        }
        return digits.substring(digits.length() - length);
    }
}
