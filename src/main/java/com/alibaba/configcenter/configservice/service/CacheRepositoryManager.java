/*
 * Holds the md5 of each config's content in one static map shared by every instance, and fires a
 * ConfigChangeEvent through EventDispatcher when a stored md5 changes or a key is removed;
 * ConfigService is registered as that dispatcher's listener.
 */
package com.alibaba.configcenter.configservice.service;

import com.alibaba.configcenter.configservice.service.event.ConfigChangeEvent;
import com.alibaba.configcenter.configservice.service.event.EventDispatcher;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class CacheRepositoryManager {

    private static Logger                        LOG      = LoggerFactory.getLogger(CacheRepositoryManager.class);

    /**
     * Static and null until setCacheMap runs, so that call must come first or every other method
     * fails with a NullPointerException.
     */
    private static ConcurrentHashMap<String, String> cacheMap;

    public void setCacheMap(ConcurrentHashMap<String, String> cacheMapFromDB) {
        cacheMap = cacheMapFromDB;
    }

    public String getContentMd5(String configKey) {
        // Inserting "" here marks the key as known, so a later refreshCache with a real md5 sees a
        // change and fires an event.
        makeSureConfigKeyExists(configKey);
        String md5 = cacheMap.get(configKey);
        return null != md5 ? md5 : "";
    }


    private void makeSureConfigKeyExists(String configKey) {
        cacheMap.putIfAbsent(configKey, "");
    }

    public void refreshCache(String configKey, String md5) {
        String cacheMd5 = cacheMap.get(configKey);
        // Example: after getContentMd5("k") stores "", refreshCache("k", "x") fires; for a key
        // never seen, the md5 is stored with no event. md5 must not be null, since
        // ConcurrentHashMap rejects null values.
        if (cacheMd5 != null && !cacheMd5.equals(md5)) {
            // content md5 changed, notify listeners
            EventDispatcher.fireEvent(new ConfigChangeEvent(configKey));
        }
        cacheMap.put(configKey, md5);
    }

    public void removeCache(String configKey) {
        cacheMap.remove(configKey);
        // Fires even when the key was absent.
        EventDispatcher.fireEvent(new ConfigChangeEvent(configKey));
    }
}
