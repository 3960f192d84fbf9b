/*
 * Wraps ConfigBaseDAO for reading, writing and removing config records, and checks a client's md5
 * against CacheRepositoryManager. Registered with the config EventDispatcher, it turns each
 * ConfigChangeEvent into a wake-up for long-polling clients and, when the key parses as
 * dataId+group, a GroupDataMannualChangedEvent on the registry's own dispatcher. Single-record
 * reads turn a wrong result count into null rather than an exception.
 */
package com.alibaba.configcenter.configservice.service;

import com.alibaba.configcenter.configservice.domain.ConfigInfo;
import com.alibaba.configcenter.configservice.persist.ConfigBaseDAO;
import com.alibaba.configcenter.configservice.service.event.Event;
import com.alibaba.configcenter.configservice.service.event.EventDispatcher;
import com.alibaba.configcenter.configservice.service.event.EventListener;
import com.alibaba.configcenter.configservice.util.StringUtils;
import com.alibaba.configcenter.registry.common.event.Events;
import com.alibaba.configcenter.registry.common.info.GroupId;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.stereotype.Service;

@Service
public class ConfigService implements EventListener {
    @Autowired
    private ConfigBaseDAO configPersistenceDao;

    @Autowired
    private CacheRepositoryManager cacheRepository;

    @Autowired
    private LongPullingService longPullingService;

    public ConfigService() {
        // Registers during construction, so the instance is in the dispatcher's listener list
        // before Spring injects the autowired fields.
        EventDispatcher.addEventListener(this);
    }

    public boolean isUptodate(String configKey, String clientMd5) {
        // getContentMd5 stores "" for an unknown key, so a client sending "" for a config the
        // server lacks counts as up to date.
        String serverMd5 = cacheRepository.getContentMd5(configKey);
        return StringUtils.equals(clientMd5, serverMd5);
    }

    /**
     * Returns null when no single config matches; other failures are thrown. ConfigServletInner
     * turns null into a 404.
     */
    public String getConfig(String dataId, String group) {
        ConfigInfo configInfo = null;
        try {
            // A wrong row count from the DAO, zero or more than one, is swallowed and reported as
            // null below.
            configInfo = configPersistenceDao.getConfig(new ConfigInfo(dataId, group));
        } catch (IncorrectResultSizeDataAccessException e) {
        }
        if (null == configInfo) {
            return null;
        }
        return configInfo.getContent();
    }

    public String getConfigByDataIdAndGroupAndSrcIp(String dataId, String group, String srcIp) {
        ConfigInfo configInfo = null;
        try {
            // Same null-on-wrong-count rule as getConfig, filtered by source IP as well.
            configInfo = configPersistenceDao.getConfigByDataIdAndGroupAndSrcIp(dataId, group, srcIp);
        } catch (IncorrectResultSizeDataAccessException e) {
        }
        if (null == configInfo) {
            return null;
        }
        return configInfo.getContent();
    }

    public String getConfig(String dataId, String group, String content, String srcIp) {
        ConfigInfo configInfo = null;
        try {
            // The example object also carries content and srcIp, with a null appName.
            configInfo = configPersistenceDao.getConfig(new ConfigInfo(dataId, group, content, srcIp, null));
        } catch (IncorrectResultSizeDataAccessException e) {
        }
        if (null == configInfo) {
            return null;
        }
        return configInfo.getContent();
    }

    @Override
    public void onEvent(Event event) {
        // Long-polling clients are told first, even when the key cannot be parsed below.
        longPullingService.onConfigChangeEvent(event.getConfigKey());
        GroupId groupId = parseGroupIdFromConfigKey(event.getConfigKey());

        if (groupId == null) {
            return;
        }

        com.alibaba.configcenter.registry.common.event.EventDispatcher.fireEvent(new Events.GroupDataMannualChangedEvent(groupId));
    }

    private GroupId parseGroupIdFromConfigKey(String configKey) {
        if (configKey == null) {
            return null;
        }
        try {
            // Keys are split on "+": "app+DEFAULT" gives GroupId.getSingleton("app", "DEFAULT"). A
            // key with no "+" has no vals[1], so the ArrayIndexOutOfBoundsException is caught and
            // null returned; any other Throwable from GroupId is treated the same way.
            String[] vals = configKey.split("\\+");
            return GroupId.getSingleton(vals[0], vals[1]);
        } catch (Throwable t) {
            return null;
        }
    }

    public boolean createOrUpdateConfig(String dataId, String group, String content, String srcIp, String appName) {
        ConfigInfo config = new ConfigInfo(dataId, group, content, srcIp, appName);
        return configPersistenceDao.createOrUpdateConfig(config);
    }

    public boolean createOrUpdateConfigByIp(String dataId, String group, String content, String srcIp, String appName,
            String updatedIp) {
        ConfigInfo config = new ConfigInfo(dataId, group, content, srcIp, appName);
        return configPersistenceDao.createOrUpdateConfigByIp(config, updatedIp);
    }

    public List<ConfigInfo> getConfigInfos(String dataId, String group, String srcIp){
        // The DAO gets a query object with only dataId, group and srcIp set.
        ConfigInfo configInfo = new ConfigInfo();
        configInfo.setGroup(group);
        configInfo.setSrcIp(srcIp);
        configInfo.setDataId(dataId);
        return configPersistenceDao.getConfigs(configInfo);
    }

    public boolean createOrUpdateConfigByDataIdAndGroupAndSrcIp(String dataId, String group, String content, String srcIp, String appName) {
        ConfigInfo config = new ConfigInfo(dataId, group, content, srcIp, appName);
        return configPersistenceDao.createOrUpdateConfigByDataIdAndGroupAndSrcIp(config);
    }

    public void removeConfig(String dataId, String group, String srcIp, String appName) {
        ConfigInfo config = new ConfigInfo(dataId, group, srcIp);
        configPersistenceDao.removeConfig(config);
    }
    public void removeConfig(String dataId, String group, String appName) {
        ConfigInfo config = new ConfigInfo(dataId, group);
        configPersistenceDao.removeConfig(config);
    }

    public void removeConfigBySrcIp(String dataId, String group, String srcIp) {
        ConfigInfo configInfo = new ConfigInfo();
        configInfo.setGroup(group);
        configInfo.setDataId(dataId);
        configInfo.setSrcIp(srcIp);
        // srcIp is passed twice: inside the query object and as a separate argument.
        configPersistenceDao.removeConfig(configInfo, srcIp);
    }

    public void createConfig(ConfigInfo config) {
        configPersistenceDao.createConfig(config);
    }

}
