/*
 * Declares paged searches over stored config entries by data id, group, content, source IP or no
 * filter at all. Each search returns a Page of ConfigInfo for a page number and page size.
 */
package com.alibaba.configcenter.configservice.persist;

import com.alibaba.configcenter.configservice.domain.ConfigInfo;
import com.alibaba.configcenter.configservice.domain.Page;

/**
 * Config's Advanced DAO
 */
public interface ConfigAdvancedDAO {

    /**
     * find config info by dataId and group,function like,using pagination
     *
     * @param pageNo
     * @param pageSize
     * @return
     */
    Page<ConfigInfo> findConfigInfoByDataIdAndGroup(final int pageNo, final int pageSize, final String dataId,
                                                    final String group);

    Page<ConfigInfo> findConfigInfoByDataId(final int pageNo, final int pageSize, final String dataId);

    Page<ConfigInfo> findConfigInfoByGroup(final int pageNo, final int pageSize, final String group);

    /**
     * In the Derby implementation, non-blank filters are combined with AND, and '*' in a filter
     * acts as a wildcard. If data id, group and source IP are all blank, it returns an empty page
     * even when content is given.
     */
    Page<ConfigInfo> findConfigInfoLike(final int pageNo, final int pageSize,
                                        final String dataId, final String group,
                                        final String content,final String srcIP);

    Page<ConfigInfo> findAllConfigInfo(final int pageNo, final int pageSize);

    /**
     * In the Derby implementation, a blank client IP falls back to findAllConfigInfo.
     */
    Page<ConfigInfo> findPublishedConfigInfoByIp(int pageNo, int pageSize, String clientIp);
}
