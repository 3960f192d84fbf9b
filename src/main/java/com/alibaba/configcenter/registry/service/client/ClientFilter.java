/*
 * Tests client records against up to three compiled regular expressions: one for the dataId, one
 * for the group, and one for the host IP, which ClientConnection.originalHostIp takes from the
 * client's host id. Each pattern must match the whole text, since Matcher.matches is used, and all
 * three must hold. accept(Object) handles only PureSubscriberInfo records, which pass when any one
 * of their groups matches. Any other object is rejected.
 */
package com.alibaba.configcenter.registry.service.client;

import com.alibaba.configcenter.registry.common.info.ClientConnection;
import com.alibaba.configcenter.registry.pojo.PureSubscriberInfo;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Keeps the clients whose dataId, one of its groups and the ip of its host id match the query
 * patterns. A null pattern matches everything.
 */
class ClientFilter implements Filter, Commond {

    private final Pattern dataIdPattern;
    private final Pattern groupIdPattern;
    private final Pattern ipPattern;

    ClientFilter(Pattern dataIdPattern, Pattern groupIdPattern, Pattern ipPattern) {
        this.dataIdPattern = dataIdPattern;
        this.groupIdPattern = groupIdPattern;
        this.ipPattern = ipPattern;
    }

    /**
     * Plain-string entry point that applies exactly the same three-pattern rule as filter.
     */
    public boolean accept(String dataId, String groupId, String hostId) {
        return filter(dataId, groupId, hostId);
    }

    @Override
    public boolean accept(Object obj) {
        if (obj instanceof PureSubscriberInfo) {
            PureSubscriberInfo info = (PureSubscriberInfo) obj;
            return anyGroup(info.getDataId(), info.getGroups(), info.getHostId());
        }
        return false;
    }

    private boolean anyGroup(String dataId, List<String> groups, String hostId) {
        // An empty group list returns false even when every pattern is null.
        for (String groupId : groups) {
            if (filter(dataId, groupId, hostId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean filter(String dataId, String groupId, String clientHostId) {
        return matches(dataIdPattern, dataId) && matches(groupIdPattern, groupId)
                && matches(ipPattern, ClientConnection.originalHostIp(clientHostId));
    }

    private static boolean matches(Pattern pattern, String text) {
        // A null text fails any non-null pattern: a null group never matches "G.*", but it passes
        // when groupIdPattern is null.
        return pattern == null || (text != null && pattern.matcher(text).matches());
    }
}
