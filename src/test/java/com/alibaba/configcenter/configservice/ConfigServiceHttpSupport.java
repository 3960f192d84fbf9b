/*
 * Base class for the config-service HTTP tests. It boots the whole application on a random port
 * and gives subclasses small helpers. These helpers build form POSTs and GETs, publish and read
 * configs, unwrap JSON answers, and compute the md5 values the server compares against. Every
 * request goes through one shared HttpClient with a 20-second timeout. The uri helper makes every
 * path relative to /config-center/.
 */
package com.alibaba.configcenter.configservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Set;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Requests to the running program under /config-center, over 127.0.0.1 so the server sees that IP.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
abstract class ConfigServiceHttpSupport {

    /**
     * One client is shared by all test instances. HTTP/1.1 is forced so the client does not try
     * its default HTTP/2 upgrade.
     */
    static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @LocalServerPort
    int port;

    HttpRequest postRequest(String pathAndQuery, String... namesAndValues) {
        StringBuilder body = new StringBuilder();
        // namesAndValues alternates name and value. An odd count makes the last name read past the
        // array and throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            // The "&" separator goes only between pairs. URLEncoder turns spaces into "+", so
            // ("a","1","b","x y") is sent as a=1&b=x+y.
            body.append(body.length() == 0 ? "" : "&").append(enc(namesAndValues[i])).append('=')
                    .append(enc(namesAndValues[i + 1]));
        }
        return HttpRequest.newBuilder(uri(pathAndQuery)).timeout(Duration.ofSeconds(20))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
    }

    HttpResponse<String> post(String pathAndQuery, String... namesAndValues) throws Exception {
        return CLIENT.send(postRequest(pathAndQuery, namesAndValues), HttpResponse.BodyHandlers.ofString());
    }

    HttpResponse<String> get(String pathAndQuery) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(uri(pathAndQuery)).timeout(Duration.ofSeconds(20)).GET().build();
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
    }

    JsonNode json(HttpResponse<String> response) throws Exception {
        // Any non-200 status fails here with the body as the message, before parsing, so callers
        // can index the JSON directly.
        assertEquals(200, response.statusCode(), response.body());
        return new ObjectMapper().readTree(response.body());
    }

    void publish(String dataId, String group, String content) throws Exception {
        HttpResponse<String> response = post("basestone.do?method=syncUpdateAll", "dataId", dataId, "group", group,
                "content", content, "appName", "test");
        // The sync endpoint answers the plain text OK; any other body fails the calling test.
        assertEquals("OK", response.body());
    }

    HttpResponse<String> read(String dataId, String group) throws Exception {
        // Both values are URL-encoded, so a "+" or a space in a dataId reaches the server
        // unchanged.
        return get("config.co?dataId=" + enc(dataId) + "&group=" + enc(group));
    }

    /** admin.do publishConfig, modifyConfig or removeConfig (content is ignored by the last). */
    JsonNode admin(String method, String dataId, String group, String content, String srcIp) throws Exception {
        return json(post("admin.do", "method", method, "dataId", dataId, "group", group, "content", content,
                "srcIp", srcIp, "appName", "test"));
    }

    /** "dataId,group" of each config in data.result of an admin.do page. */
    static Set<String> keys(JsonNode answer) {
        Set<String> keys = new HashSet<>();
        // Expects data.result to be an array of objects with dataId and group; a missing field
        // throws NullPointerException. Duplicate pairs collapse into one entry of the set.
        answer.get("data").get("result").forEach(c -> keys.add(c.get("dataId").asText() + "," + c.get("group").asText()));
        return keys;
    }

    static String enc(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    static String md5(String content) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        // Lower-case hex of the MD5 of the UTF-8 bytes, always 32 characters. It has the same form
        // as the md5 the polling tests send.
        return HexFormat.of().formatHex(digest.digest(content.getBytes(StandardCharsets.UTF_8)));
    }

    private URI uri(String pathAndQuery) {
        // port is injected after construction, so this works only once Spring has set it, inside a
        // test method.
        return URI.create("http://127.0.0.1:" + port + "/config-center/" + pathAndQuery);
    }
}
