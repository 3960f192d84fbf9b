/* Stand-in for the absent com.taobao config library: own minimal implementation. */
package com.taobao.config.common.protocol;

public class SubscriberRegReqPacket extends DataClientRegReqPacket {
}
