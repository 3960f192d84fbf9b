/*
 * Holds shared string constants: connection and local-IP keys, a default wildcard pattern, a
 * header name, rule processor names and group-type labels.
 */
package com.alibaba.configcenter.registry.common.constants;

public class ConfigConstants {

  public static final String DIRECTIONAL_CONNECTION_KEY     = "!Server";
  public static final String LOCAL_IP_KEY  = "!Local";
  public static final String DEFAULT_PATTERN                 = "*";
  public static final String CONFIG_SDK_HEADER_NAME             = "config-sdk";
  //规则+集群
  public static final String RULE_GROUPRULE_PROCESSOR = "groupRuleProcessor";
  public static final String GROUPS_KEY = "groups";

  //规则+配额
  public static final String RULE_LIMITPERPUB_PROCESSOR = "limitPersistencyPubProcessor";

  /**
   * Labels that tell the publisher side of a group apart from the subscriber side.
   */
  public static final String GROUP_TYPE_PUBLISHER = "publisher";
  public static final String GROUP_TYPE_SUBSCRIBER = "subscriber";
}
