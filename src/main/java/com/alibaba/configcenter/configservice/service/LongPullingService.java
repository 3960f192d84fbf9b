/*
 * Holds HTTP polls open through the servlet async API until a watched config's MD5 on the server
 * differs from the MD5 the client sent, or until a fixed time-out. getClientMd5Map parses a poll's
 * body into a map from config key to client MD5. addLongPullingClient answers at once if any key
 * already differs; otherwise it queues a PullingClient and schedules its time-out on one daemon
 * timer thread. onConfigChangeEvent finishes every queued client that watches the changed key. The
 * shared queue records the open polls, and removal from it decides whether the time-out, the
 * change event or the recheck writes the answer.
 */
package com.alibaba.configcenter.configservice.service;

import com.alibaba.configcenter.configservice.util.ConfigKey;
import com.alibaba.configcenter.configservice.util.RequestResponseUtil;
import com.alibaba.configcenter.configservice.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Long polling. A poll lists configs as lines "dataId,group,md5"; it is answered at once with the
 * configs whose md5 differs from the server's, else held until one of them changes or
 * HOLD_TIME_MS passes. The answer has one line "dataId,group" per changed config.
 */
@Service
public class LongPullingService {

    private static final Logger LOG = LoggerFactory.getLogger(LongPullingService.class);

    /**
     * Thirty seconds. A held poll that sees no change is answered with an empty body after this.
     */
    static final long HOLD_TIME_MS = 30000;

    @Autowired
    private CacheRepositoryManager cacheRepository;

    /**
     * The queue is concurrent because the request thread adds to it while the timer thread and the
     * change-event thread remove from it through finish.
     */
    private final Queue<PullingClient> clients = new ConcurrentLinkedQueue<PullingClient>();

    /**
     * The thread is a daemon, so a pending time-out does not keep the JVM running; this one thread
     * runs every time-out in turn.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "LongPullingTimer");
        t.setDaemon(true);
        return t;
    });

    /**
     * Lines split on any run of CR or LF, and fields split on commas with trailing empty fields
     * kept. A line needs a non-blank dataId and group, and a missing md5 maps to "". For example,
     * "a,g,1f\nb,g" gives {a+g=1f, b+g=}. A repeated key keeps its first position but takes the
     * later md5.
     */
    public Map<String, String> getClientMd5Map(String configKeysString) {
        Map<String, String> md5Map = new LinkedHashMap<String, String>();
        for (String line : configKeysString.split("[\r\n]+")) {
            String[] fields = line.split(",", -1);
            if (fields.length >= 2 && !StringUtils.isBlank(fields[0]) && !StringUtils.isBlank(fields[1])) {
                md5Map.put(ConfigKey.getKey(fields[0].trim(), fields[1].trim()), fields.length > 2 ? fields[2].trim() : "");
            }
        }
        return md5Map;
    }

    public void addLongPullingClient(HttpServletRequest request, HttpServletResponse response,
                                     Map<String, String> clientMd5Map, int probeRequestSize) throws IOException {
        List<String> changedKeys = changedKeys(clientMd5Map);
        if (!changedKeys.isEmpty()) {
            writeKeys(response, changedKeys);
            return;
        }
        AsyncContext asyncContext = request.startAsync();
        // A timeout of 0 turns off the container's own expiry, so the scheduled task is the only
        // thing that ends a held poll.
        asyncContext.setTimeout(0);
        final PullingClient client = new PullingClient(asyncContext, clientMd5Map, RequestResponseUtil.getRemoteIp(request));
        clients.add(client);
        // timeoutFuture is assigned after the client is queued. A finish that runs first sees it
        // null and skips the cancel; the late time-out then finds the client gone and does
        // nothing.
        client.timeoutFuture = timer.schedule(() -> client.finish(Collections.<String>emptyList()), HOLD_TIME_MS,
                TimeUnit.MILLISECONDS);
        // a change between the first check and the enqueue would otherwise wait for the time-out
        changedKeys = changedKeys(clientMd5Map);
        if (!changedKeys.isEmpty()) {
            client.finish(changedKeys);
        }
    }

    /**
     * Runs on the caller's thread. Each matching client is removed and answered with this one key
     * only, even if other keys it watches have also changed.
     */
    public void onConfigChangeEvent(String configKey) {
        for (PullingClient client : clients) {
            if (client.clientMd5Map.containsKey(configKey)) {
                client.finish(Collections.singletonList(configKey));
            }
        }
    }

    /**
     * Keys of the configs that the held polls from this IP wait on.
     */
    public List<String> getSubscribedConfigKeyByClientIp(String clientIp) {
        List<String> keys = new ArrayList<String>();
        for (PullingClient client : clients) {
            if (StringUtils.equals(client.ip, clientIp)) {
                keys.addAll(client.clientMd5Map.keySet());
            }
        }
        return keys;
    }

    /**
     * Compares with StringUtils.equals, so a null md5 from the cache matches only a null client
     * md5; getClientMd5Map gives "" for a missing md5, never null.
     */
    private List<String> changedKeys(Map<String, String> clientMd5Map) {
        List<String> changed = new ArrayList<String>();
        for (Map.Entry<String, String> entry : clientMd5Map.entrySet()) {
            if (!StringUtils.equals(entry.getValue(), cacheRepository.getContentMd5(entry.getKey()))) {
                changed.add(entry.getKey());
            }
        }
        return changed;
    }

    private static void writeKeys(HttpServletResponse response, List<String> configKeys) throws IOException {
        RequestResponseUtil.setCommonResponseHeaders(response);
        response.setContentType("text/plain;charset=UTF-8");
        StringBuilder sb = new StringBuilder();
        for (String configKey : configKeys) {
            // Each key is turned back into its dataId and group and written as one line ending in
            // a newline; an empty list writes an empty body.
            String[] dataIdAndGroup = ConfigKey.parseKey(configKey);
            sb.append(dataIdAndGroup[0]).append(',').append(dataIdAndGroup[1]).append('\n');
        }
        response.getWriter().write(sb.toString());
    }

    private class PullingClient {
        final AsyncContext asyncContext;
        final Map<String, String> clientMd5Map;
        final String ip;
        volatile ScheduledFuture<?> timeoutFuture;

        PullingClient(AsyncContext asyncContext, Map<String, String> clientMd5Map, String ip) {
            this.asyncContext = asyncContext;
            this.clientMd5Map = clientMd5Map;
            this.ip = ip;
        }

        /**
         * Answers once: only the call that takes the client out of the queue writes.
         */
        void finish(List<String> changedKeys) {
            // remove returns true to only one caller, so of the timer, the change event and the
            // recheck, exactly one writes the answer and completes the context.
            if (!clients.remove(this)) {
                return;
            }
            if (timeoutFuture != null) {
                timeoutFuture.cancel(false);
            }
            try {
                writeKeys((HttpServletResponse) asyncContext.getResponse(), changedKeys);
            } catch (Exception e) {
                LOG.warn("long polling answer to " + ip + " failed: " + e);
            } finally {
                // complete runs even when the write fails, so the request is closed once the
                // client leaves the queue.
                asyncContext.complete();
            }
        }
    }
}
