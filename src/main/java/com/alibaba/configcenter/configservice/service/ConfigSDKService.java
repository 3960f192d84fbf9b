/*
 * Serves the SDK and query endpoints: writes and deletes pass straight through to ConfigService,
 * subscription listings are built from LongPullingService's per-client keys, and published or
 * filtered listings come from ConfigAdvancedDAO pages. Nothing is cached here; each call reads its
 * source afresh.
 */
package com.alibaba.configcenter.configservice.service;

import com.alibaba.configcenter.configservice.domain.ConfigInfo;
import com.alibaba.configcenter.configservice.domain.Page;
import com.alibaba.configcenter.configservice.persist.ConfigAdvancedDAO;
import com.alibaba.configcenter.configservice.util.ConfigKey;
import com.alibaba.configcenter.configservice.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConfigSDKService {

    private static Logger LOG = LoggerFactory.getLogger(ConfigSDKService.class);

    @Autowired
    private ConfigAdvancedDAO configAdvancedDAO;

    @Autowired
    private LongPullingService longPullingService;

    @Autowired
    private ConfigService configService;

    public boolean createOrUpdateConfig(String dataId, String group, String content, String srcIp, String appName) {
        return configService.createOrUpdateConfig(dataId, group, content, srcIp, appName);
    }

    public boolean batchDeleteConfig(String dataId, String group, String srcIp){
        // The removal call is issued once per matching record, each time with the same dataId,
        // group and srcIp; with no matches nothing is removed. It always returns true, and any
        // exception from the service propagates.
        List<ConfigInfo> configInfoList = configService.getConfigInfos(dataId, group, srcIp);
        for (ConfigInfo configInfo : configInfoList){
            configService.removeConfigBySrcIp(dataId, group, srcIp);
        }
        return true;
    }

    public boolean createOrUpdateConfigByIp(String dataId, String group, String content, String srcIp, String appName, String updatedIp) {
        return configService.createOrUpdateConfigByIp(dataId, group, content, srcIp, appName, updatedIp);
    }

    public boolean createOrUpdateConfigByDataIdAndGroupAndSrcIp(String dataId, String group, String content, String srcIp, String appName){
        return configService.createOrUpdateConfigByDataIdAndGroupAndSrcIp(dataId, group, content, srcIp, appName);
    }

    public void removeConfig(String dataId, String group, String srcIp, String appName) {
        configService.removeConfig(dataId, group, srcIp, appName);
    }

    public Page<ConfigInfo> listSubscribedConfigByIp(int pageNo, int pageSize, String clientIp) {
        List<ConfigInfo> result = new ArrayList<ConfigInfo>();
        Page<ConfigInfo> page = new Page<ConfigInfo>();

        // Only keys that LongPullingService currently holds for this client IP are listed.
        List<String> subscribedConfigKeys = longPullingService.getSubscribedConfigKeyByClientIp(clientIp);
        for (String configKey : subscribedConfigKeys) {
            // parseKey yields dataId at index 0 and group at index 1, the order ConfigInfo(dataId,
            // group) takes.
            String[] dataIdAndGroup = ConfigKey.parseKey(configKey);
            result.add(new ConfigInfo(dataIdAndGroup[0], dataIdAndGroup[1]));
        }

        // pageNo and pageSize are only recorded. The result holds every subscribed key, so for 25
        // keys with pageSize 10 the page carries 25 items and totalSize 25.
        page.setCurrentPage(pageNo);
        page.setPageSize(pageSize);
        page.setTotalSize(subscribedConfigKeys.size());
        page.setResult(result);
        return page;
    }

    public Page<ConfigInfo> listPublishedConfigByIp(int pageNo, int pageSize, String clientIp) {
        return configAdvancedDAO.findPublishedConfigInfoByIp(pageNo, pageSize, clientIp);
    }

    public Page<ConfigInfo> listConfigLike(int pageNo, int pageSize, String group, String dataId, String content, String srcIp) {
        // This method takes group before dataId, but the DAO takes dataId first; keep the swap
        // when changing either signature.
        return configAdvancedDAO.findConfigInfoLike(pageNo, pageSize, dataId, group, content, srcIp);
    }

    public Page<ConfigInfo> findConfigInfo(int pageNo, int pageSize, String group, String dataId) {
        try {
            // The query is chosen by which filters are non-blank. With dataId "a" and group null,
            // only dataId is used; with both blank, all configs are paged.
            if (!StringUtils.isBlank(dataId) && !StringUtils.isBlank(group)) {
                return configAdvancedDAO.findConfigInfoByDataIdAndGroup(pageNo, pageSize, dataId, group);
            } else if (!StringUtils.isBlank(dataId)) {
                return configAdvancedDAO.findConfigInfoByDataId(pageNo, pageSize, dataId);
            } else if (!StringUtils.isBlank(group)) {
                return configAdvancedDAO.findConfigInfoByGroup(pageNo, pageSize, group);
            } else {
                return configAdvancedDAO.findAllConfigInfo(pageNo, pageSize);
            }
        } catch (Exception e) {
            String errorMsg = "query page config info error, dataId=" + dataId + ", group=" + group + ", pageNo="
                    + pageNo + ", pageSize=" + pageSize;
            LOG.error(errorMsg, e);
            // Any failure is logged with the query parameters, then rethrown as the unchecked
            // ConfigServiceServerException.
            throw new ConfigServiceServerException(e);
        }
    }

}
