// Stand-in for the HR base data access contract of one entity.
package kd.hr.hbp.business.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public interface IHRBaseDao {
    /** Flat rows of the selected fields. */
    DynamicObjectCollection queryColl(String selectFields, QFilter[] filters, String orderBy);

    /** The first flat row of the selected fields, or null. */
    DynamicObject queryOriginalOne(String selectFields, QFilter[] filters);

    /** Whole rows. */
    DynamicObject[] query(String selectFields, QFilter[] filters);

    /** The first whole row in that order, or null. */
    DynamicObject queryOne(QFilter[] filters, String orderBy);
}
