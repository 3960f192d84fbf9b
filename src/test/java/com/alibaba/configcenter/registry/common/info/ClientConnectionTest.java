/*
 * Checks the publisher bookkeeping of a ClientConnection: how many publishers it accepts per group
 * and overall, and which published data it keeps as revisions and payload types change. Each group
 * has a random dataId, so group singletons left over from other tests do not touch these
 * assertions.
 */
package com.alibaba.configcenter.registry.common.info;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.configcenter.configservice.DiamondServer;
import com.alibaba.configcenter.registry.common.config.ConfigSetting;
import com.taobao.config.common.Revision;
import com.taobao.config.common.protocol.Swizzle;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Publisher rules of one client connection. publishData stores through the config service, hence
 * the Spring context.
 */
@SpringBootTest(classes = DiamondServer.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ClientConnectionTest {

    /**
     * JUnit creates a new test instance for each test method by default, so the two tests never
     * share this connection's publishers.
     */
    private final ClientConnection client = new ClientConnection("10.0.0.1:1", "cs", "role");

    @Test
    void onePublisherPerGroupAndAtMostMaxPublishers() {
        GroupId group = newGroup();
        assertTrue(client.addPublisher(group, "a"));
        // Adding the same client id to a group again succeeds, but a second id for that group is
        // refused and the first remains its publisher.
        assertTrue(client.addPublisher(group, "a"));
        assertFalse(client.addPublisher(group, "b"));
        assertEquals("a", client.getPublisherClientId(group));

        // These limits are static settings, so they are saved and restored in finally. With a
        // maximum of 1 already reached and the overflow flag set, the plain id is refused but the
        // prefixed one is accepted. Once the flag is cleared, the plain id is accepted over the
        // limit.
        int max = ConfigSetting.maxPubCountPerConnection;
        boolean ignore = ConfigSetting.ignorePubCountOverflow;
        try {
            ConfigSetting.maxPubCountPerConnection = 1;
            ConfigSetting.ignorePubCountOverflow = true;
            assertFalse(client.addPublisher(newGroup(), "a"));
            assertTrue(client.addPublisher(newGroup(), "HSFProvider-a"));
            ConfigSetting.ignorePubCountOverflow = false;
            assertTrue(client.addPublisher(newGroup(), "a"));
        } finally {
            ConfigSetting.maxPubCountPerConnection = max;
            ConfigSetting.ignorePubCountOverflow = ignore;
        }
        // The three are the first group plus the two adds accepted over the limit; the refused add
        // left no entry.
        assertEquals(3, client.pubCount());
    }

    @Test
    void publishKeepsTheNewestTextData() {
        GroupId group = newGroup();
        client.addPublisher(group, "a");
        client.publishData(group, new Swizzle("10.0.0.1:2"), new Revision(5));
        // Revision 4 is below the stored 5, so this text is dropped.
        client.publishData(group, new Swizzle("10.0.0.1:3"), new Revision(4));
        assertEquals("10.0.0.1:2", data(group));
        // A non-text payload is ignored even at the higher revision 6.
        client.publishData(group, new Swizzle(42), new Revision(6));
        assertEquals("10.0.0.1:2", data(group));
        // the ignored payload left the revision at 5, and an equal revision is taken
        client.publishData(group, new Swizzle("10.0.0.1:4"), new Revision(5));
        assertEquals("10.0.0.1:4", data(group));
    }

    private Object data(GroupId group) {
        return client.getPubData().get(group).getExtractData();
    }

    private static GroupId newGroup() {
        return GroupId.getSingleton("client-connection-test." + UUID.randomUUID(), "G");
    }
}
