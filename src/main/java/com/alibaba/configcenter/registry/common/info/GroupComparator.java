/*
 * Orders GroupIds by dataId and breaks ties by groupId, both in String natural order; e.g. (a, z)
 * sorts before (b, a).
 */
package com.alibaba.configcenter.registry.common.info;

import java.util.Comparator;

public class GroupComparator implements Comparator<GroupId> {
    public int compare(GroupId g1, GroupId g2) {
        int result = g1.dataId.compareTo(g2.dataId);
        return (0 != result) ? result : g1.groupId.compareTo(g2.groupId);
    }
}
