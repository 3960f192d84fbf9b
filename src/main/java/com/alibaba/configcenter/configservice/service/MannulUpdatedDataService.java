package com.alibaba.configcenter.configservice.service;

import com.alibaba.configcenter.configservice.domain.ConfigInfo;
import com.alibaba.configcenter.configservice.persist.ConfigBaseDAO;
import com.alibaba.configcenter.registry.common.info.RevisedData;
import com.taobao.config.common.Revision;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Bridge from the registry to the stored configs: data that registry clients publish is stored as
 * configs, and a console edit of such a config replaces the data pushed to subscribers. The
 * registry is not Spring-managed, so it reaches the Spring bean through getInstance().
 */
@Service
public class MannulUpdatedDataService {

    private static volatile MannulUpdatedDataService instance;

    @Autowired
    private ConfigService configService;

    @Autowired
    private ConfigBaseDAO configBaseDAO;

    public MannulUpdatedDataService() {
        instance = this;
    }

    public static MannulUpdatedDataService getInstance() {
        return instance;
    }

    /**
     * When the group was edited from the console, answers the content stored for its dataId and
     * group and writes nothing. Otherwise answers the content stored for dataId, group and srcIp,
     * first storing configInfo as a new config when there is none.
     */
    public String getDataOrCreate(ConfigInfo configInfo, boolean mannualUpdated) {
        if (mannualUpdated) {
            return configService.getConfig(configInfo.getDataId(), configInfo.getGroup());
        }
        String content = configService.getConfigByDataIdAndGroupAndSrcIp(configInfo.getDataId(),
                configInfo.getGroup(), configInfo.getSrcIp());
        if (content == null) {
            // Another publisher's config of the group is no console edit: storing this one must
            // fire no change event, which would reload the group from its configs.
            if (configService.getConfigInfos(configInfo.getDataId(), configInfo.getGroup(), null).isEmpty()) {
                configService.createConfig(configInfo);
            } else {
                configBaseDAO.silentCreateConfig(configInfo);
            }
            content = configInfo.getContent();
        }
        return content;
    }

    public RevisedData getDataByDataIdAndGroup(String dataId, String groupId, Revision revision) {
        return new RevisedData(configService.getConfig(dataId, groupId), revision);
    }
}
