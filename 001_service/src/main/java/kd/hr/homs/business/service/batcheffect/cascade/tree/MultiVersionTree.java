/*
 * Builds a forest of dated org versions from master, structure and sort-code records, then pushes
 * parent values down it to collect what each child version would change. buildTree turns each
 * master row into a node carrying the structure and sort-code rows that overlap it in time. It
 * then hangs every node under each parent version whose range overlaps its own, or under a
 * catch-all root. traverse must run after buildTree: it walks breadth-first, narrowing the date
 * window at each step, records changes on the tree's own nodes and passes clones downward.
 * getChangedCascadeResult then reads those recorded changes per version and merges adjacent ones.
 */
package kd.hr.homs.business.service.batcheffect.cascade.tree;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.common.util.LocalDateRange;
import kd.hr.homs.business.service.batcheffect.MethodHelper;
import kd.hr.homs.business.service.batcheffect.cascade.model.CascadeBo;
import kd.hr.homs.business.service.batcheffect.cascade.model.CascadeModel;
import kd.hr.homs.business.service.batcheffect.cascade.model.CascadeResult;
import kd.hr.homs.business.service.batcheffect.cascade.model.MasterCascadeModel;
import kd.hr.homs.business.service.batcheffect.cascade.model.SortCodeCascadeModel;
import kd.hr.homs.business.service.batcheffect.cascade.model.StructCascadeModel;

/**
 * 多版本树
 */
public class MultiVersionTree {
    /**
     * 虚拟root，所有无父节点且为最高级的节点必须要挂于此root
     */
    private DateRangeNode<CascadeBo> virtualRoot;
    /**
     * bo id对应的节点列表
     */
    private Map<Long, List<DateRangeNode<CascadeBo>>> boVsNodeList;

    /**
     * The virtual root spans LocalDateRange.ALL, so every node whose parent id is not a key of
     * boVsNodeList overlaps it and gets attached there.
     */
    private MultiVersionTree() {
        this.virtualRoot = getVirtualRoot();
    }

    /**
     * Structure and sort-code groups are looked up by each master row's boid. Nodes are only
     * linked here, not sorted, and the returned tree still needs traverse before any result is
     * read.
     */
    public static MultiVersionTree buildTree(List<DynamicObject> masterList,
                                             List<DynamicObject> structList,
                                             List<DynamicObject> sortCodeList){
        // Master rows are keyed by their own boid, while structure and sort-code rows are keyed by
        // adminorg.id, so the three maps share the org id and are joined through entry.getKey().
        // Each master row becomes one node, so an org with several history rows gets several
        // nodes, merged into one list per id by listAddAllMerger.
        Map<Long, List<DynamicObject>> boVsMaster = masterList.stream()
                .collect(Collectors.groupingBy(master -> master.getLong("boid")));
        Map<Long, List<DynamicObject>> boVsStruct = structList.stream()
                .collect(Collectors.groupingBy(struct -> struct.getLong("adminorg.id")));
        Map<Long, List<DynamicObject>> boVsSortCode = sortCodeList.stream()
                .collect(Collectors.groupingBy(sortCode -> sortCode.getLong("adminorg.id")));

        //创建树对象
        MultiVersionTree multiVersionTree = new MultiVersionTree();
        //组装所有节点
        multiVersionTree.boVsNodeList = boVsMaster.entrySet().stream()
                .map(entry -> entry.getValue().stream()
                        .map(MultiVersionTree::createCascadeBo) // 将dy转化为CascadeBo
                        .map(cascadeBo -> createDateRangeNode(boVsStruct.get(entry.getKey()), boVsSortCode.get(entry.getKey()), cascadeBo)) // 将CascadeBo转换为DateRangeNode<CascadeBo>并组装org结构
                        .collect(Collectors.toList()))
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(node -> node.getVal().getId(),
                        MethodHelper.listMapper(),
                        MethodHelper.listAddAllMerger()));
        //将所有节点按层级挂载
        List<DateRangeNode<CascadeBo>> defaultParentList = Collections.singletonList(multiVersionTree.virtualRoot);
        multiVersionTree.boVsNodeList.values()
                .forEach(nodeList -> nodeList.forEach(node -> {
                    // Parent versions are found by the child's pid; a pid with no master rows in
                    // this batch falls back to the virtual root.
                    List<DateRangeNode<CascadeBo>> parentNodeList = multiVersionTree.boVsNodeList.getOrDefault(node.getVal().getPid(), defaultParentList);
                    AtomicBoolean noRealRoot = new AtomicBoolean(true);
                    parentNodeList.forEach(parentNode-> {
                        // A child version is attached to every parent version it overlaps, so one
                        // node can sit under several parents and is visited once per parent in
                        // traverse. Example: a child valid all year, whose parent has a
                        // January-June and a July-December version, becomes a child of both.
                        if(parentNode.getDateRange().overlaps(node.getDateRange())){
                            parentNode.getChildList().add(node);
                            noRealRoot.set(false);
                        }
                    });
                    // When the parent exists but none of its versions overlaps the child's range,
                    // the child is treated as top level and hung on the virtual root rather than
                    // dropped.
                    if (noRealRoot.get()){
                        multiVersionTree.virtualRoot.getChildList().add(node);
                    }
                }));

