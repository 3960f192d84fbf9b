/*
 * Tracks one client connection: the groups it subscribes to, the groups it publishes to, and the
 * latest data published for each group. A connection is native, backed by a live remoting
 * Connection with its identity taken from it and ConfigSetting, or cluster-side, with its identity
 * supplied and no Connection. Publishing needs two calls in order: addPublisher registers the
 * group, then publishData checks revision, type and size, strips prefixes, may swap in content
 * from MannulUpdatedDataService, stores the result and fires an event. Both maps are concurrent
 * and lastRenewTime is volatile, so other threads may read them while the connection changes.
 */
package com.alibaba.configcenter.registry.common.info;

import com.alibaba.configcenter.configservice.domain.ConfigInfo;
import com.alibaba.configcenter.configservice.service.MannulUpdatedDataService;
import com.alibaba.configcenter.configservice.util.MD5;
import com.alibaba.configcenter.registry.common.config.ConfigSetting;
import com.alibaba.configcenter.registry.common.constants.WarningCode;
import com.alibaba.configcenter.registry.common.event.EventDispatcher;
import com.alibaba.configcenter.registry.common.event.Events;
import com.alibaba.configcenter.registry.common.util.ConfigUtil;
import com.alibaba.configcenter.registry.common.util.ReadonlyIterator;
import com.taobao.config.common.Revision;
import com.taobao.config.common.protocol.Swizzle;
import com.taobao.remoting.Connection;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientConnection {
  /**
   * True for connections built from a live remoting Connection and false for cluster-side ones;
   * toString shows this as native or cluster.
   */
  private final boolean isNative;

  private static final Logger log = LoggerFactory.getLogger(ClientConnection.class);

  private static final Logger   DATAMONITOR = LoggerFactory.getLogger("DATAMONITOR");

  public ClientConnection(Connection conn) {
    super();
    this.isNative = true;
    this.connection     = conn;
    // Host id and server identity are captured once here; later changes to ConfigSetting don't
    // affect this object.
    this.originalHostId = ConfigUtil.generateHostId(connection);
    this.originalCsIp = ConfigSetting.serverIp;
    this.originalCsRole = ConfigSetting.serverrole;
  }

  public ClientConnection(String _originalHostId, String _originalCsIp, String _originalCsRole) {
    super();
    this.isNative = false;
    // Cluster-side entries have no Connection, so getConnection returns null for them.
    this.connection = null;
    this.originalHostId = _originalHostId;
    this.originalCsIp = _originalCsIp;
    this.originalCsRole = _originalCsRole;
  }

  public boolean isNative() {
    return isNative;
  }

  /**
   *  原始 hostId
   */
  public String originalHostId() {
    return this.originalHostId;
  }

  /**
   *  原始 hostId 中 ':' 之前的 ip 部分
   */
  public String originalHostIp() {
    return originalHostIp(this.originalHostId);
  }

  public static String originalHostIp(String originalHostId) {
    int idx = originalHostId.indexOf(':');
    return (idx >= 0) ? originalHostId.substring(0, idx) : originalHostId;
  }

  /**
   * 检查该连接不允许发布pubcount超过MAX, 超过时是否发布使用ignore配置决定.
   */
  public boolean addPublisher(GroupId group, String clientId) {
    // Client ids starting with HSFProvider- and data ids starting with NS_ skip the limit. The
    // count check runs before the duplicate lookup, so re-adding a known group while at the limit
    // still counts as overflow.
    if (!iamHsf(clientId) && !iamNotify(group.dataId)) {
      int nowSize = publishers.size();
      // Overflow when the new count would exceed the maximum; e.g. with a maximum of 100 and 100
      // publishers, 101 > 100. Without the ignore setting this only logs, and registration goes
      // on.
      if ((nowSize + 1) > ConfigSetting.maxPubCountPerConnection) {
        DATAMONITOR.warn("[pub-count-overflow] {} has too many publishers, count:{} threadhold:{}", this,
            nowSize, ConfigSetting.maxPubCountPerConnection);
        if (ConfigSetting.ignorePubCountOverflow) {
          DATAMONITOR.warn("[pub-count-ignore] {} has too many publishers, count:{} threadhold:{}", this,
              nowSize, ConfigSetting.maxPubCountPerConnection);
          return false;
        }
      }
    }

    // One publisher per group per connection: the same client id re-adding is accepted as a no-op,
    // while a different client id is rejected with a warning.
    PubInfo pub = publishers.get(group);
    if (null != pub) {
      if (pub.clientId.equals(clientId)) {
        return true;
      } else {
        WarningCode.CLIENT_RE_PUBLISH.warning("only one publisher allowed in connection+group. "
            + this + ", " + group + ", " + clientId);
        return false;
      }
    }
    pub = new PubInfo(group, clientId);
    publishers.put(group, pub);
    return true;
  }

  public void addSubscriber(GroupId group, String clientId) {
    // Overwrites any earlier client id for this group and fires the event on every call, repeats
    // included.
    subscribers.put(group, clientId);
    EventDispatcher.fireEvent(new Events.SubscriberAddedEvent(this, group));
  }

  /**
   * 指定group移除pub
   */
  public void removePublisher(GroupId group, String clientId) {
    // clientId is not consulted; whatever publisher holds the group is removed, and the event
    // fires even when none was registered.
    publishers.remove(group);
    log.warn("[invalidate-publisher] " + group + " in " + this);
    EventDispatcher.fireEvent(new Events.NonPersistPublisherRemovedEvent(this, group));
  }

  public void publishData(GroupId group, Swizzle data, Revision newRev) {
    // addPublisher must have registered the group first; otherwise the data is dropped with an
    // error log.
    PubInfo pub = publishers.get(group);
    if (null == pub) {
      log.error("########## publisher not found when pub data.");
      return;
    }
    // Only strictly lower revisions are refused, so a resend at the current revision overwrites
    // the data and fires the event again.
    Revision currentRev = pub.data.getRevision();
    // 拒绝更低版本的数据
    if (newRev.compareTo(currentRev) < 0) {
      String errorMsg = "client revision lower than server " + newRev + "<=" + currentRev + ", " + group + ", " + this;
      log.warn(errorMsg);
      return;
    }

    Object o;
    try {
      // If extraction or the cast fails, the Swizzle itself is used; it is not a String, so the
      // call ends in the non-text warning.
      o = (Serializable) data.extract();
    } catch (Exception e) {
      o = data;
    }
    // Non-text payloads are warned about and neither stored nor announced; a null payload falls
    // through and is stored as null.
    if (null != o
        && o.getClass() != String.class) {
      WarningCode.PUBLISH_NON_TEXT.warning(o.getClass().getName() + " from "
          + this);
    } else {
      String str = (String) o;
      // The limit is compared with the string's character count. Without the ignore setting,
      // oversized data is still stored after the warning.
      if (!iamHsf(pub.clientId) && !iamNotify(group.dataId)
          && str != null
          && str.length() > ConfigSetting.maxPubDataSizeInBytes) {
        DATAMONITOR.warn("[pub-datasize-overflow] {} {} pub data size : {}B is large than {}B", this,
            group, str.length(), ConfigSetting.maxPubDataSizeInBytes);
        if (ConfigSetting.ignorePubSizeOverflow) {
          DATAMONITOR.warn("[pub-datasize-ignore] {} {} pub data size : {}B is large than {}B", this,
              group, str.length(), ConfigSetting.maxPubDataSizeInBytes);
          return;
        }
      }
      String HSF_HEADER = "hsf://";
      String DUBBO_HEADER = "dubbo://";
      if (null != str && str.startsWith(HSF_HEADER)) {
        str = str.substring(HSF_HEADER.length());
      }
      if (null != str && str.startsWith(DUBBO_HEADER)) {
        str = str.substring(DUBBO_HEADER.length());
      }
      ConfigInfo configInfo = new ConfigInfo();
      configInfo.setDataId(pub.group.dataId);
      configInfo.setGroup(pub.group.getGroupId());
      configInfo.setContent(str);
      configInfo.setSrcIp(null == str ? null : str.split(":")[0]);
      configInfo.setMd5(null == str ? null : MD5.getInstance().getMD5String(str));
      // When the group is flagged as manually updated and the service returns content, that
      // content replaces what the client sent. Null data has no IP to be stored as a config under.
      String contentFromDiamond = null == str && !pub.group.isMannualUpdated() ? null : MannulUpdatedDataService.getInstance().getDataOrCreate(configInfo,pub.group.isMannualUpdated());
      boolean useDataFromDiamondByMannualUpdate = contentFromDiamond != null && pub.group.isMannualUpdated();
      if (useDataFromDiamondByMannualUpdate) {
        str = contentFromDiamond;
      }
      // Stores the String rather than the Swizzle, and RevisedData.getData wraps it again on read;
      // the event that follows carries the client's original Swizzle, not any substituted content.
      pub.data = new RevisedData(str, newRev);
      // 只有新的数据才触发事件
      EventDispatcher.fireEvent(new Events.NonPersistDataPublishedEvent(this, group,data));
    }
  }

  public GroupId getGroupIdByClientId(String dataId, String clientId) {
    // Linear scan over all publishers; returns the first group that matches both dataId and client
    // id, in no set order, or null.
    Set<Map.Entry<GroupId, PubInfo>> pubs = publishers.entrySet();
    for (Iterator<Map.Entry<GroupId, PubInfo>> iter = pubs.iterator(); iter.hasNext();) {
      Map.Entry<GroupId, PubInfo> entry = iter.next();
      GroupId group = entry.getKey();
      PubInfo pub = entry.getValue();
      if (group.dataId.equals(dataId) && (pub.clientId.equals(clientId))) {
        return group;
      }
    }
    return null;
  }

  public String getSubscriberClientId(GroupId group) {
    return subscribers.get(group);
  }

  public String getPublisherClientId(GroupId groupId) {
    PubInfo pub = publishers.get(groupId);
    return (null != pub) ? pub.clientId : null;
  }

  public Swizzle groupData(GroupId groupId) {
    PubInfo pub = publishers.get(groupId);
    // getData wraps a stored string in a new Swizzle, so each call returns a distinct object.
    return (null != pub) ? (Swizzle) pub.data.getData() : null;
  }

  public boolean hasPublisher(GroupId group) {
    return publishers.get(group) != null;
  }

  public Connection getConnection() {
    return connection;
  }

  /**
   * 返回 publisher group 的只读迭代器.
   */
  public Iterator<GroupId> publisherGroupsIteratorR() {
    // The key-set iterator is weakly consistent, so it can be used while publishers are added or
    // removed.
    return ReadonlyIterator.wrap(publishers.keySet().iterator());
  }

  public Set<GroupId> getSubscribers() {
    return Collections.unmodifiableSet(subscribers.keySet());
  }

  public Map<GroupId, RevisedData> getPubData() {
    // Snapshot of group to data taken at call time; later publishes don't change the returned map.
    Map<GroupId, RevisedData> result = new HashMap<GroupId, RevisedData>(publishers.size());
    Set<Map.Entry<GroupId, PubInfo>> pubs = publishers.entrySet();
    for (Iterator<Map.Entry<GroupId, PubInfo>> iter = pubs.iterator(); iter.hasNext();) {
      Map.Entry<GroupId, PubInfo> entry = iter.next();
      GroupId group = entry.getKey();
      PubInfo publisher = entry.getValue();
      result.put(group, publisher.data);
    }
    return result;
  }

  public void renew() {
    this.lastRenewTime = System.currentTimeMillis();
  }

  public long lastRenewTime() {
    return this.lastRenewTime;
  }

  public int pubCount() {
    return publishers.size();
  }

  public int subCount() {
    return subscribers.size();
  }

  public void setSupportGzip() {
    this.isSupportGzip = true;
  }

  public boolean isSupportGzip() {
    return this.isSupportGzip;
  }

  public boolean isHSFInfo(GroupId group) {
    PubInfo info = publishers.get(group);
    if (info == null) {
      return false;
    }
    // False when this connection has no publisher for the group; otherwise decided by the stored
    // client id's prefix.
    return info.clientId.startsWith("HSFProvider-");
  }

  public boolean isNotifyInfo(GroupId group) {
    return group.getDataId().startsWith("NS_");
  }

  public boolean iamHsf(String clientId) {
    return clientId.startsWith("HSFProvider-");
  }

  public boolean iamNotify(String dataId) {
    return dataId.startsWith("NS_");
  }

  private final Connection connection;
  private final String     originalHostId;
  private boolean          isSupportGzip             = false;

  /**
   * Concurrency level 1 sizes these maps for a single updating thread; reads still take no lock.
   */
  private final ConcurrentHashMap<GroupId, String> subscribers = new ConcurrentHashMap<GroupId, String>(16, 0.75f, 1);
  private final ConcurrentHashMap<GroupId, PubInfo> publishers = new ConcurrentHashMap<GroupId, PubInfo>(16, 0.75f, 1);

  /**
   * Starts at construction time and is volatile, so expiry checks on other threads see the latest
   * renew.
   */
  private volatile long lastRenewTime = System.currentTimeMillis();

  public final String originalCsIp;
  public final String originalCsRole;

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Client[");
    sb.append((this.isNative) ? "native" : "cluster");
    sb.append(", ");
    sb.append(this.originalHostId).append("]");
    return sb.toString();
  }


  /**
   * 从 MannulUpdatedDataService 获取 group 对应的数据并更新
   */
  public void updateGroupDataFromConfigService(GroupId group) {
    // Replaces stored data with the service's copy for the group's current revision; a group this
    // connection doesn't publish is only logged.
    PubInfo pubInfo = publishers.get(group);

    if (pubInfo != null && pubInfo.data != null) {
      pubInfo.data = MannulUpdatedDataService.getInstance().getDataByDataIdAndGroup(group.dataId,group.groupId,group.revision());
    } else {
      log.warn("pubInfo is null for group: " + group);
    }
  }
}
