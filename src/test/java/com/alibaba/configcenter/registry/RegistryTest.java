/*
 * End-to-end tests of the registry. Each test opens RegistryTestClient connections to the
 * registry's TCP port, publishes and subscribes, and reads the packets the server sends back. REST
 * calls on the web port check the /registry query endpoints and the /config-center console. Data
 * ids carry a random UUID so that the tests can share one running server. awaitPush matches pushes
 * by their content and skips earlier ones, so no test depends on how many intermediate pushes
 * arrive.
 */
package com.alibaba.configcenter.registry;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.alibaba.configcenter.configservice.DiamondServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.taobao.config.common.Revision;
import com.taobao.config.common.protocol.AttributeElement;
import com.taobao.config.common.protocol.PublisherDataElement;
import com.taobao.config.common.protocol.PublisherRegElement;
import com.taobao.config.common.protocol.PublisherRegReqPacket;
import com.taobao.config.common.protocol.PublisherRegResultElement;
import com.taobao.config.common.protocol.SubscriberRegResultElement;
import com.taobao.config.common.protocol.Swizzle;
import com.taobao.config.common.protocol.UserDataElement;
import com.taobao.config.common.protocol.UserDataResultElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The registry through its TCP port and REST queries, and a console edit reaching subscribers.
 */
