package kd.hr.hrcs.common.constants.perm;

/** The levels of a permission tree, written after a node id ("root#FIRST"). */
public enum PermTreeLevel {
    /**
     * name() follows the '#', e.g. "root#FIRST"; renaming it changes the node ids built from it.
     */
    FIRST
}
