/*
 * Logs warnings to the "MonitorLog" logger at most once per warning code every five minutes,
 * keeping the last logged time per code in a static map guarded by the class lock.
 */
package com.alibaba.configcenter.registry.common.util;

import com.alibaba.configcenter.registry.common.constants.WarningCode;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigWarnings {
    private static final Logger log           = LoggerFactory.getLogger("MonitorLog");
    private static final String dataEmptyLogPrefix  = "PushEmptyData:";
    private static final Map<WarningCode, Long> history = new HashMap<WarningCode, Long>();
    
    public synchronized static void warning(WarningCode wc, String msg) {
        long now = System.currentTimeMillis();
        Long lastWarnTime = history.get(wc);
        // Example: logged at minute 0, a repeat at minute 4 is dropped, one at exactly minute 5 is
        // also dropped because the test is strict, and one just past minute 5 is logged and resets
        // the clock.
        if (null == lastWarnTime || now - lastWarnTime > TimeUnit.MINUTES.toMillis(5)) {
            log.info(dataEmptyLogPrefix + wc.getCode() + " " + msg);
            history.put(wc, now);
        }
    }

}
