/*
 * URI path templates for querying registry data per environment, with {env}, {dataId}, {groupId},
 * {hostId} and {ip} placeholders that callers fill in.
 */
package com.alibaba.configcenter.registry;

/**
 * diamond2 常量
 *
 *
 */
public class ConfigOpsConstants {

    public static final String GROUPINFO_URI = "envs/{env}/dataIds";

    /**
     * 环境信息
     */
    public static final String ENV_URI = "envs";


    public static final String ONE_PB_DETAIL_URI = "envs/{env}/dataIds/{dataId}/groupIds/{groupId}/hostIds/{hostId}/publishers";

    public static final String PUBLISHERS_DETAIL_URI = "envs/{env}/dataIds/{dataId}/groupIds/{groupId}/publishers";

    /**
     * This and SUBSCRIBER_IP_URI begin with a slash while the other templates do not, so joining
     * them onto a base path gives different results.
     */
    public static final String PUBLISHERS_IP_URI = "/envs/{env}/ips/{ip}/publishers";

    public static final String SUBSCRIBER_IP_URI = "/envs/{env}/ips/{ip}/subscribers";

    public static final String SUBSCRIBER_DETAIL_URI = "envs/{env}/dataIds/{dataId}/groupIds/{groupId}/subscribers";

}
