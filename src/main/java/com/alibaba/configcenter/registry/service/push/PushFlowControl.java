/*
 * Limits push traffic to a per-second byte budget of ConfigSetting.pushBufferSizeMB megabytes,
 * shared by all pushing threads through static counters guarded by one lock. packageSize measures
 * a package's serialized bytes, and isAllowed charges them against the current one-second window.
 */
package com.alibaba.configcenter.registry.service.push;

import com.alibaba.configcenter.registry.common.config.ConfigSetting;
import com.taobao.config.common.protocol.ProtocolPackage;
import com.taobao.remoting.OverFlowWriteFuture;
import com.taobao.remoting.impl.ConnectionRequest;
import com.taobao.remoting.serialize.impl.ConnRequestSerialization;
import com.taobao.remoting.serialize.impl.SliceOutputStream;

import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushFlowControl {

	private static final ReentrantLock lock = new ReentrantLock();

	static long packageSize(ProtocolPackage pp) {
		try {
			final SliceOutputStream bout = new SliceOutputStream();
			// Serializes the package as a connection request into an in-memory stream; any
			// exception is printed and the size counts as 0.
			new ConnRequestSerialization().serialize(new ConnectionRequest(pp),
					(byte) 2, bout);
			return bout.size();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

    public static boolean isAllowed(final long tobeWriteBytes) {
        lock.lock();
        try {
            final long now = System.currentTimeMillis();
            // A window lasts 1000 ms from beginTime; the first call after it ends logs that
            // window's rate and resets both counts.
            if (now >= beginTime + 1000) {
                log.warn("current push speed: {} MB/s, target: {} MB/s, pushCount: {}",
                         writtenBytes / (1024 * 1024), ConfigSetting.pushBufferSizeMB, pushCount);
                beginTime = now;
                writtenBytes = 0;
                pushCount = 0;
            }
            // The check comes before adding, so the last package may overshoot: with a 10 MB
            // budget and 9.9 MB written, a 2 MB package is still allowed.
            if (writtenBytes < ConfigSetting.pushBufferSizeMB * 1024L * 1024) {
                writtenBytes += tobeWriteBytes;
                pushCount++;
                return true;
            } else {
                try {
                    log.warn("########## push thread sleeping for 1s");
                    // The lock is still held while sleeping, so other callers wait too; the caller
                    // then gets false and must reschedule.
                    Thread.sleep(1000);
                    log.warn("########## push thread wake up");
                } catch (InterruptedException ire) {
                    log.warn("push thread interrupted when sleep. " + ire.toString());
                }
                return false;
            }
        } finally {
            lock.unlock();
        }
    }
	
	static final Logger log = LoggerFactory.getLogger(PushFlowControl.class);

	static long beginTime = System.currentTimeMillis();

	static long writtenBytes = 0;
	
	private static long pushCount = 0;

	static {
		// Runs once, at class load.
		OverFlowWriteFuture.clearThreshold();
		log.warn("########## push speed {} MB/s", ConfigSetting.pushBufferSizeMB);
	}
}
