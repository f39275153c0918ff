/*
 * Holds one node for strategy initialisation: its id, its parent's DynamicObject and its level,
 * all fixed at construction.
 */
package kd.hr.hrcs.common.strategy;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 初始化策略的组织节点: the org, its parent and its level.
 */
public class InitStrategyOrgModel {

    private final Long id;
    private final DynamicObject parent;
    private final Integer level;

    public InitStrategyOrgModel(Long id, DynamicObject parent, Integer level) {
        this.id = id;
        this.parent = parent;
        this.level = level;
    }

    public Long getId() {
        return id;
    }

    /**
     * A root node with a null parent gives 0; otherwise it gives the parent's "id" property as a
     * primitive long, unlike getId, which may return null.
     */
    public long getParentId() {
        return parent == null ? 0L : parent.getLong("id");
    }

    public DynamicObject getParent() {
        return parent;
    }

    public Integer getLevel() {
        return level;
    }
}
