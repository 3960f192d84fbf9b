/*
 * Serves the admin-style SDK endpoints for publishing, modifying, removing, batch-deleting and
 * listing configuration entries, under the same two URL prefixes as the gateway. Publish and
 * modify go through createOrUpdate, which inspects the content to choose between an IP-scoped save
 * and a general save. Writes wrap a boolean outcome in a PageableContextResult. Query handlers
 * fill the same wrapper with a Page from ConfigSDKService. Every response body is that wrapper
 * serialized as JSON, and query serialization failures become ConfigServiceServerException.
 */
package com.alibaba.configcenter.configservice.controller;

import com.alibaba.configcenter.configservice.domain.ConfigInfo;
import com.alibaba.configcenter.configservice.domain.Page;
import com.alibaba.configcenter.configservice.domain.PageableContextResult;
import com.alibaba.configcenter.configservice.persist.ConfigBaseDAO;
import com.alibaba.configcenter.configservice.service.ConfigSDKService;
import com.alibaba.configcenter.configservice.service.ConfigServiceServerException;
import com.alibaba.configcenter.configservice.util.JSONUtils;
import com.alibaba.configcenter.configservice.util.RequestResponseUtil;
import com.alibaba.configcenter.configservice.util.StringUtils;

import javax.servlet.http.HttpServletRequest;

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
public class ConfigServiceSDK {

	private static Logger LOG = LoggerFactory.getLogger(ConfigServiceSDK.class);

	// This service performs every read and write issued by this controller.
	@Autowired
	private ConfigSDKService configSdkService;

	@Autowired
	private ConfigBaseDAO configBaseDAO;

	// Behaves the same as modifyConfig: both map to /admin.do, differ only in the method
	// parameter, and go through createOrUpdate.
	@RequestMapping(params = "method=publishConfig", value = { "/admin.do" }, method = RequestMethod.POST )
	public String publishConfig(final HttpServletRequest request, @RequestParam("dataId") String dataId,
								@RequestParam("group") String group, @RequestParam("content") String content,
								@RequestParam("srcIp") String srcIp,
								@RequestParam(value = "appName", required = false) String appName) throws Exception {
		return createOrUpdate(dataId, group, content, srcIp, appName);
	}

	// The whole batch is handed to the service, and only its boolean outcome is reported. An
	// exception from the service propagates instead of producing the 500 body.
	@RequestMapping(params = "method=deleteConfigBatch", value = { "/deleteConfigBatch.do" }, method = RequestMethod.POST)
	public String deleteConfigBatch(final HttpServletRequest request, @RequestParam("dataId") String dataId,
									@RequestParam("group") String group, @RequestParam("srcIp") String srcIp) throws Exception {
		PageableContextResult<ConfigInfo> response = new PageableContextResult<>();
		boolean flag = configSdkService.batchDeleteConfig(dataId, group, srcIp);
		response.setSuccess(flag);
		if (flag) {
			response.setCode(HttpStatus.OK.value());
			response.setMessage("operate success");
		} else {
			response.setCode(HttpStatus.INTERNAL_SERVER_ERROR.value());
			response.setMessage("operate failed");
		}

		return JSONUtils.serializeObject(response);
	}

	// Here srcIp is the client-supplied parameter, not the request's remote address. The
	// @RequestParam annotations on this private helper have no effect in Spring; the values arrive
	// from the public handlers.
	private String createOrUpdate(@RequestParam("dataId") String dataId, @RequestParam("group") String group,
								  @RequestParam("content") String content, @RequestParam("srcIp") String srcIp,
								  @RequestParam(value = "appName", required = false) String appName) throws Exception {
		LOG.info("request params : { " + "dataId=" + dataId + ", group=" + group + ", srcIp=" + srcIp + ", content="
				+ content + ", appName=" + appName + " }");
		// The helper returns "-1" as a sentinel when the content does not begin with an address
		// that ipMatches accepts.
		String updatedIp = getUpdatedIpByContent(content);

		boolean result = false;

		if ("-1".equals(updatedIp)) {
			result = configSdkService.createOrUpdateConfig(dataId, group, content, srcIp, appName);
		} else {
			result = configSdkService.createOrUpdateConfigByIp(dataId, group, content, srcIp, appName, updatedIp);
		}
		// The success flag and code follow result: true gives 200 and "operate success", false
		// gives 500 and "operate failed". No data is attached.
		PageableContextResult<ConfigInfo> response = new PageableContextResult<>();
		response.setSuccess(result);
		if (result) {
			response.setCode(HttpStatus.OK.value());
			response.setMessage("operate success");
		} else {
			response.setCode(HttpStatus.INTERNAL_SERVER_ERROR.value());
			response.setMessage("operate failed");
		}

		return JSONUtils.serializeObject(response);
	}

