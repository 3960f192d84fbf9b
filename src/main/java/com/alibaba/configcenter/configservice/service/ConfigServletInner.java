/*
 * Backs the config servlet's handlers: polling requests are handed to LongPullingService with the
 * client's md5 map, reads fetch content from ConfigService and write it or a 404 to the response,
 * and publish and remove delegate to ConfigService. The String returns carry the status code as
 * text.
 */
package com.alibaba.configcenter.configservice.service;

import com.alibaba.configcenter.configservice.util.RequestResponseUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConfigServletInner {

    private static Logger LOG = LoggerFactory.getLogger(ConfigServletInner.class);

    @Autowired
    private LongPullingService longPullingService;

    @Autowired
    private ConfigService configService;

    /**
     * 长轮询接口
     */
    public String doPollingConfig(HttpServletRequest request, HttpServletResponse response,
            Map<String, String> clientMd5Map, int probeRequestSize) throws IOException, ServletException {

        // 长轮询
        longPullingService.addLongPullingClient(request, response, clientMd5Map, probeRequestSize);

        // Returns "200" once the client is registered.
        return HttpServletResponse.SC_OK + "";
    }

    /**
     * 获取配置接口
     */
    public String doGetConfigAndResponse(HttpServletResponse response, String dataId, String group)
            throws IOException, ServletException {

        // Headers are set before sendError or any body write, since both can commit the response.
        RequestResponseUtil.setCommonResponseHeaders(response);

        String content = configService.getConfig(dataId, group);
        if (content == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Config Not Found");
        } else {
            // UTF-8, the encoding that the content's md5 is taken of.
            response.getOutputStream().write(content.getBytes(StandardCharsets.UTF_8));
        }
        // Returns "200" even after a 404 was sent, so callers must read the response status rather
        // than this value.
        return HttpServletResponse.SC_OK + "";
    }

    /**
     * 发布配置接口
     */
    public boolean doPublishConfig(String dataId, String group, String content, String appName,
            String clientIp) {
        // The client IP is stored as the config's srcIp; the argument order changes here.
        return configService.createOrUpdateConfig(dataId, group, content, clientIp, appName);
    }

    /**
     * 删除配置接口
     */
    public void doRemoveConfig(String dataId, String group, String appName) {
        // 删除操作
        configService.removeConfig(dataId, group, appName);
    }

    /**
     * 解析md5
     */
    public Map<String, String> getClientMd5Map(String configKeysString) {
        // Parsing is left to LongPullingService.
        return longPullingService.getClientMd5Map(configKeysString);
    }
}
