package com.alibaba.configcenter.configservice.persist;

import com.alibaba.configcenter.configservice.domain.ConfigInfo;

import java.util.List;

/**
 * Config's DAO
 */
public interface ConfigBaseDAO {

    /**
     * create config
     *
     * @param config config info
     */
    void createConfig(ConfigInfo config);

    /**
     * Creates the config without touching the md5 cache, so no change event fires.
     */
    void silentCreateConfig(ConfigInfo config);

    /**
     * remove config
     *
     * @param config config info
     */
    void removeConfig(ConfigInfo config);

    /**
     * Takes an ip in addition to the config.
     */
    void removeConfig(ConfigInfo config,String ip);

    /**
     * get config
     *
     * @param config config info
     * @return config info
     */
    ConfigInfo getConfig( ConfigInfo config);

    /**
     * get configs
     *
     * @return config list
     */
    List<ConfigInfo> getConfigs(ConfigInfo configInfo);

    /**
     * Looks up one config by dataId, group and source IP together.
     */
    ConfigInfo getConfigByDataIdAndGroupAndSrcIp(final String dataId, final String group,final String ip);

    /**
     * Takes dataId, group and source IP from configInfo itself.
     */
    boolean createOrUpdateConfigByDataIdAndGroupAndSrcIp(final ConfigInfo configInfo);

    void updateConfig(final ConfigInfo configInfo);

    /**
     * The ip is passed separately from configInfo's own source IP.
     */
    boolean createOrUpdateConfigByIp(ConfigInfo configInfo, String ip);

    void updateConfigByIp(ConfigInfo configInfo, String ip);
    /**
     * set config info
     *
     * @param config config
     */
    void silentUpdateConfig(ConfigInfo config);

    void updateConfigByDataIdAndGroupAndSrcIp(ConfigInfo configInfo);

    boolean createOrUpdateConfig(ConfigInfo configInfo);
}