	private String getUpdatedIpByContent(String content) {
		if (content.contains(":")) {
			int index = content.indexOf(":");
			if (index == -1) {
				return "-1";
			} else {
				String ip = content.substring(0, index);
				if (StringUtils.ipMatches(ip)) {
					return ip;
				} else {
					return "-1";
				}
			}
		} else {
			if (StringUtils.ipMatches(content)) {
				return content;
			} else {
				return "-1";
			}
		}
	}

	@RequestMapping(params = "method=modifyConfig", value = { "/admin.do" }, method = RequestMethod.POST)
	public String modifyConfig(final HttpServletRequest request, @RequestParam("dataId") String dataId,
							   @RequestParam("group") String group, @RequestParam("content") String content,
							   @RequestParam("srcIp") String srcIp,
							   @RequestParam(value = "appName", required = false) String appName) throws Exception {
		return createOrUpdate(dataId, group, content, srcIp, appName);
	}

	// The service's return value is not examined, so the response is always success with code 200;
	// only an exception from removeConfig changes the outcome.
	@RequestMapping(params = "method=removeConfig", value = { "/admin.do" }, method = RequestMethod.POST)
	public String removeConfig(final HttpServletRequest request, @RequestParam("dataId") String dataId,
							   @RequestParam("group") String group,
							   @RequestParam(value = "srcIp", required = false) String srcIp,
							   @RequestParam(value = "appName", required = false) String appName) throws Exception {
		LOG.debug("request params : { " + "dataId=" + dataId + ", group=" + group + ", appName=" + appName + " }");
		// srcOperator is the real remote address and is used only in the log. The optional srcIp
		// parameter, which may be null, is what the service receives.
		String srcOperator = RequestResponseUtil.getRemoteIp(request);
		configSdkService.removeConfig(dataId, group, srcIp, appName);
		LOG.info("sdk config removed : dataId=" + dataId + ", group=" + group + ", appName=" + appName + " by "
				+ srcOperator);

		PageableContextResult<ConfigInfo> response = new PageableContextResult<>();
		response.setSuccess(true);
		response.setCode(HttpStatus.OK.value());
		response.setMessage("operate success");
		return JSONUtils.serializeObject(response);
	}

	/**
	 * 分页列出指定Id的Config
	 * 
	 * @param dataId dataId
	 * @param group group
	 * @param srcIp srcIp
	 * @param currentPage currentPage
	 * @param pageSize pageSize
	 * @return result
	 */
	@RequestMapping(params = "method=listConfig", value = { "/admin.do" }, method = RequestMethod.GET)
	public String listConfig(@RequestParam(value = "dataId", required = false) String dataId,
			@RequestParam(value = "group", required = false) String group,
			@RequestParam(value = "srcIp", required = false) String srcIp,
			@RequestParam(value = "currentPage", defaultValue = "1") Integer currentPage,
			@RequestParam(value = "pageSize", defaultValue = "10") Integer pageSize) {
		LOG.info("request params : { " + "dataId=" + dataId + ", group=" + group + ", pageNo=" + currentPage
				+ ", pageSize=" + pageSize + " }");
		// content is always null here, so processQuery chooses between the full listing and the
		// like-search using only dataId, group and srcIp.
		String content = null;
		// currentPage and pageSize have defaults of 1 and 10, so they are never null when unboxed
		// into processQuery's int parameters.
		PageableContextResult<ConfigInfo> result = processQuery(dataId, group, srcIp, content, currentPage, pageSize);
		try {
			String jsonString = JSONUtils.serializeObject(result);
			System.out.println(jsonString);
			return jsonString;
		} catch (Throwable ex) {
			LOG.error("query  error with request params:  { " + "dataId=" + dataId + ", group=" + group + ", pageNo="
					+ currentPage + ", pageSize=" + pageSize + " }", ex);
			// A serialization failure is logged with the query parameters and rethrown wrapped, so
			// the caller gets ConfigServiceServerException instead of a JSON body.
			throw new ConfigServiceServerException("query error : ", ex);
		}
	}

