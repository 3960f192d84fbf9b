/*
 * End-to-end tests of the config service's HTTP endpoints against the running application and its
 * database. They cover basestone.do sync publishing, config.co reads, removal through datum.do and
 * deleteConfigBatch.do, and admin.do publish, modify, remove and list. Most tests write through
 * one endpoint and check the result through another: config.co for content, and the admin.do list
 * methods for which rows exist. Each test uses its own dataId prefix and its own 10.7x.0.x source
 * IPs, because the database is shared and is not cleared here.
 */
package com.alibaba.configcenter.configservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import com.alibaba.configcenter.configservice.domain.ConfigInfo;
import com.alibaba.configcenter.configservice.persist.ConfigBaseDAO;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * The config service's HTTP jobs: create, read, update, remove, list and search configs.
 */
class ConfigServiceHttpTest extends ConfigServiceHttpSupport {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Used to insert and remove rows directly, without the HTTP layer's handling of source IPs.
     */
    @Autowired
    private ConfigBaseDAO baseDao;

    @Test
    void syncUpdateAllStoresContentThatConfigCoAnswers() throws Exception {
        publish("http.sync", "G", "hello");

        HttpResponse<String> response = read("http.sync", "G");
        assertEquals(200, response.statusCode());
        assertEquals("hello", response.body());
    }

    @Test
    void syncUpdateAllReplacesTheContentOfAnExistingConfig() throws Exception {
        publish("http.update", "G", "first");
        // Non-ASCII content checks the UTF-8 round trip through form encoding and the read
        // response.
        publish("http.update", "G", "second, ü 配置");

        assertEquals("second, ü 配置", read("http.update", "G").body());
        // The second publish must update the existing row, not add one, so the dataId listing
        // still finds a single row.
        assertEquals(1, keysOf("listConfig&dataId=http.update").size());
    }

    @Test
    void readAnswers404WithoutConfigAnd400WhenDataIdOrGroupIsBlank() throws Exception {
        assertEquals(404, read("http.read.none", "G").statusCode());
        // An empty dataId, a group of a single space (%20) and a missing group are all treated as
        // blank.
        for (String query : new String[] { "dataId=&group=G", "dataId=x&group=%20", "dataId=x" }) {
            HttpResponse<String> response = get("config.co?" + query);
            assertEquals(400, response.statusCode(), query);
            assertEquals("dataId or group can not be null", response.body(), query);
        }
    }

    @Test
    void deleteAllDatumsRemovesTheConfig() throws Exception {
        publish("http.delete", "G", "x");

        HttpResponse<String> response = post("datum.do?method=deleteAllDatums", "dataId", "http.delete", "group", "G");
        assertEquals("OK", response.body());
        // After deletion the config reads exactly like one that was never created.
        assertEquals(404, read("http.delete", "G").statusCode());
    }

    @Test
    void publishConfigAndModifyConfigStoreTheContent() throws Exception {
        assertSuccess(admin("publishConfig", "http.admin", "G", "one", "10.70.0.1"), true);
        assertEquals("one", read("http.admin", "G").body());

        assertSuccess(admin("modifyConfig", "http.admin", "G", "two", "10.70.0.1"), true);
        assertEquals("two", read("http.admin", "G").body());
    }

    @Test
    void contentBeginningWithAnIpMovesTheConfigUnlessOneSitsThere() throws Exception {
        admin("publishConfig", "http.move", "G", "plain", "10.71.0.1");

        assertSuccess(admin("modifyConfig", "http.move", "G", "10.71.0.2:8080", "10.71.0.1"), true);
        assertEquals(Set.of("http.move,G"), keysOf("listPubConfig&clientIp=10.71.0.2"));
        assertEquals(Set.of(), keysOf("listPubConfig&clientIp=10.71.0.1"));
        assertEquals("10.71.0.2:8080", read("http.move", "G").body());

        assertSuccess(admin("publishConfig", "http.move", "G", "10.71.0.3", "10.71.0.2"), true);
        assertEquals(Set.of("http.move,G"), keysOf("listPubConfig&clientIp=10.71.0.3"));

        // a config already sits at 10.71.0.3
        assertSuccess(admin("modifyConfig", "http.move", "G", "10.71.0.3:1", "10.71.0.1"), false);
        // The refused modify leaves the content of the last successful call.
        assertEquals("10.71.0.3", read("http.move", "G").body());
    }

    @Test
    void removeConfigAndDeleteConfigBatchRemove() throws Exception {
        admin("publishConfig", "http.remove.a", "G", "a", "10.72.0.1");
        admin("publishConfig", "http.remove.b", "G", "b", "10.72.0.1");

        // removeConfig ignores content, so an empty string is passed.
        assertSuccess(admin("removeConfig", "http.remove.a", "G", "", "10.72.0.1"), true);
        assertEquals(404, read("http.remove.a", "G").statusCode());

        assertSuccess(json(post("deleteConfigBatch.do?method=deleteConfigBatch", "dataId", "http.remove.b", "group", "G",
                "srcIp", "10.72.0.1")), true);
        assertEquals(404, read("http.remove.b", "G").statusCode());
    }

