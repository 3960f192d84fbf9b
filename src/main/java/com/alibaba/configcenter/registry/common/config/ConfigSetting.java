/*
 * Process-wide settings held in mutable static fields: server port and address, connection and
 * publish limits, and file paths under a conf directory found from where the class was loaded. The
 * static blocks run in textual order on first use of the class: they fill a field-name-to-Field
 * map, read the port from a system property, resolve the local IP, and build the conf paths. A
 * failure while resolving the IP or building the paths stops class initialization.
 */
package com.alibaba.configcenter.registry.common.config;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class ConfigSetting {

    /**
     * http服务端口
     */
    public static int serverPort = 9600;

    /**
     * 字段名到本类字段的映射
     */
    public static final Map<String, Field> configSettingFields = new HashMap<String, Field>();

    static {
        // getDeclaredFields lists every field, including those declared further down, so the map
        // covers all fields even though most have no value yet; setAccessible opens each one to
        // reflective access.
        Field[] fields = ConfigSetting.class.getDeclaredFields();
        for (Field f : fields) {
            f.setAccessible(true);
            configSettingFields.put(f.getName(), f);
        }

        // A missing or non-numeric configserver.server.port property falls back to 9600; for
        // example "abc" gives 9600 and "9700" gives 9700.
        serverPort = NumberUtils.toInt(System.getProperty("configserver.server.port", "9600"), 9600);        
    }

    /**
     * 服务ip地址
     */
    public static final String serverIp;

    static {
        String tmp = null;
        try {
            tmp = InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            // Wrapping the lookup failure makes the class fail to initialize, so every later use
            // of ConfigSetting raises an error.
            throw new RuntimeException(e);
        }
        serverIp = tmp;
    }

    /**
     * 是否绑定所有的ip地址
     */
    public static boolean bindToAll = true;


    /**
     * 当前连接是否正在gc
     */
    public static volatile boolean isCombbingConnection = false;
    /**
     * 连接整理白名单
     */
    public static volatile String COMBBING_WHITELIST = "172\\.(19|23|24|25)\\..*";

    /**
     * 匹配正则pattern 缓存数量
     */
    public static int patternCacheCapacity = 1000;

    public static String getBindAddress() {
        String bindAddress = StringUtils.isBlank(serverIp) ? null : serverIp;
        // When bindToAll is true, the default, the wildcard address is returned regardless of
        // serverIp; otherwise the result is serverIp, or null when it is blank.
        if (bindToAll) {
            bindAddress = "0.0.0.0";
        }
        return bindAddress;
    }
    /**
     * 从配置中心的主目录
     */
    public static String getConfigServerHomePath(){

        String homePath = "";
        // Location of the jar or class directory this class was loaded from; for
        // "/app/lib/server.jar" the home is "/app/" with a trailing separator, and anything that
        // is not a jar under a /lib/ directory gives an empty home.
        String jarUrlPath = ConfigSetting.class.getProtectionDomain().getCodeSource().getLocation().getFile();
        if (jarUrlPath.endsWith(".jar") && jarUrlPath.contains("/lib/")) {
            homePath = new File(jarUrlPath).getParentFile().getParentFile().getAbsolutePath();
            homePath = homePath + (homePath.endsWith(File.separator) ? "" : File.separator);
        }

        return homePath;
    }


    /**
     * 配置中心中的默认分组
     */
    public static final String DEFAULT_GROUP = "DEFAULT_GROUP";


    /**
     * publish队列的大小
     */
    public static long pushBufferSizeMB = 80;

    /**
     * 服务类型
     */
    public static String serverrole;
    // 设置配置中心的服务节点
    public static List<String> unitserverlist = new ArrayList<String>();
    // 配置中心的服务节点列表
    public static List<String> serverlist = new ArrayList<String>();
    // 平均偏差值范围偏移量
    public static long meanRange = 10;
    // 探活接口是否开放的标识
    public static boolean isOpHealthSwitch = true;

    public static final String RULE_CONFIG_FILE_PATH;
    public static final String WEIGHTING_RULE_CONFIG_FILE_PATH;
    public static final String BLACKLIST_FILE_PATH;
    public static final HashSet<String> citySeparateSet = new HashSet<String>();
    public static final String PERSIST_DATAID_WHITELIST_PATH;


    public static int maxPubCountPerConnection = 800;
    public static boolean ignorePubCountOverflow = true;
    public static int maxPubDataSizeInBytes = 2048;
    public static boolean ignorePubSizeOverflow = false;
    public static int maxSyncElementSizeInBytes = 50 * 1024;
    public static int maxClientConnections = 8 * 1000;
    public static boolean ignoreClientConnectionsOverflow = true;

    static {
        try {
            String SERVER_HOME = ConfigSetting.getConfigServerHomePath();
            // Two levels above the home, so "/app/" gives "/app/../../conf/"; with an empty home
            // the paths are relative to the working directory.
            String confPath = SERVER_HOME + ".." + File.separator + ".." + File.separator + "conf" + File.separator;

            RULE_CONFIG_FILE_PATH = confPath + "config-rules.xml";
            WEIGHTING_RULE_CONFIG_FILE_PATH = confPath + "weighting_config-rules.xml";
            BLACKLIST_FILE_PATH = confPath + "blacklist.txt";
            PERSIST_DATAID_WHITELIST_PATH = confPath + "persist-dataid-whitelist.txt";

            citySeparateSet.add("com.taobao.forest.master.configId");
            citySeparateSet.add("com.taobao.forest.slave.configId");
            citySeparateSet.add("com.taobao.millau.config.master");
            citySeparateSet.add("com.taobao.millau.config");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


}