@SpringBootTest(classes = DiamondServer.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class RegistryTest {

    /**
     * The registry's TCP port is fixed here and is not injected, unlike the random web port.
     */
    private static final int REGISTRY_PORT = 9600;

    @LocalServerPort
    private int port;

    @Autowired
    private TestRestTemplate rest;

    @Test
    void publisherIsAcknowledged() throws Exception {
        String dataId = uniq("pub");
        try (RegistryTestClient pub = new RegistryTestClient(REGISTRY_PORT)) {
            pub.publish(dataId, "G", "pub-1", 1, "10.1.0.1:8080");
            // A publish is answered first by a registration result and then by a data result, and
            // both echo the dataId and clientId.
            PublisherRegResultElement reg = pub.next(PublisherRegResultElement.class);
            assertEquals(dataId, reg.dataId);
            assertEquals("pub-1", reg.clientId);
            UserDataResultElement result = pub.next(UserDataResultElement.class);
            assertEquals(dataId, result.dataId);
            assertEquals("pub-1", result.clientId);

            // A second revision with null data still gets a data result.
            pub.publish(dataId, "G", "pub-1", 2, null);
            assertNotNull(pub.next(UserDataResultElement.class));
        }
    }

    @Test
    void subscriberGetsEveryPublisherDataOnSubscribePublishAndDisconnect() throws Exception {
        String dataId = uniq("sub");
        try (RegistryTestClient pub1 = new RegistryTestClient(REGISTRY_PORT);
             RegistryTestClient pub2 = new RegistryTestClient(REGISTRY_PORT);
             RegistryTestClient sub = new RegistryTestClient(REGISTRY_PORT)) {
            pub1.publish(dataId, "G", "pub-1", 1, "10.2.0.1:8080");
            assertNotNull(pub1.next(UserDataResultElement.class));
            sub.subscribe(dataId, "G", "sub-1");
            assertEquals("sub-1", sub.next(SubscriberRegResultElement.class).clientId);
            // The first push after subscribing carries the existing publisher's data and names the
            // subscriber by its clientId.
            UserDataElement push = awaitPush(sub, "10.2.0.1:8080");
            assertEquals(dataId, push.dataId);
            assertArrayEquals(new String[] {"sub-1"}, push.clientIds);

            pub2.publish(dataId, "G", "pub-2", 1, "10.2.0.2:8080");
            // The push after the second publish holds the data of both publishers, not only the
            // new one.
            awaitPush(sub, "10.2.0.1:8080", "10.2.0.2:8080");
            // Closing pub2's connection drops its data; the next matching push holds only pub1's
            // address.
            pub2.close();
            awaitPush(sub, "10.2.0.1:8080");
        }
    }

    @Test
    void groupDefaultsAndDubboAndHsfIds() throws Exception {
        String dataId = uniq("default");
        String service = uniq("dubbo");
        String hsfId = "hsf." + UUID.randomUUID() + ".version";
        try (RegistryTestClient pub = new RegistryTestClient(REGISTRY_PORT);
             RegistryTestClient consumer = new RegistryTestClient(REGISTRY_PORT);
             RegistryTestClient sub = new RegistryTestClient(REGISTRY_PORT)) {
            // no "!Group": the publisher lands in DEFAULT_GROUP
            PublisherRegReqPacket reg = new PublisherRegReqPacket();
            reg.addElement(new PublisherRegElement(dataId, "pub-d", "pub-d"));
            pub.send(reg, new PublisherDataElement(dataId, "pub-d", new Revision(1),
                    Arrays.asList(new Swizzle("10.4.0.9:8080"))));
            assertNotNull(pub.next(UserDataResultElement.class));
            sub.subscribe(dataId, "DEFAULT_GROUP", "sub-d");
            awaitPush(sub, "10.4.0.9:8080");

            // a provider registers under <service>, its "dubbo://" header dropped; a consumer is
            // only acknowledged
            pub.publish("/dubbo/" + service + "/providers/p1", "G", "prov", 1, "dubbo://10.4.0.1:20880");
            // The registration result reports the service name as the dataId, not the full path.
            assertEquals(service, pub.next(PublisherRegResultElement.class).dataId);
            assertNotNull(pub.next(UserDataResultElement.class));
            consumer.publish("/dubbo/" + service + "/consumers/c1", "G", "cons", 1, "10.4.0.2:0");
            assertNotNull(consumer.next(PublisherRegResultElement.class));
            assertNotNull(consumer.next(UserDataResultElement.class));
            sub.subscribe("/dubbo/" + service + "/providers", "G", "sub-p");
            assertEquals(service, awaitPush(sub, "10.4.0.1:20880").dataId);

            // hsf.*.version ids are acknowledged and nothing more
            pub.publish(hsfId, "G", "hsf", 1, "10.4.0.3:12200");
            assertNotNull(pub.next(PublisherRegResultElement.class));
            assertNotNull(pub.next(UserDataResultElement.class));
            sub.subscribe(hsfId, "G", "sub-h");
            assertNotNull(sub.next(SubscriberRegResultElement.class));
            // Neither REST query lists the hsf publisher or subscriber.
            assertEquals(0, query("publishers", "dataIdPattern=" + hsfId).size());
            assertEquals(0, query("subscribers", "dataIdPattern=" + hsfId).size());
        }
    }

    @Test
    void tenEntriesArePushedGzippedToClientsThatAskForIt() throws Exception {
        String dataId = uniq("zip");
        List<RegistryTestClient> clients = new ArrayList<RegistryTestClient>();
        try {
            RegistryTestClient zipSub = open(clients);
            RegistryTestClient plainSub = open(clients);
            // Only zipSub sets the !ZIP attribute; plainSub subscribes to the same dataId and
            // serves as the control.
            zipSub.send(new AttributeElement("!ZIP", true));
            zipSub.subscribe(dataId, "G", "zip");
            plainSub.subscribe(dataId, "G", "plain");
            // ten publishers of one host, one port each; nine entries still go plain
            List<String> texts = new ArrayList<String>();
            for (int i = 0; i < 10; i++) {
                // At i == 9 the nine earlier publishers are in place, so this checks the push just
                // before the tenth arrives.
                if (i == 9) {
                    assertInstanceOf(Swizzle.class, awaitPush(zipSub, texts.toArray(new String[0])).data.get(0));
                }
                // Ports 8000 to 8009 on one host give ten distinct texts.
                texts.add("10.3.0.1:" + (8000 + i));
                open(clients).publish(dataId, "G", "pub-" + i, 1, texts.get(i));
            }
            String[] all = texts.toArray(new String[0]);
            UserDataElement zipped = awaitPush(zipSub, all);
            // With ten entries the push holds one byte[] instead of ten Swizzle entries. awaitPush
            // still matched all ten texts, so RegistryTestClient.texts reads them out of that
            // byte[].
            assertEquals(1, zipped.data.size());
            assertInstanceOf(byte[].class, zipped.data.get(0));
            // After the zipped push, zipSub receives an !ZIP attribute set to true.
            AttributeElement zipFlag = zipSub.next(AttributeElement.class);
            assertEquals("!ZIP", zipFlag.name);
            assertEquals(true, zipFlag.value);
            // The plain subscriber gets the same ten texts as Swizzle entries.
            assertInstanceOf(Swizzle.class, awaitPush(plainSub, all).data.get(0));
        } finally {
            // Closes every client opened so far, even when an assertion fails partway through.
            for (RegistryTestClient client : clients) {
                client.close();
            }
        }
    }

    @Test
    void queriesListLiveClientsByPattern() throws Exception {
        String dataId = uniq("query");
        // A leading * plus the UUID's last 12 characters. The query treats * as a wildcard, so
        // this pattern matches only this test's dataId.
        String byId = "dataIdPattern=*" + dataId.substring(dataId.length() - 12);
        try (RegistryTestClient pub = new RegistryTestClient(REGISTRY_PORT);
             RegistryTestClient sub = new RegistryTestClient(REGISTRY_PORT)) {
            pub.publish(dataId, "QG", "pub-q", 1, "10.5.0.1:8080");
            assertNotNull(pub.next(UserDataResultElement.class));
            sub.subscribe(dataId, "QG", "sub-q");
            assertNotNull(sub.next(SubscriberRegResultElement.class));

            Map<String, Object> publisher = query("publishers", byId).get(0);
            assertEquals(dataId, publisher.get("dataId"));
            assertTrue(((String) publisher.get("hostId")).startsWith("127.0.0.1:"), publisher.toString());
            assertEquals(Arrays.asList("QG"), publisher.get("groups"));
            assertEquals("pub-q", publisher.get("clientId"));
            assertEquals(Arrays.asList("10.5.0.1:8080"), publisher.get("data"));
            Map<String, Object> subscriber = query("subscribers", byId).get(0);
            assertEquals(dataId, subscriber.get("dataId"));
            assertTrue(((String) subscriber.get("hostId")).startsWith("127.0.0.1:"), subscriber.toString());
            assertEquals(Arrays.asList("QG"), subscriber.get("groups"));
            assertEquals("sub-q", subscriber.get("clientId"));

            for (String what : new String[] {"publishers", "subscribers"}) {
                assertTrue(query(what, "").stream().anyMatch(info -> dataId.equals(info.get("dataId"))), what);
                // Q* matches QG, and 127.0.0.* matches the local connection's IP.
                assertEquals(1, query(what, byId + "&groupIdPattern=Q*&ipPattern=127.0.0.*").size(), what);
                // A pattern must match the whole group, so Q alone does not match QG.
                assertEquals(0, query(what, byId + "&groupIdPattern=Q").size(), what);
                // ipPattern is tested against the connection's IP, not the published address
                // 10.5.0.1.
                assertEquals(0, query(what, byId + "&ipPattern=10.*").size(), what);
            }
        }
        // After the try block closes both clients, the listings are checked every 100 ms until
        // both are empty, and the test fails after 5 seconds.
        long deadline = System.currentTimeMillis() + 5000;
        while (!query("publishers", byId).isEmpty() || !query("subscribers", byId).isEmpty()) {
            assertTrue(System.currentTimeMillis() < deadline, "disconnected clients are still listed");
            Thread.sleep(100);
        }
    }

    @Test
    void consoleEditIsPushedToSubscribers() throws Exception {
        String dataId = uniq("console");
        try (RegistryTestClient pub = new RegistryTestClient(REGISTRY_PORT);
             RegistryTestClient sub = new RegistryTestClient(REGISTRY_PORT)) {
            pub.publish(dataId, "G", "pub-c", 1, "10.1.2.3:8080");
            assertNotNull(pub.next(UserDataResultElement.class));
            Map<?, ?> page = json(rest.getForObject(url("/config-center/admin.do?method=listPubConfig"
                    + "&clientIp=10.1.2.3&currentPage=1&pageSize=10"), String.class));
            List<?> configs = (List<?>) ((Map<?, ?>) page.get("data")).get("result");
            assertTrue(configs.stream().anyMatch(c -> dataId.equals(((Map<?, ?>) c).get("dataId"))), configs.toString());
            sub.subscribe(dataId, "G", "sub-c");
            awaitPush(sub, "10.1.2.3:8080");

            MultiValueMap<String, String> form = new LinkedMultiValueMap<String, String>();
            form.add("method", "modifyConfig");
            form.add("dataId", dataId);
            form.add("group", "G");
            form.add("srcIp", "10.1.2.3");
            form.add("content", "10.1.2.4:9090");
            Map<?, ?> answer = json(rest.postForObject(url("/config-center/admin.do"), form, String.class));
            assertEquals(true, answer.get("success"), answer.toString());

            // The edited address reaches the registry subscriber, and config.co reads back the
            // same content.
            awaitPush(sub, "10.1.2.4:9090");
            assertEquals("10.1.2.4:9090",
                    rest.getForObject(url("/config-center/config.co?dataId=" + dataId + "&group=G"), String.class));
        }
    }

    static String uniq(String prefix) {
        return "registry-test." + prefix + "." + UUID.randomUUID();
    }

    /**
     * The first push (skipping earlier ones) whose texts are the expected ones, in any order.
     */
    static UserDataElement awaitPush(RegistryTestClient client, String... expected) throws Exception {
        // Both sides are sorted, with nulls first, so neither order nor null texts affect the
        // comparison.
        List<String> want = sorted(Arrays.asList(expected));
        List<String> last = null;
        // The loop stops when next returns null; the last texts seen go into the failure message.
        for (UserDataElement push; (push = client.next(UserDataElement.class)) != null; ) {
            last = sorted(RegistryTestClient.texts(push));
            if (last.equals(want)) {
                return push;
            }
        }
        // fail always throws; its generic return type only lets the call stand as the return
        // value.
        return fail("no push of " + want + "; last push: " + last);
    }

    private static List<String> sorted(List<String> texts) {
        List<String> copy = new ArrayList<String>(texts);
        copy.sort(Comparator.nullsFirst(Comparator.naturalOrder()));
        return copy;
    }

    private static RegistryTestClient open(List<RegistryTestClient> clients) throws Exception {
        RegistryTestClient client = new RegistryTestClient(REGISTRY_PORT);
        clients.add(client);
        return client;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> query(String what, String params) {
        // The JSON answer's data field holds the list of matching records as maps.
        Map<?, ?> answer = rest.getForObject(url("/registry/" + what + "?" + params), Map.class);
        return (List<Map<String, Object>>) answer.get("data");
    }

    private String url(String path) {
        return "http://localhost:" + port + path;
    }

    private static Map<?, ?> json(String text) throws Exception {
        return new ObjectMapper().readValue(text, Map.class);
    }
}
