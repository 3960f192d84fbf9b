/*
 * Spring MVC controller that answers GET queries about registry subscribers and publishers, and
 * starts the registry server when the bean is created. Both handlers pass the three wildcard
 * patterns through StringUtils.likeSupport, query the shared ClientManager from IOCFactory, and
 * wrap the list with an HTTP status code in a QueryResult. Publisher queries also drop entries
 * that have no data, then append one entry for each valid IP address of each domain known to
 * DomainManager. Failures are logged and reported as code 500 rather than thrown.
 */
package com.alibaba.configcenter.registry;

import com.alibaba.configcenter.configservice.util.StringUtils;
import com.alibaba.configcenter.registry.pojo.PurePublisherInfo;
import com.alibaba.configcenter.registry.pojo.PureSubscriberInfo;
import com.alibaba.configcenter.registry.pojo.QueryResult;
import com.alibaba.configcenter.registry.server.ConfigServer;
import com.alibaba.configcenter.vipserver.server.DomainManager;
import com.alibaba.configcenter.vipserver.server.IPAddress;
import com.alibaba.configcenter.vipserver.server.VirtualClusterDomain;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * ConfigServer数据查询接口
 *
 *
 */
@Controller
@EnableAutoConfiguration
public class ConfigServerApi {

    private static final Logger logger = LoggerFactory.getLogger(ConfigServerApi.class);


    /**
     * 启动时初始化
     */
    @PostConstruct
    public void init() {

        // A startup failure is only logged, so the context still comes up and the query endpoints
        // stay mapped even when ConfigServer did not start.
        try {
            ConfigServer.startup();
        } catch (Exception e) {
            logger.error("Registry start Failure", e);
        }
    }

    @ResponseBody
    @RequestMapping(method = RequestMethod.GET, value = {"config-center/registry/subscribers", "registry/subscribers"})
    public QueryResult getSubscribers(@RequestParam(defaultValue = "*") String dataIdPattern, @RequestParam(defaultValue = "*") String groupIdPattern, @RequestParam(defaultValue = "*") String ipPattern) {

        List<PureSubscriberInfo> resultData = null;
        int code = HttpStatus.OK.value();
        try {
            // Each pattern defaults to "*" when the request omits it, and is converted by
            // likeSupport before it reaches the client manager.
            dataIdPattern = StringUtils.likeSupport(dataIdPattern);
            groupIdPattern = StringUtils.likeSupport(groupIdPattern);
            ipPattern = StringUtils.likeSupport(ipPattern);

            //获取订阅者信息
            resultData = IOCFactory.getClientManager().getSubscriberInfo(dataIdPattern, groupIdPattern, ipPattern);
        } catch (Exception e) {
            logger.error("Query SubScribers Failure", e);
            code = HttpStatus.INTERNAL_SERVER_ERROR.value();
        }

        // Code 500 is returned after a logged failure, in which case data is null.
        return new QueryResult.Builder<>(code, "getSubScribers").setData(resultData).build();
    }

    /**
     * Diamond中配置来源数据查询接口
     *
     * @param dataIdPattern
     * @param groupIdPattern
     * @param ipPattern
     * @return
     */
    @ResponseBody
    @RequestMapping(method = RequestMethod.GET, value = {"config-center/registry/publishers", "registry/publishers"})
    public QueryResult<List<PurePublisherInfo>> getPublishers(@RequestParam(defaultValue = "*") String dataIdPattern, @RequestParam(defaultValue = "*") String groupIdPattern, @RequestParam(defaultValue = "*") String ipPattern) {

        List<PurePublisherInfo> resultData = null;
        int code = HttpStatus.OK.value();
        try {
            dataIdPattern = StringUtils.likeSupport(dataIdPattern);
            groupIdPattern = StringUtils.likeSupport(groupIdPattern);
            ipPattern = StringUtils.likeSupport(ipPattern);

            //获取发布者信息
            resultData = IOCFactory.getClientManager().getPublisherInfo(dataIdPattern, groupIdPattern, ipPattern);
            //              移除已经被删除的dataId
            removeResultIfDataNotExisted(resultData);
            Set<String> doms = DomainManager.getAllDomNames();
            for (String dom : doms) {
                VirtualClusterDomain domain = DomainManager.getDomain(dom);
                // These entries are added after the empty-data filter above, so they are kept even
                // though no data is set on them.
                List<IPAddress> list = domain.allIPs();
                for (IPAddress ipAddress : list) {
                    if (ipAddress.isValid()) {
                        PurePublisherInfo info = new PurePublisherInfo();
                        StringBuilder sb = new StringBuilder();
                        sb.append(ipAddress.getIp());
                        sb.append(":");
                        sb.append(ipAddress.getPort());
                        info.setDataId(dom + ":");
                        info.setHostId(sb.toString());
                        info.setGroups(Lists.newArrayList("RESTful"));
                        info.setDatumId(sb.toString());
                        resultData.add(info);
                    }
                }
            }

        } catch (Exception e) {
            // Any exception, including one partway through the domain loop, lands here. Entries
            // added before it are still returned, with code 500.
            logger.error("Query Publishers Failure", e);
            code = HttpStatus.INTERNAL_SERVER_ERROR.value();
        }

        return new QueryResult.Builder<List<PurePublisherInfo>>(code, "getPublishers").setData(resultData).build();
    }


    /**
     * 移除列表中dataId已经不存在的publisher信息
     *
     * @param resultData
     */
    private void removeResultIfDataNotExisted(List<PurePublisherInfo> resultData) {
        // Null or empty input is left as it is.
        if (resultData == null || resultData.isEmpty()) {
            return;
        }
        // Removing through the iterator instead of the list avoids a
        // ConcurrentModificationException during the scan; the list passed in must therefore
        // support removal.
        for (Iterator<PurePublisherInfo> itr = resultData.iterator(); itr.hasNext(); ) {
            PurePublisherInfo temp = itr.next();
            Collection datas = temp.getData();
            //data为空的publisher视为已不存在，予以移除
            if (datas != null && ! datas.isEmpty()) {
                continue;
            }
            itr.remove();
        }
    }
}
