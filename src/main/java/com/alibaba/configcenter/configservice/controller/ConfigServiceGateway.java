/*
 * Exposes the HTTP endpoints that clients use to publish, delete, read and long-poll
 * configuration, under both the /diamond-server and /config-center prefixes. Each handler checks
 * or pulls out its request parameters, logs them, and hands the work to the injected
 * ConfigServletInner, which is the only state the handlers share. Publish and delete take the
 * caller's remote address from the request, set the common response headers and return the plain
 * text "OK". The POST and GET variants of /config.co return void because the inner service writes
 * their responses. Bad input there is either thrown as IOException or turned into a 400 error
 * page.
 */
package com.alibaba.configcenter.configservice.controller;

import com.alibaba.configcenter.configservice.service.ConfigServletInner;
import com.alibaba.configcenter.configservice.util.RequestResponseUtil;
import com.alibaba.configcenter.configservice.util.StringUtils;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = { "/diamond-server", "/config-center" })
public class ConfigServiceGateway {

	private static Logger LOG = LoggerFactory.getLogger(ConfigServiceGateway.class);

	private static final long serialVersionUID = 1L;

	// This is the single collaborator, and every handler below delegates storage, lookup or
	// polling to it.
	@Autowired
	private ConfigServletInner inner;

	/**
	 * @param request
	 *          request
	 * @param response
	 *          response
	 * @param dataId
	 *          dataId
	 * @param group
	 *          group
	 * @param content
	 *          content
	 * @param appName
	 *          appName
	 * @return result
	 */
	@RequestMapping(value = { "/basestone.do" }, params = "method=syncUpdateAll" , method = RequestMethod.POST)
	public String syncUpdateConfigAll(HttpServletRequest request, HttpServletResponse response,
			@RequestParam(value = "dataId") String dataId, @RequestParam(value = "group") String group,
			@RequestParam(value = "content") String content,
			@RequestParam(value = "appName", required = false) String appName) {
		// The source address is read from the connection through RequestResponseUtil rather than
		// from a client parameter, and it is passed as the last argument to doPublishConfig.
		String srcIp = RequestResponseUtil.getRemoteIp(request);
		LOG.debug("syncUpdateConfigAll request params : { " + "dataId=" + dataId + ", group=" + group + ", content="
				+ content + ", appName=" + appName + "}");
		inner.doPublishConfig(dataId, group, content, appName, srcIp);
		// Headers are set only after the publish call, so if doPublishConfig throws, the exception
		// propagates and this OK response is never produced.
		RequestResponseUtil.setCommonResponseHeaders(response);
		return HttpStatus.OK.getReasonPhrase();
	}

	/**
	 * @param request     http servlet request
	 * @param response    http servlet response
	 * @param dataId      dataId
	 * @param group       group
	 * @param appName     appName
	 * @return result
	 */
	@RequestMapping(value = { "/datum.do" }, params = "method=deleteAllDatums" , method = RequestMethod.POST)
	public String deleteAllDatums(HttpServletRequest request, HttpServletResponse response,
								  @RequestParam(value = "dataId") String dataId, @RequestParam(value = "group") String group,
								  @RequestParam(value = "appName", required = false) String appName) {
		String srcIp = RequestResponseUtil.getRemoteIp(request);
		LOG.debug("deleteAllDatums request params : { " + "dataId=" + dataId + ", group=" + group + ", appName=" + appName + "}");
		// Unlike publish, the removal call does not receive the remote address; the address
		// appears only in the info log that follows.
		inner.doRemoveConfig(dataId, group, appName);
		LOG.info("client config removed : dataId=" + dataId + ", group=" + group + ", appName=" + appName + " by " + srcIp);
		RequestResponseUtil.setCommonResponseHeaders(response);
		return HttpStatus.OK.getReasonPhrase();
	}

	// This is the long-poll entry point: the client sends its known entries in the
	// Probe-Modify-Request form parameter, and the inner service writes the response.
	@RequestMapping(value = { "/config.co" }, method = RequestMethod.POST)
	protected void longPulling(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		String probeModify = request.getParameter("Probe-Modify-Request");

		LOG.debug("probeModify : " + probeModify);

		// A missing parameter is reported as an IOException rather than as a 400 page, which
		// differs from getConfig below.
		if (probeModify == null) {
			throw new IOException("invalid probeModify");
		}

		// URLDecoder turns %XX escapes into characters using GBK and turns '+' into a space; a
		// malformed escape makes it throw IllegalArgumentException.
		probeModify = URLDecoder.decode(probeModify, "GBK");

		// The blank check runs after decoding, so a value such as "+" that decodes to a single
		// space is rejected as well.
		if (StringUtils.isBlank(probeModify)) {
			throw new IOException("invalid probeModify");
		}

		// The decoded text must be turned into this string-to-string map first, because the map is
		// an argument to doPollingConfig.
		Map<String, String> clientMd5Map = inner.getClientMd5Map(probeModify);

		// The length of the decoded string is passed along with the map; for example, a
		// 40-character probe string gives 40.
		inner.doPollingConfig(request, response, clientMd5Map, probeModify.length());
	}

	/**
	 * 获取指定的配置文件的内容。
	 */

	@RequestMapping(value = { "/config.co" }, method = RequestMethod.GET)
	protected void getConfig(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// 解析请求中的dataId, group参数
		String dataId = request.getParameter("dataId");
		String group = request.getParameter("group");
		LOG.debug("getConfig request params : { " + "dataId=" + dataId + ", group=" + group + "}");

		// 检查dataId, group
		if (StringUtils.isBlank(dataId) || StringUtils.isBlank(group)) {
			// A blank dataId or group, which includes a missing one, gets HTTP 400 with this
			// message, and no lookup is done.
			RequestResponseUtil.forwardErrorPage(request, response, HttpServletResponse.SC_BAD_REQUEST,
					"dataId or group can not be null");
		} else {
			// 根据dataId, group获取config
			inner.doGetConfigAndResponse(response, dataId, group);
		}
	}
}