        return multiVersionTree;
    }

    /**
     * 构造一个代表全日期范围的节点
     * @return 日期范围为全范围的节点
     */
    private static DateRangeNode<CascadeBo> getVirtualRoot(){
        DateRangeNode<CascadeBo> virtualRoot = new DateRangeNode<>();
        // With ALL as its range, the overlap test in buildTree succeeds for any node placed under
        // this root.
        virtualRoot.setDateRange(LocalDateRange.ALL);
        return virtualRoot;
    }

    private static DateRangeNode<CascadeBo> createDateRangeNode(List<DynamicObject> structDyList,
                                                                List<DynamicObject> sortCodeDyList,
                                                                CascadeBo cascadeBo){
        DateRangeNode<CascadeBo> dateRangeNode = new DateRangeNode<>();
        dateRangeNode.setVal(cascadeBo);
        // The node and its CascadeBo share the master row's effect range, which drives every
        // overlap test below.
        dateRangeNode.setDateRange(cascadeBo.getEffectRange());
        // Only structure rows whose closed bsed..bsled period overlaps this master version are
        // kept, so each version carries just the structure history of its own period.
        cascadeBo.setStructList(structDyList.stream()
                .filter(dy -> LocalDateRange.ofClosed(dy.getDate("bsed"),dy.getDate("bsled"))
                        .overlaps(dateRangeNode.getDateRange()))
                .map(structDy -> {
                    StructCascadeModel structCascadeModel = new StructCascadeModel();
                    structCascadeModel.dynamicObjectGetter(structDy);
                    return structCascadeModel;
                })
                .collect(Collectors.toList()));
        // Sort-code rows are filtered the same way, by overlap of their closed bsed..bsled period
        // with this version.
        cascadeBo.setSortCodeList(sortCodeDyList.stream()
                .filter(dy -> LocalDateRange.ofClosed(dy.getDate("bsed"),dy.getDate("bsled"))
                        .overlaps(dateRangeNode.getDateRange()))
                .map(sortCodeDy -> {
                    SortCodeCascadeModel sortCodeCascadeModel = new SortCodeCascadeModel();
                    sortCodeCascadeModel.dynamicObjectGetter(sortCodeDy);
                    return sortCodeCascadeModel;
                })
                .collect(Collectors.toList()));
        // Struct and sort-code models take structNumber and index from the master row, so all
        // models in one version agree on these two values; this must run after both lists are set
        // above.
        cascadeBo.getStructList().forEach(structCascadeModel -> structCascadeModel.setStructNumber(cascadeBo.getStructNumber()));
        cascadeBo.getSortCodeList().forEach(sortCodeCascadeModel -> sortCodeCascadeModel.setIndex(cascadeBo.getIndex()));
        return dateRangeNode;
    }

    /**
     * Reads id, parent id, structure number, index and effect range from one master history row
     * and wraps the row itself as the only master model, so each CascadeBo starts with a
     * one-element master list.
     */
    private static CascadeBo createCascadeBo(DynamicObject masterDy){
        CascadeBo cascadeBo = new CascadeBo();
        cascadeBo.setId(masterDy.getLong("boid"));
        cascadeBo.setPid(masterDy.getLong("parentorg.id"));
        cascadeBo.setStructNumber(masterDy.getString("structnumber"));
        cascadeBo.setIndex(masterDy.getInt("index"));
        cascadeBo.setEffectRange(MethodHelper.getEffectDateRangeFromHisDy(masterDy));
        MasterCascadeModel masterCascadeModel = new MasterCascadeModel();
        masterCascadeModel.dynamicObjectGetter(masterDy);
        cascadeBo.setMasterList(Collections.singletonList(masterCascadeModel));
        return cascadeBo;
    }


    /**
     * 广度优先遍历多版本树，并将变量值按树结构从上到下传递给children
     * <p>这里使用队列实现广度优先遍历。</p>
     * <p>另外，层级传递值涉及值覆盖逻辑，使用了综合考虑parent和child的日期范围的方式来解决这个问题</p>
     */
    public void traverse(){
        // Only the real top-level nodes are seeded, with their own data and range; their values
        // are never overwritten and only feed their descendants.
        Queue<SearchNode> queue = new ArrayDeque<>();
        virtualRoot.getChildList().stream()
                .map(node -> new SearchNode(node.getVal(), node.getChildList(), node.getDateRange()))
                .forEach(queue::offer);
        while (!queue.isEmpty()) {
            SearchNode parent = queue.poll();
            for (DateRangeNode<CascadeBo> child : parent.childList) {
                //无交集，直接跳过
                if(!child.getDateRange().overlaps(parent.searchDateRange)){
                    continue;
                }

                // The window shrinks at each level to the child's range intersected with the
                // path's window, so a grandchild only receives values for dates where every
                // ancestor on this path was valid. Example: parent window January-December and
                // child March-December give March-December for the child's own children.
                LocalDateRange newSearchDateRange = child.getDateRange().intersection(parent.searchDateRange);

                // followParent also appends the changes to the tree node's own CascadeBo, which
                // getChangedCascadeResult later reads; the returned list is used here only to
                // build the clone.
                List<CascadeModel> changedCascadeModelList = followParent(parent.timedParentData, child.getVal(), newSearchDateRange);
                //先拷贝一份，保证后续操作不影响树上的其它版本
                CascadeBo clone = cloneCascadeBo(child, newSearchDateRange, changedCascadeModelList);

                // The clone, already carrying the parent's values for this window, becomes the
                // parent data for the next level while the child list still comes from the
                // original node, so values pass down transitively.
                SearchNode searchNode = new SearchNode(clone, child.getChildList(), newSearchDateRange);
                queue.offer(searchNode);
            }
        }
    }

    /**
     * Builds the child's data as seen in the window: each of the three model lists is rebuilt by
     * overlapVersion, with changed models of the matching class taking precedence over the clone's
     * own versions.
     */
    private CascadeBo cloneCascadeBo(DateRangeNode<CascadeBo> child, LocalDateRange newSearchDateRange, List<CascadeModel> changedCascadeModelList) {
        CascadeBo clone = child.getVal().clone();
        // Grouping by runtime class splits the mixed change list back into master, sort-code and
        // structure models; the unchecked casts below rely on each list holding only its own
        // class.
        Map<? extends Class<?>, List<CascadeModel>> clzVsChangedCascadeModelList = changedCascadeModelList.stream()
                .collect(Collectors.groupingBy(Object::getClass));

        List<MasterCascadeModel> masterCascadeModelList = (List<MasterCascadeModel>) overlapVersion(clone.getMasterList(),
                clzVsChangedCascadeModelList.getOrDefault(MasterCascadeModel.class, Collections.emptyList()),
                newSearchDateRange);
        clone.setMasterList(masterCascadeModelList);

        List<SortCodeCascadeModel> sortCodeCascadeModelList = (List<SortCodeCascadeModel>) overlapVersion(clone.getSortCodeList(),
                clzVsChangedCascadeModelList.getOrDefault(SortCodeCascadeModel.class, Collections.emptyList()),
                newSearchDateRange);
        clone.setSortCodeList(sortCodeCascadeModelList);

        List<StructCascadeModel> structCascadeModelList = (List<StructCascadeModel>) overlapVersion(clone.getStructList(),
                clzVsChangedCascadeModelList.getOrDefault(StructCascadeModel.class, Collections.emptyList()),
                newSearchDateRange);
        clone.setStructList(structCascadeModelList);
        return clone;
    }

    /**
     * With nothing new, returns the old versions valid in the window. Otherwise it returns the old
     * versions cut away wherever a new version covers them, followed by the new versions
     * unchanged. Example: old versions for January and for February-March, and one new version for
     * February. The old span January-March minus February leaves a January part and a March part.
     * Each part gets clones of the old versions overlapping it, trimmed to it, and the new
     * February version is appended after them.
     */
    private List<? extends CascadeModel> overlapVersion(List<? extends CascadeModel> oldVersionList,
                               List<? extends CascadeModel> newVersionList,
                               LocalDateRange newEffectRange) {
        //无新版本数据，则直接找出期间交集的版本即可
        if(CollectionUtils.isEmpty(newVersionList)){
            // peek sets the trimmed range on the listed model objects themselves; no
            // CascadeModel.clone is called on this path.
            return oldVersionList.stream()
                    .filter(cascadeModel -> cascadeModel.getEffectRange().overlaps(newEffectRange))
                    .peek(cascadeModel -> cascadeModel.setEffectRange(cascadeModel.getEffectRange().intersection(newEffectRange)))
                    .collect(Collectors.toList());
        }
        //将新的期间存起来
        List<LocalDateRange> newEffectRangeList = newVersionList.stream().map(CascadeModel::getEffectRange).collect(Collectors.toList());
        //找出旧数据的总期间
        LocalDateRange oldEffectRange = oldVersionList.stream()
                .map(CascadeModel::getEffectRange)
                .reduce(LocalDateRange::span)
                .get();
        //将总期间挖去新数据的期间，留下没被覆盖的期间
        List<LocalDateRange> restOldEffectRangeList = oldEffectRange.subtract(newEffectRangeList);
        // Each uncovered span takes its own copy of the old model, so an old version around a new
        // one keeps its spans on both sides.
        BiFunction<List<? extends CascadeModel>,LocalDateRange,List<? extends CascadeModel>> findAndSetEffectRangeCascadeModelByDateRange = (cascadeModelList,effectRange)-> cascadeModelList.stream()
                .filter(cascadeModel -> cascadeModel.getEffectRange().overlaps(effectRange))
                .map(CascadeModel::clone)
                .peek(cascadeModel -> cascadeModel.setEffectRange(cascadeModel.getEffectRange().intersection(effectRange)))
                .collect(Collectors.toList());
        // 取出剩下的原始版本数据
        List<? extends CascadeModel> restOldVersionList = restOldEffectRangeList.stream()
                .map(restOldEffectRange -> findAndSetEffectRangeCascadeModelByDateRange.apply(oldVersionList, restOldEffectRange))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        //合并剩下的原始版本数据和新数据
        return Stream.of(restOldVersionList,newVersionList)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * parent赋值给child，返回变更的部分
     * @param searchDateRange 请使用父节点和子节点期间的交集
     */
    private List<CascadeModel> followParent(CascadeBo parentCascadeBo,
                                   CascadeBo childCascadeBo,
                                   LocalDateRange searchDateRange){
        // Each of the three model kinds is compared separately within the same window, and the
        // results are concatenated as master, structure, then sort code.
        List<CascadeModel> masterChangedCascadeModelList = getChangedCascadeModelList(searchDateRange,
                parentCascadeBo.getMasterList(),
                childCascadeBo.getMasterList());
        List<CascadeModel> structChangedCascadeModelList = getChangedCascadeModelList(searchDateRange,
                parentCascadeBo.getStructList(),
                childCascadeBo.getStructList());
        List<CascadeModel> sortCodeChangedCascadeModelList = getChangedCascadeModelList(searchDateRange,
                parentCascadeBo.getSortCodeList(),
                childCascadeBo.getSortCodeList());
        ArrayList<CascadeModel> result = new ArrayList<>(masterChangedCascadeModelList);
        result.addAll(structChangedCascadeModelList);
        result.addAll(sortCodeChangedCascadeModelList);
        // Changes accumulate on the child's CascadeBo across every parent version and every path
        // that reaches it; nothing here clears this list.
        childCascadeBo.getChangedList().addAll(result);
        return result;
    }

    /**
     * 获取两个CascadeModel列表之间的变化的CascadeModel列表
     * @param searchDateRange 查询时间范围
     * @param parentDataList 父数据列表
     * @param childDataList 子数据列表
     * @return 有变化的CascadeModel列表
     */
    private List<CascadeModel> getChangedCascadeModelList(LocalDateRange searchDateRange,
                                                          List<? extends CascadeModel> parentDataList,
                                                          List<? extends CascadeModel> childDataList) {
        // Both sides are first narrowed to models overlapping the window. Every parent model is
        // then paired with each child model whose range overlaps its own, and the child builds a
        // model from the parent via getCascadeModel; only those reporting isChanged are returned.
        // A parent model overlapping two child versions can therefore yield two changes.
        List<CascadeModel> checkedParentList = parentDataList.stream()
                .filter(cascadeModel -> cascadeModel.getEffectRange().overlaps(searchDateRange))
                .collect(Collectors.toList());
        List<CascadeModel> checkedChildList = childDataList.stream()
                .filter(cascadeModel -> cascadeModel.getEffectRange().overlaps(searchDateRange))
                .collect(Collectors.toList());
        return checkedParentList.stream()
                .map(parentModel -> checkedChildList.stream()
                        .filter(childModel -> childModel.getEffectRange().overlaps(parentModel.getEffectRange()))
                        .map(childModel -> childModel.getCascadeModel(parentModel))
                        .filter(CascadeModel::isChanged)
                        .collect(Collectors.toList()))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * Returns the internal map itself, so callers see the tree's live nodes and their accumulated
     * change lists.
     */
    public Map<Long, List<DateRangeNode<CascadeBo>>> getBoVsNodeList() {
        return boVsNodeList;
    }

    public List<CascadeResult> getChangedCascadeResult(){
        // One result is produced per node, that is per master version, so an org with several
        // versions yields several results sharing one id, each with that version's effect range.
        // The changed lists are only filled once traverse has run.
        List<CascadeResult> cascadeResultList = boVsNodeList.values().stream()
                .flatMap(Collection::stream)
                .map(DateRangeNode::getVal)
                .map(cascadeBo -> {
                    CascadeResult cascadeResult = new CascadeResult();
                    cascadeResult.setChangedCascadeModelList(cascadeBo.getChangedList());
                    cascadeResult.setId(cascadeBo.getId());
                    cascadeResult.setEffectRange(cascadeBo.getEffectRange());
                    return cascadeResult;
                })
                .collect(Collectors.toList());

        //对修改过的CascadeModel的期间进行紧凑化并排序
        combineVersion(cascadeResultList);

        return cascadeResultList;
    }

    /**
     * 对修改过的CascadeModel的期间进行紧凑化并排序
     * @param cascadeResultList 需要处理的列表
     */
    private void combineVersion(List<CascadeResult> cascadeResultList) {
        // Merging runs per result and per model class; the class groups come from groupingBy's map
        // in no set order, so sorting applies only to the models within each class.
        cascadeResultList.forEach(cascadeResult -> {
            List<CascadeModel> changedCascadeModelList = cascadeResult.getChangedCascadeModelList();
            Map<? extends Class<? extends CascadeModel>, List<CascadeModel>> classVsModelList = changedCascadeModelList.stream()
                    .collect(Collectors.groupingBy(CascadeModel::getClass));
            List<CascadeModel> newList = classVsModelList.values().stream()
                    .map(this::combineVersion4SpecifyModel)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
            cascadeResult.setChangedCascadeModelList(newList);
        });
    }

    private List<CascadeModel> combineVersion4SpecifyModel(List<CascadeModel> changedCascadeModelList) {
        // Zero or one change needs no merging and is returned as is.
        if (changedCascadeModelList.size() <= 1){
            return changedCascadeModelList;
        }
        //排序
        changedCascadeModelList.sort(CascadeModel.getDateRangeComparator());
        List<CascadeModel> newList = new ArrayList<>();
        //先把第一项丢进去
        newList.add(changedCascadeModelList.get(0));
        // Sorted changes are folded left: each model is compared with the last kept one and, when
        // canCombine allows, the kept model's range becomes the union and the later model is
        // dropped. Example: January, February and April changes where January and February can
        // combine give a January-February model, then April if it cannot join.
        for (int i = 1; i < changedCascadeModelList.size(); i++) {
            CascadeModel before = newList.get(newList.size() - 1);
            CascadeModel after = changedCascadeModelList.get(i);
            if (before.canCombine(after)){
                // This mutates the first model of each merged run, an object taken from the input
                // list, rather than a copy.
                before.setEffectRange(before.getEffectRange().union(after.getEffectRange()));
            }else {
                CascadeModel newVersion = after;
                newList.add(newVersion);
            }
        }
        return newList;
    }

    /**
     * Queue entry for traverse: the parent data as already adjusted by its own ancestors, the
     * original tree children to visit, and the date window accumulated along the path.
     */
    private static class SearchNode{
        /**
         * 存放有时间的parent数据
         */
        private CascadeBo timedParentData;
        /**
         * Children come from the original node, not from the clone, so all visits share the same
         * tree shape.
         */
        private List<DateRangeNode<CascadeBo>> childList;

        /**
         * 用于match child
         */
        private LocalDateRange searchDateRange;

        public SearchNode(CascadeBo timedParentData, List<DateRangeNode<CascadeBo>> childList, LocalDateRange searchDateRange) {
            this.timedParentData = timedParentData;
            this.childList = childList;
            this.searchDateRange = searchDateRange;
        }
    }



}
