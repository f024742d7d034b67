/*
 * Serves haos_adminorgdetail ids one by one from ORM batches of 1000, fetching a fresh batch
 * whenever the current one is used up.
 */
package kd.hr.homs.business.service.batcheffect.util;

import kd.bos.orm.ORM;

public class IdCreator {

    long[] ids;
    int i = 0;
    private static int MAX = 1000;

    /**
     * 每次预先生成1000个id
     */
    public IdCreator() {
        ids = ORM.create().genLongIds("haos_adminorgdetail", MAX);
    }

    public long getId() {
        if (i >= MAX) {
            ids = ORM.create().genLongIds("haos_adminorgdetail", MAX);
            i = 0;
        }
        return ids[i++];
    }
}
