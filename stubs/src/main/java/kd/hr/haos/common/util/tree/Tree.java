// Stand-in for the sibling org module's id tree: built from id -> parent id, walked level by level.
package kd.hr.haos.common.util.tree;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Tree {
    private final Map<Long, Long> idParentIdMap;

    /** Roots are the ids whose parent is not itself an id of the map. */
    public Tree(Map<Long, Long> idParentIdMap) {
        this.idParentIdMap = idParentIdMap == null ? new LinkedHashMap<>() : idParentIdMap;
    }

    /** Breadth first from the roots: each id after its parent; ids on a cycle are never reached. */
    public List<Long> levelTraverse() {
        Map<Long, List<Long>> children = new LinkedHashMap<>();
        List<Long> roots = new ArrayList<>();
        for (Map.Entry<Long, Long> e : idParentIdMap.entrySet()) {
            if (e.getValue() != null && idParentIdMap.containsKey(e.getValue()) && !e.getValue().equals(e.getKey())) {
                children.computeIfAbsent(e.getValue(), k -> new ArrayList<>()).add(e.getKey());
            } else {
                roots.add(e.getKey());
            }
        }
        List<Long> order = new ArrayList<>();
        Deque<Long> queue = new ArrayDeque<>(roots);
        while (!queue.isEmpty()) {
            Long id = queue.poll();
            order.add(id);
            queue.addAll(children.getOrDefault(id, new ArrayList<>()));
        }
        return order;
    }
}
