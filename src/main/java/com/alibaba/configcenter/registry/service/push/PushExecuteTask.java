/*
 * Runs one push of a data group's values at one revision as a Runnable, either to every native
 * client connection or to a single given connection. run0 builds a plain data element, and for
 * large non-persistent lists also a gzipped one. It then walks the connections, skips those
 * without a subscriber for the group or that are disconnected, and asks PushFlowControl for byte
 * budget before sending each one asynchronously with a callback. Sends refused by flow control or
 * failed in transport go back to the push service as single-client pushes. Stage timestamps are
 * written into the PushProfileTime passed in.
 */
package com.alibaba.configcenter.registry.service.push;

import com.alibaba.configcenter.registry.IOCFactory;
import com.alibaba.configcenter.registry.common.info.ClientConnection;
import com.alibaba.configcenter.registry.common.info.GroupId;
import com.alibaba.configcenter.registry.service.RecordCounterHolder;
import com.alibaba.configcenter.registry.service.client.ClientConnectionWorker;
import com.taobao.config.common.Revision;
import com.taobao.config.common.protocol.AttributeElement;
import com.taobao.config.common.protocol.ProtocolPackage;
import com.taobao.config.common.protocol.Swizzle;
import com.taobao.config.common.protocol.UserDataElement;
import com.taobao.config.common.protocol.utils.TransmitUtils;
import com.taobao.remoting.Connection;
import com.taobao.remoting.RequestControl;
import com.taobao.remoting.ResponseCallback;
import com.taobao.remoting.impl.RequestControlImpl;
import com.taobao.remoting.util.DIYExecutor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushExecuteTask implements Runnable {

	/**
	 * Push-to-all form: dest is null, and run0 iterates the global native client list instead.
	 */
	public PushExecuteTask(GroupId group, List<?> dataList,Revision rev,
			PushProfileTime pft, Semaphore semp) {
		pushProfileTime = pft;
		this.group = group;
		this.dataList = dataList;
		dataRevision = rev;
		// push data to all
		dest = null;
		isPushToAll = true;
		semaphore = semp;
	}

	/**
	 * Single-target form: run0 iterates a one-element list holding dest.
	 */
	public PushExecuteTask(GroupId group, List<?> dataList, Revision rev,
			ClientConnection dest, PushProfileTime pft, Semaphore semp) {
		pushProfileTime = pft;
		this.group = group;
		dataRevision = rev;
		this.dest = dest;
		isPushToAll = false;
		semaphore = semp;
		this.dataList = dataList;

	}

	/**
	 * Wraps the raw list unchanged under the data id and revision; this is the uncompressed
	 * payload.
	 */
	public static UserDataElement constructUserDataElement(String dataId,
			List<?> swizzleList, Revision rev) {
		UserDataElement element = new UserDataElement(dataId, rev);
		element.addData(swizzleList);
		return element;
	}

	/**
	 * Extracts each Swizzle as a String, serializes the list to JSON, gzips the bytes and stores
	 * the compressed array as the element's only data item. An entry that fails to extract or cast
	 * is printed and dropped, so the compressed list can be shorter than the input.
	 */
	public static UserDataElement constructGzipDataElement(String dataId,
			List<?> swizzleList, Revision rev) throws IOException {
		List<String> strList = new ArrayList<String>(swizzleList.size());
		for (Object obj : swizzleList) {
			String str;
			try {
				str = (String) ((Swizzle) obj).extract();
				strList.add(str);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// getBytes() with no argument encodes with the platform default charset.
		byte[] json = TransmitUtils.toJSON(strList).getBytes();
		byte[] zipContent = TransmitUtils.gzip(json);
		UserDataElement element = new UserDataElement(dataId, rev);
		// Arrays.asList on a byte[] gives a one-element list holding the whole array, not a list
		// of bytes.
		element.addData(Arrays.asList(zipContent));
		return element;
	}

	/**
	 * Measures the serialized size of a package holding only this element; packageSize yields 0 if
	 * serialization throws.
	 */
	public static long estimatePkgSize(UserDataElement dataElement) {
		ProtocolPackage pp = new ProtocolPackage();
		pp.addElement(dataElement);
		return PushFlowControl.packageSize(pp);
	}

	/**
	 * Returns one permit to the semaphore passed in, whether run0 finishes, returns early or
	 * throws.
	 */
	public void run() {
		try {
			this.run0();
		} finally {
			semaphore.release();
		}
	}

	private void run0() {
		pushProfileTime.pushTaskStartTime = System.currentTimeMillis();
		Iterator<ClientConnection> clientIter = null;
		if (isPushToAll) {
			clientIter = ClientConnectionWorker.globalNativeClientsIter();
		} else {
			clientIter = Arrays.asList(dest).iterator();
		}
		// no client subscribe this dataId
		if (!clientIter.hasNext()) {
			// With no connections nothing is built, and pushTaskOverTime keeps its old value.
			return;
		}
		UserDataElement dataElement = constructUserDataElement(group.dataId,
				dataList, dataRevision);
		UserDataElement gzipDataElement = null;
		// Example: a non-persistent group with 12 values gets both elements; with 9 values, or any
		// persistent group, gzipDataElement stays null and every client gets the plain one.
		try {
			// only non-persistent data with at least 10 entries is sent gzipped
			gzipDataElement = ((group.isNonPersist() && dataList.size() >= 10 ) ? constructGzipDataElement(
					group.dataId, dataList, dataRevision) : null);
		} catch (IOException ioe) {
			log.error("[gzip-error] " + group.dataId + ", " + ioe.toString(),
					ioe);
			// A gzip failure abandons the task before any client is sent this revision.
			return;
		}
		// Both stamps are taken back to back, so statZipEffectTime is near zero for this task.
		pushProfileTime.finishZipPushDataTime = System.currentTimeMillis();
		pushProfileTime.finishStatZipEffect = System.currentTimeMillis();

		// Once one client is refused, this stays true and every remaining client is rescheduled as
		// a single push without another budget check.
		boolean isOverFlow = false;
		while (clientIter.hasNext()) {
			ClientConnection client = clientIter.next();
			// A null id means the connection has no subscriber for this group; such clients and
			// closed connections are skipped without rescheduling.
			String clientId = client.getSubscriberClientId(group);
			if (null == clientId
					|| !client.getConnection().isConnected()) {
				continue;
			}
			boolean isSupportGzip = client.isSupportGzip();
			if (!isSupportGzip) {
				log.info("[gzip-supported] {} not Supported Gzip", 
						client.getConnection().getRemoteAddress());
			}
			// Gzip goes only to a client that supports it, and only when the group produced a
			// compressed element.
			boolean sendGzip = null != gzipDataElement && isSupportGzip;
			UserDataElement userData = sendGzip ? gzipDataElement
					: dataElement;
			if (sendGzip) {
				log.info("[gzip-push] push {} to {}", group.dataId, 
						client.getConnection().getRemoteAddress());
			}
			// The estimate uses the element this client will receive, so gzip clients draw less
			// budget; isAllowed may sleep a second before refusing.
			if (isOverFlow
					|| !PushFlowControl.isAllowed(estimatePkgSize(userData))) {
				IOCFactory.getPushDataService().scheduleSinglePush(group,
						client);
				isOverFlow = true;
				continue;
			}

			// One element instance is shared across iterations; clientIds is reassigned per client
			// just before the package is built.
			userData.clientIds = new String[] { clientId };
			ProtocolPackage pp = new ProtocolPackage();
			pp.addElement(userData);
			// The !ZIP attribute rides alongside the data element to mark the package as
			// compressed.
			if (sendGzip) {
				// gzip package
				pp.addElement(new AttributeElement(
						"!ZIP", true));
			}
			Connection connection = client.getConnection();
			// Reuses the protocol of the connection's last request, with a 30-second response
			// timeout.
			RequestControl control = new RequestControlImpl(connection
					.lastRequestProtocol(), RESP_TIMEOUT);
			ResponseCallback callback = new PushDataCallback(client);
			// Sending is asynchronous; success and failure are handled in PushDataCallback.
			connection.getClient().invokeWithCallback(pp, callback, control);
		}
		// Stamped once every send is issued, not when responses arrive.
		pushProfileTime.pushTaskOverTime = System.currentTimeMillis();
	}

	/**
	 * Returns 2 when the first two octets of the client and server IPv4
	 * addresses match, 0 otherwise.
	 * 
	 * @param clientIp
	 * @param serverIp
	 * @return
	 * @throws RuntimeException
	 * @throws UnknownHostException
	 */
	static int calcPriorityBalance(String clientIp, String serverIp)
			throws RuntimeException, UnknownHostException {
		byte client[] = InetAddress.getByName(clientIp).getAddress();
		if (client == null || client.length != 4) {
			throw new RuntimeException("Client (" + clientIp
					+ ") is not an IP address");
		}
		byte server[] = InetAddress.getByName(serverIp).getAddress();
		if (server == null || server.length != 4) {
			throw new RuntimeException("Server (" + serverIp
					+ ") could not be resolved to an IP address");
		}
		if (client[0] == server[0] && client[1] == server[1]) {
			return 2;
		}
		return 0;
	}

	/**
	 * Per-client response handler that logs and counts using the enclosing task's group, revision,
	 * data list and profile times.
	 */
	private class PushDataCallback implements ResponseCallback {
		PushDataCallback(ClientConnection dest) {
			this.dest = dest;
		}

		final ClientConnection dest;
		/**
		 * Set when the callback is built just before sending, so networkTime approximates the
		 * round trip.
		 */
		long callbackCreateTime = System.currentTimeMillis();

		public Executor getExecutor() {
			return DIYExecutor.getInstance();
		}

		public void handleResponse(Object appResponse) {
			long networkTime = System.currentTimeMillis() - callbackCreateTime;
			// allTime runs from the profile's createTime, so it includes queueing and scheduling
			// as well as network time.
			long allTime = System.currentTimeMillis()
					- pushProfileTime.createTime;

			log
					.info(
							"[push-success] {}ms, all delay time {}ms, {}, Revision={}, DataSize={}, "
									+ "Connection={}",
							new Object[] { networkTime, allTime, group,
									dataRevision, dataList.size(),
									dest.getConnection().getRemoteSocket()});
			// Empty pushes add to a separate counter as well as to the general push count.
			if (dataList.isEmpty()) {
				RecordCounterHolder.getHolder().increasePushEmptyCount();
			}
			RecordCounterHolder.getHolder().increasePushCount();
		}

		public void onRemotingException(int errorType, String errorMsg) {
			log
					.error(
							"[push-error] {}ms, reason={}, {}, Revision={}, DataSize={}, "
									+ "Connection={}",
							new Object[] {
									System.currentTimeMillis()
											- callbackCreateTime, errorMsg,
									group, dataRevision, dataList.size(),
									dest.getConnection().getRemoteSocket() });
			// A remoting failure requeues only this client as a single push and counts the
			// failure.
			IOCFactory.getPushDataService().scheduleSinglePush(group, dest);
			RecordCounterHolder.getHolder().increasePushFailedCount();
		}
	}

	private static final Logger log = LoggerFactory
			.getLogger(PushExecuteTask.class);

	private static final long RESP_TIMEOUT = 30000;

	private final GroupId group;
	private final List<?> dataList;
	private final Revision dataRevision;
	private final ClientConnection dest;
	private final boolean isPushToAll;
	private final PushProfileTime pushProfileTime;
	private final Semaphore semaphore;

}