	/**
	 * list configs which have published to this srcIp
	 *
	 * @param clientIp clientIp
	 * @param pageNo pageNo
	 * @param pageSize pageSize
	 * @return result
	 */
	@RequestMapping(params = "method=listPubConfig", value = { "/admin.do" }, method = RequestMethod.GET)
	public String listPublishedConfig(@RequestParam(value = "clientIp", required = false) String clientIp,
									  @RequestParam(value = "currentPage", defaultValue = "1") Integer pageNo,
									  @RequestParam(value = "pageSize", defaultValue = "10") Integer pageSize) {
		LOG.info("request params : { " + "clientIp=" + clientIp + ", currentPage=" + pageNo + ", pageSize=" + pageSize + " }");

		PageableContextResult<ConfigInfo> response = new PageableContextResult<>();
		// The page comes straight from listPublishedConfigByIp with a clientIp that may be null.
		// Unlike listConfig, no blank check switches to a different query here.
		Page<ConfigInfo> pageableConfigInfos = configSdkService.listPublishedConfigByIp(pageNo, pageSize, clientIp);

		response.setData(pageableConfigInfos);
		response.setSuccess(true);
		response.setCode(HttpStatus.OK.value());
		response.setMessage("query config list success");

		try {
			String jsonString = JSONUtils.serializeObject(response);
			System.out.println(jsonString);
			return jsonString;
		} catch (Throwable ex) {
			LOG.error("query  error with request params:  { " + "clientIp=" + clientIp + ", currentPage=" + pageNo + ", pageSize="
					+ pageSize + " }", ex);
			throw new ConfigServiceServerException("query error : ", ex);
		}
	}


	@RequestMapping(params = "method=listSubConfig", value = { "/admin.do" }, method = RequestMethod.GET)
	public String listSubscribedConfig(@RequestParam(value = "clientIp", required = false) String clientIp,
									   @RequestParam(value = "currentPage", defaultValue = "1") Integer pageNo,
									   @RequestParam(value = "pageSize", defaultValue = "10") Integer pageSize) {
		LOG.info("request params : { " + "clientIp=" + clientIp + ", currentPage=" + pageNo + ", pageSize=" + pageSize + " }");

		PageableContextResult<ConfigInfo> response = new PageableContextResult<>();
		// Mirrors listPublishedConfig but asks for subscribed entries; the response building and
		// error handling are the same.
		Page<ConfigInfo> pageableConfigInfos = configSdkService.listSubscribedConfigByIp(pageNo, pageSize, clientIp);

		response.setData(pageableConfigInfos);
		response.setSuccess(true);
		response.setCode(HttpStatus.OK.value());
		response.setMessage("query config list success");

		try {
			String jsonString = JSONUtils.serializeObject(response);
			System.out.println(jsonString);
			return jsonString;
		} catch (Throwable ex) {
			LOG.error("query  error with request params:  { " + "clientIp=" + clientIp + ", currentPage=" + pageNo + ", pageSize="
					+ pageSize + " }", ex);
			throw new ConfigServiceServerException("query error : ", ex);
		}
	}

	// The query is chosen by blankness. Only when all four patterns are blank does it call
	// findConfigInfo; otherwise it calls listConfigLike with every pattern. Example: dataId "app"
	// with the rest blank goes to listConfigLike, while all blank goes to findConfigInfo with the
	// blank group and dataId.
	private PageableContextResult<ConfigInfo> processQuery(final String dataIdPattern, final String groupNamePattern,
														   final String srcIpPattern, final String contentPattern, 
			                                               int currentPage, int sizeOfPerPage) {

		PageableContextResult<ConfigInfo> response = new PageableContextResult<ConfigInfo>();
		Page<ConfigInfo> pageableConfigInfos = null;
		if (StringUtils.isBlank(dataIdPattern) && StringUtils.isBlank(groupNamePattern)
				&& StringUtils.isBlank(contentPattern) && StringUtils.isBlank(srcIpPattern)) {

			pageableConfigInfos = configSdkService.findConfigInfo(currentPage, sizeOfPerPage, groupNamePattern,
					dataIdPattern);
		} else {
			pageableConfigInfos = configSdkService.listConfigLike(currentPage, sizeOfPerPage, groupNamePattern,
					dataIdPattern, contentPattern, srcIpPattern);
		}
		// Whichever query ran, the result is reported as success with 200; a failing service call
		// throws before this point.
		response.setData(pageableConfigInfos);
		response.setSuccess(true);
		response.setCode(HttpStatus.OK.value());
		response.setMessage("query config list success");
		return response;
	}

	// Returns true as soon as any '*' is found, and null or empty input gives false. For example,
	// "app*" gives true and "app" gives false.
	public static boolean hasCharPattern(String patternStr) {
		if (patternStr == null) {
			return false;
		}
		for (int i = 0; i < patternStr.length(); i++) {
			if ('*' == patternStr.charAt(i)) {
				return true;
			}
		}
		return false;
	}



	// Turns each '*' wildcard into the SQL LIKE wildcard '%' and copies every other character
	// unchanged; null becomes "". For example, "app*.yml" becomes "app%.yml".
	public static String generatePattern(String sourcePattern) {
		if (sourcePattern == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < sourcePattern.length(); i++) {
			char c = sourcePattern.charAt(i);
			if (c == '*') {
				sb.append('%');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
