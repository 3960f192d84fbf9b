/*
 * Runs one client request package: each element is routed by its runtime type to a publisher
 * registration, publisher data, subscriber registration or attribute handler. The result elements
 * from these handlers are gathered into one response, which is written back on the same output.
 * The registration handlers read a packet's attribute elements into a map to build the group id
 * and the persistence flag, then call the shared DataService. Ids with the "/dubbo" prefix are
 * rewritten through RegexParser. Ids of the form hsf.*.version get a reply but are never
 * registered.
 */
package com.alibaba.configcenter.registry.service.client;

import com.alibaba.configcenter.registry.IOCFactory;
import com.alibaba.configcenter.registry.common.constants.WarningCode;
import com.alibaba.configcenter.registry.common.info.ClientConnection;
import com.alibaba.configcenter.registry.common.info.GroupId;
import com.alibaba.configcenter.registry.common.util.ConfigUtil;
import com.alibaba.configcenter.registry.common.util.RegexParser;
import com.alibaba.configcenter.registry.service.DataService;
import com.taobao.config.common.Revision;
import com.taobao.config.common.protocol.AttributeElement;
import com.taobao.config.common.protocol.DataClientRegReqPacket;
import com.taobao.config.common.protocol.ProtocolElement;
import com.taobao.config.common.protocol.ProtocolPackage;
import com.taobao.config.common.protocol.PublisherDataElement;
import com.taobao.config.common.protocol.PublisherRegElement;
import com.taobao.config.common.protocol.PublisherRegReqPacket;
import com.taobao.config.common.protocol.PublisherRegResultElement;
import com.taobao.config.common.protocol.SubscriberRegElement;
import com.taobao.config.common.protocol.SubscriberRegReqPacket;
import com.taobao.config.common.protocol.SubscriberRegResultElement;
import com.taobao.config.common.protocol.Swizzle;
import com.taobao.config.common.protocol.UserDataResultElement;
import com.taobao.remoting.Connection;
import com.taobao.remoting.RequestProcessor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientRequestJob implements Runnable {

    /**
     * Records the connection and the creation time so that run() can measure how long the job
     * waited in the queue. Fifty or more elements only causes a warning; the job is still built.
     */
    public ClientRequestJob(ProtocolPackage _pp, RequestProcessor.AppResponseOutput _output) {
        pp = _pp;
        output = _output;
        conn = _output.getConnection();
        createTime = System.currentTimeMillis();

        if (pp.countElements() >= 50) {
            log.warn("too many ({}) elements from {}", pp.countElements(), ConfigUtil.generateHostId(output.getConnection()));
        }
    }

    final ProtocolPackage pp;
    final Connection conn;
    final RequestProcessor.AppResponseOutput output;
    final long createTime;


    @Override
    public void run() {
        long processBegin = System.currentTimeMillis();
        long pendingTime = processBegin - createTime;
        // Stale requests get no reply. For example, a job started 650 ms after it was built
        // returns here before any element is handled or any response is written.
        if (pendingTime >= 600) {
            log.warn("[drop-client-request] Pending too long in queue. " + pendingTime);
            return;
        }

        ProtocolPackage resp = new ProtocolPackage();
        // All handlers below record publishers, subscribers and flags against this single
        // ClientConnection object.
        ClientConnection client = ClientConnectionWorker.getWorker().addNativeClient(conn);
        for (ProtocolElement element : pp) {
            // Each element has its own try block, so one failure is only logged and the other
            // elements and the response still go through. Elements of any other type are ignored.
            try {
                if (element instanceof PublisherRegReqPacket) {
                    // 处理pub emit req
                    this.process((PublisherRegReqPacket) element, client, resp);
                } else if (element instanceof PublisherDataElement) {
                    // pubdata
                    this.process((PublisherDataElement) element, client, resp);
                } else if (element instanceof SubscriberRegReqPacket) {
                    // 处理sub req
                    this.process((SubscriberRegReqPacket) element, client, resp);
                } else if (element instanceof AttributeElement) {
                    this.process((AttributeElement) element, client);
                }
            } catch (Exception e) {
                log.error("[process-error] " + client + ", " + e.toString(), e);
            }
        }

        output.write(resp);

        long processTime = System.currentTimeMillis() - processBegin;
        // Only slow requests are logged. For example, 4 ms pending plus 7 ms processing gives 11,
        // which is over 10 and is logged as 11=4+7.
        if (pendingTime + processTime > 10) {
            log.info("[process-result] from {}, elementCount={}, respElementCount={}, {}={}+{}",
                new Object[] { output.getConnection().getRemoteSocket(), pp.countElements(), resp.countElements(),
                    pendingTime + processTime, pendingTime, processTime });
        }
    }


    /**
     * Publisher registrations under data ids with this prefix also get an info log line.
     */
    static boolean isNotifySubinfo(GroupId group) {
        return group.dataId.startsWith("NS_Notify_SubscriptionInfo_Binding");
    }

    /**
     * Only the first PublisherRegElement in the packet is used. If there is none, the packet is
     * logged and no result element is added.
     */
    private void process(PublisherRegReqPacket packet, ClientConnection client, ProtocolPackage resp) {
        PublisherRegElement pre = null;
        for (ProtocolElement element : packet) {
            if (element instanceof PublisherRegElement) {
                pre = (PublisherRegElement) element;
                break;
            }
        }
        if (null == pre) {
            log.error("package error: PublisherRegElement not found. {}" + client);
            return;
        }

        boolean isPub = true;

        // For "/dubbo" ids, matchNotShowOnProvider decides whether the publisher is registered at
        // all. If it is, getDataId replaces the id before the group is built, so the result
        // element also carries the rewritten id.
        if (pre.dataId.startsWith("/dubbo")) {
            isPub = !RegexParser.matchNotShowOnProvider(pre.dataId);
            if(isPub){
                pre.dataId = RegexParser.getDataId(pre.dataId);
            }
        }

        Map<String, Object> attributeMap = getAttributeMap(packet);

        GroupId group = null;
        if (null != pre.dataId) {
            group = getGroupId(pre.dataId, attributeMap);
        }
        // The client's declared persistence comes from the "!Persist" attribute and is false when
        // that attribute is absent.
        boolean declarePersist = isPersistentData(attributeMap);

        if (isNotifySubinfo(group)) {
            log.info("[notify-subinfo] {} add publisher {} at datum[{}] at clientId[{}]", client, group, pre.datumId,
                pre.clientId);
        }

        if (!isHsfVersionRequest(pre.dataId) && isPub) {
            // The publisher is added only when the group's persistence setting matches what the
            // client declared. On a mismatch only a warning is raised, yet the result element
            // below is still sent.
            if (group.isPersist() == declarePersist) {
                dataService.addPublisher(client, group, pre.clientId, pre.datumId);
            } else {
                WarningCode.PERSISTENCY_CONFLICT.warning("[persistency-conflict] " + pre.dataId + " is "
                        + group.getPersistString()
                        + " according to white list, but " + client + " declares otherwise.");
            }
        }
        resp.addElement(new PublisherRegResultElement(pre.dataId, pre.clientId));
    }


    /**
     * The "!ZIP" attribute marks the client as accepting gzip; any other attribute name is ignored
     * here.
     */
    private void process(AttributeElement attriElement, ClientConnection client) {
        if ("!ZIP".equals(attriElement.name)) {
            client.setSupportGzip();
        }
    }


    private void process(SubscriberRegReqPacket packet, ClientConnection client, ProtocolPackage resp) {
        SubscriberRegElement sre = null;
        for (ProtocolElement element : packet) {
            if (element instanceof SubscriberRegElement) {
                sre = (SubscriberRegElement) element;
                break;
            }
        }
        if (null == sre) {
            log.error("package error: SubscriberRegElement not found. {}" + client);
            return;
        }
        boolean isSub = true;

        // Unlike publishers, "/dubbo" subscriber ids are never filtered out. The id is rewritten
        // only when getDataId returns a non-null value.
        if (sre.dataId.startsWith("/dubbo")) {
            sre.dataId = RegexParser.getDataId(sre.dataId) == null ? sre.dataId : RegexParser.getDataId(sre.dataId);
        }

        String dataId = sre.dataId;

        if (!isHsfVersionRequest(dataId) && isSub) {

            Map<String, Object> attributeMap = getAttributeMap(packet);

            dataService.addSubscriber(client, getGroupId(sre.dataId, attributeMap), sre.clientId);
        }

        resp.addElement(new SubscriberRegResultElement(dataId, sre.clientId));
    }

    /**
     * The data id goes through the same "/dubbo" filtering and rewriting as publisher
     * registration, which keeps it matching the id stored for the group when the publisher
     * registered.
     */
    private void process(PublisherDataElement dataElement, ClientConnection client, ProtocolPackage resp) {
        String dataId = dataElement.dataId;
        boolean isPub = true;

        if (dataId.startsWith("/dubbo")) {
            isPub = !RegexParser.matchNotShowOnProvider(dataId);
            if(isPub){
                dataId = RegexParser.getDataId(dataId);
            }
        }

        if (!isHsfVersionRequest(dataId) && isPub) {
            Revision revision = dataElement.getRevision();
            List<Swizzle> data = dataElement.getShelteredData();
            dataService.publishData(client, dataId, dataElement.clientId, data, revision);
        }
        // An acknowledgement built from the original element is returned whether or not the data
        // was published.
        resp.addElement(new UserDataResultElement(dataElement));
    }


    /**
     * The id must match both the prefix and the suffix, e.g. hsf.x.version. Such requests are
     * acknowledged but never reach DataService.
     */
    private final boolean isHsfVersionRequest(String dataId) {
        return dataId.startsWith("hsf.") && dataId.endsWith(".version");
    }


    private static final Logger log = LoggerFactory.getLogger(ClientRequestJob.class);
    private static final DataService dataService = IOCFactory.getDataService();


    private boolean isPersistentData(Map<String, Object> attributeMap) {

        Object val = attributeMap.get("!Persist");
        return null != val ? (Boolean) val : false;
    }


    /**
     * A missing or empty "!Group" falls back to GroupId.DEFAULT_GROUP.
     */
    private GroupId getGroupId(String dataId, Map<String, Object> attributeMap) {

        String groupId = (String) attributeMap.get("!Group");
        if (StringUtils.isEmpty(groupId)) {
            groupId = GroupId.DEFAULT_GROUP;
        }
        return GroupId.getSingleton(dataId, groupId);
    }


    /**
     * Blank attribute names are skipped. When a name appears twice, the later value wins because
     * HashMap.put overwrites.
     */
    private Map<String, Object> getAttributeMap(DataClientRegReqPacket packet) {
        Map<String, Object> result = new HashMap<String, Object>();

        for (ProtocolElement element : packet) {
            if (element instanceof AttributeElement) {
                AttributeElement attr = (AttributeElement) element;
                String name = attr.getName();
                if (StringUtils.isNotBlank(name)) {
                    result.put(name, attr.getValue());
                }
            }
        }
        return result;
    }

}
