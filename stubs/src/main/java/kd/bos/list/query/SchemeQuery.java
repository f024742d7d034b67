// Stand-in for the platform's filter scheme query: the schemes a user saved for a form, from the store (bos_filterscheme).
package kd.bos.list.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.orm.query.QFilter;
import standin.DataStore;

public class SchemeQuery {
    /** The scheme of that id, or null. */
    public FilterScheme getScheme(String schemeId) {
        DynamicObject row = DataStore.find("bos_filterscheme", schemeId);
        return row == null ? null : toScheme(row);
    }

    public List<FilterScheme> getScheme(String formId, String userId) {
        List<FilterScheme> schemes = new ArrayList<>();
        for (DynamicObject row : DataStore.select("bos_filterscheme",
                new QFilter("formid", "=", formId), new QFilter("userid", "=", userId))) {
            schemes.add(toScheme(row));
        }
        return schemes;
    }

    private static FilterScheme toScheme(DynamicObject row) {
        FilterScheme scheme = new FilterScheme();
        scheme.setId(row.getString("id"));
        scheme.setName(row.getString("name"));
        scheme.setScheme(row.getString("scheme"));
        scheme.setDefault(row.getBoolean("isdefault"));
        return scheme;
    }
}
