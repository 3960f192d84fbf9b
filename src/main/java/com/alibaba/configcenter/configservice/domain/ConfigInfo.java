/*
 * Holds one stored config: its identity, content, the content's MD5, the publisher's address, the
 * application name and two timestamps, with a getter and setter for each field. The constructors
 * chain, each one adding fields to the one before it. Only the five-argument constructor derives
 * md5, hashing content through MD5.getMD5String, and it leaves md5 null when content is null.
 */
package com.alibaba.configcenter.configservice.domain;

import com.alibaba.configcenter.configservice.util.MD5;

/**
 * One stored config: a row of the config_info table. A constructor given content sets md5 from
 * it; setContent does not.
 */
public class ConfigInfo {

    /**
     * Zero until set; no constructor assigns the id or either timestamp.
     */
    private long id;
    private String dataId;
    private String group;
    private String content;
    /**
     * Lower-case hex MD5 of content when the five-argument constructor builds the object;
     * setContent leaves it as it was, so a caller that changes content must also call setMd5 to
     * keep the two in step.
     */
    private String md5;
    private String srcIp;
    private String appName;
    private long createTimestamp;
    private long lastModifiedTimestamp;

    public ConfigInfo() {
    }

    public ConfigInfo(String dataId, String group) {
        this.dataId = dataId;
        this.group = group;
    }

    public ConfigInfo(String dataId, String group, String srcIp) {
        this(dataId, group);
        this.srcIp = srcIp;
    }

    public ConfigInfo(String dataId, String group, String content, String srcIp, String appName) {
        this(dataId, group, srcIp);
        this.content = content;
        this.appName = appName;
        // Null content gives a null md5 without hashing, because getMD5String calls
        // content.getBytes, which throws NullPointerException on null.
        this.md5 = content == null ? null : MD5.getInstance().getMD5String(content);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getSrcIp() {
        return srcIp;
    }

    public void setSrcIp(String srcIp) {
        this.srcIp = srcIp;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public long getCreateTimestamp() {
        return createTimestamp;
    }

    public void setCreateTimestamp(long createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    public long getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }

    public void setLastModifiedTimestamp(long lastModifiedTimestamp) {
        this.lastModifiedTimestamp = lastModifiedTimestamp;
    }
}
