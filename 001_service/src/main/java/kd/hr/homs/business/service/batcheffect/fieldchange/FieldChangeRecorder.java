/*
 * Collects an old and a new value of one field per id, creating a holder on the first call for an
 * id, so the two setters may come in any order; listChanged returns only the holders whose own
 * check reports a change.
 */
package kd.hr.homs.business.service.batcheffect.fieldchange;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class FieldChangeRecorder<T> {

    Map<Long, FieldChangeHolder<T>> idVsHolder = new HashMap<>();

    public void setOldValue(long id, T value) {
        idVsHolder.computeIfAbsent(id, FieldChangeHolder::new).setOldValue(value);
    }

    public void setNewValue(long id, T value) {
        idVsHolder.computeIfAbsent(id, FieldChangeHolder::new).setNewValue(value);
    }

    public List<FieldChangeHolder<T>> listChanged() {
        return idVsHolder.values().stream().filter(FieldChangeHolder::isChanged).collect(Collectors.toList());
    }

    public FieldChangeHolder<T> getHolder(long orgId) {
        return idVsHolder.get(orgId);
    }

}