    @Test
    void deleteConfigBatchRemovesOnlyTheRowOfThatSrcIp() throws Exception {
        // the registry stores one row per publisher IP
        baseDao.createConfig(new ConfigInfo("http.batch", "G", "a", "10.73.0.1", null));
        // Three rows share dataId and group and differ only in source IP.
        baseDao.createConfig(new ConfigInfo("http.batch", "G", "b", "10.73.0.2", null));
        baseDao.createConfig(new ConfigInfo("http.batch", "G", "c", "10.73.0.3", null));

        post("deleteConfigBatch.do?method=deleteConfigBatch", "dataId", "http.batch", "group", "G", "srcIp", "10.73.0.2");
        assertEquals(Set.of("http.batch,G"), keysOf("listPubConfig&clientIp=10.73.0.1"));
        assertEquals(Set.of(), keysOf("listPubConfig&clientIp=10.73.0.2"));

        // the srcIp argument picks the row, whatever the config holds
        baseDao.removeConfig(new ConfigInfo("http.batch", "G"), "10.73.0.3");
        assertEquals(Set.of(), keysOf("listPubConfig&clientIp=10.73.0.3"));
        assertEquals(Set.of("http.batch,G"), keysOf("listPubConfig&clientIp=10.73.0.1"));
    }

    @Test
    void listConfigPagesEveryConfigAndSearchesWithWildcard() throws Exception {
        for (int i = 1; i <= 3; i++) {
            publish("http.list." + i, "G", "c" + i);
        }

        // newest first: the three just stored fill page 1
        JsonNode all = json(get("admin.do?method=listConfig&currentPage=1&pageSize=3"));
        // totalSize counts every row in config_info, not only this test's rows, so it is compared
        // with a live count.
        assertEquals(jdbcTemplate.queryForObject("select count(*) from config_info", Integer.class),
                all.get("data").get("totalSize").asInt());
        assertEquals(Set.of("http.list.1,G", "http.list.2,G", "http.list.3,G"), keys(all));

        // Three matches with page size 2 leave a single row on page 2, while totalSize still
        // reports 3.
        JsonNode found = json(get("admin.do?method=listConfig&dataId=http.list.*&currentPage=2&pageSize=2"));
        assertEquals(3, found.get("data").get("totalSize").asInt());
        assertEquals(1, keys(found).size());

        // without currentPage and pageSize: the first page of 10
        assertEquals(3, keys(json(get("admin.do?method=listConfig&dataId=http.list.*"))).size());
    }

    @Test
    void listConfigSearchCombinesDataIdGroupAndSrcIp() throws Exception {
        admin("publishConfig", "http.search.1", "G1", "c", "10.74.0.1");
        admin("publishConfig", "http.search.2", "G2", "c", "10.74.0.1");
        admin("publishConfig", "http.search.3", "G1", "c", "10.74.0.2");

        // The dataId wildcard plus the exact group G1 excludes http.search.2, which is in G2.
        assertEquals(Set.of("http.search.1,G1", "http.search.3,G1"), keysOf("listConfig&dataId=http.search.*&group=G1"));
        assertEquals(Set.of("http.search.1,G1", "http.search.2,G2"), keysOf("listConfig&srcIp=10.74.0.1"));
        // G* matches both groups, so only the srcIp narrows the result to one row.
        assertEquals(Set.of("http.search.3,G1"), keysOf("listConfig&group=G*&srcIp=10.74.0.2"));
    }

    @Test
    void listPubConfigListsTheConfigsOfThatSourceIp() throws Exception {
        admin("publishConfig", "http.pub.1", "G", "c", "10.75.0.1");
        admin("publishConfig", "http.pub.2", "G", "c", "10.75.0.1");
        admin("publishConfig", "http.pub.3", "G", "c", "10.75.0.2");

        JsonNode page = json(get("admin.do?method=listPubConfig&clientIp=10.75.0.1&currentPage=1&pageSize=10"));
        assertEquals(2, page.get("data").get("totalSize").asInt());
        assertEquals(Set.of("http.pub.1,G", "http.pub.2,G"), keys(page));
        // Without paging parameters, the first page lists the same keys.
        assertEquals(keys(page), keys(json(get("admin.do?method=listPubConfig&clientIp=10.75.0.1"))));
    }

    private Set<String> keysOf(String methodAndQuery) throws Exception {
        // A page size of 100 puts every match these tests create on one page.
        return keys(json(get("admin.do?method=" + methodAndQuery + "&currentPage=1&pageSize=100")));
    }

    private static void assertSuccess(JsonNode answer, boolean success) {
        assertEquals(success, answer.get("success").asBoolean(), answer.toString());
        // In the JSON, success true comes with code 200 and false with 500. This is separate from
        // the HTTP status, which json has already required to be 200.
        assertEquals(success ? 200 : 500, answer.get("code").asInt(), answer.toString());
    }
}
