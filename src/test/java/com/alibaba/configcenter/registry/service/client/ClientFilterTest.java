/*
 * Checks three things. RegexParser.regexFormat turns a query pattern into a Java regex where * is
 * the wildcard. A ClientFilter built from such patterns checks dataId, group and host id.
 * RegexParser also parses /dubbo/ paths for a service name and for whether the path is shown as a
 * provider.
 */
package com.alibaba.configcenter.registry.service.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.configcenter.registry.common.util.RegexParser;
import com.alibaba.configcenter.registry.pojo.PureSubscriberInfo;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Query patterns of the registry's REST queries, and the /dubbo/ id rules.
 */
class ClientFilterTest {

    @Test
    void starIsTheOnlyWildcardAndPatternsMatchWholeTexts() {
        assertTrue(matches("com.foo.*", "com.foo.Bar"));
        assertTrue(matches("*.Bar", "com.foo.Bar"));
        // The dot is literal, so "comXfoo" fails. Because matches() needs the whole text, a
        // pattern without * does not match a longer name.
        assertFalse(matches("com.foo.*", "comXfoo.Bar"));
        assertFalse(matches("com.foo", "com.foo.Bar"));
        // The metacharacters ( and [ come out literal rather than opening a group or a class, so
        // this unbalanced pattern still compiles and matches.
        assertTrue(matches("a(b[*", "a(b[c"));
    }

    @Test
    void filterMatchesDataIdGroupAndIpOfHostId() {
        ClientFilter filter = new ClientFilter(pattern("app.*"), pattern("G*"), pattern("10.0.0.1"));
        // A host pattern without a port accepts a host id that carries one, so the port need not
        // be matched.
        assertTrue(filter.accept("app.x", "G1", "10.0.0.1:1234"));
        assertFalse(filter.accept("other", "G1", "10.0.0.1:1234"));
        assertFalse(filter.accept("app.x", "H1", "10.0.0.1:1234"));
        assertFalse(filter.accept("app.x", "G1", "10.0.0.2:1234"));
        // A null pattern places no limit on its field, so a filter built from three nulls accepts
        // anything.
        assertTrue(new ClientFilter(null, null, null).accept("any", "any", "10.9.9.9:1"));

        PureSubscriberInfo subscriber = new PureSubscriberInfo();
        subscriber.setDataId("app.x");
        subscriber.setHostId("10.0.0.1:1234");
        subscriber.setGroups(Arrays.asList("H1", "G2"));
        // The subscriber passes because one of its groups, G2, matches; with only H1 left it
        // fails.
        assertTrue(filter.accept(subscriber));
        subscriber.setGroups(Arrays.asList("H1"));
        assertFalse(filter.accept(subscriber));
        assertFalse(filter.accept("app.x"));
    }

    @Test
    void dubboIdsNameTheirServiceAndOnlyProvidersShow() {
        // The dataId is the segment between /dubbo/ and the next slash, and it is returned only
        // when a further segment follows. A bare /dubbo/service path gives null.
        assertEquals("com.foo.Svc", RegexParser.getDataId("/dubbo/com.foo.Svc/providers/dubbo%3A%2F%2F10.0.0.1"));
        assertEquals("com.foo.Svc", RegexParser.getDataId("/dubbo/com.foo.Svc/consumers"));
        assertNull(RegexParser.getDataId("/dubbo/com.foo.Svc"));
        // matchNotShowOnProvider is false for a path whose segment after the service is exactly
        // providers, with or without a tail. consumers, the longer providersX and a plain name all
        // give true.
        assertFalse(RegexParser.matchNotShowOnProvider("/dubbo/com.foo.Svc/providers/x"));
        assertFalse(RegexParser.matchNotShowOnProvider("/dubbo/com.foo.Svc/providers"));
        assertTrue(RegexParser.matchNotShowOnProvider("/dubbo/com.foo.Svc/consumers/x"));
        assertTrue(RegexParser.matchNotShowOnProvider("/dubbo/com.foo.Svc/providersX/x"));
        assertTrue(RegexParser.matchNotShowOnProvider("com.foo.Svc"));
    }

    private static boolean matches(String pattern, String text) {
        return pattern(pattern).matcher(text).matches();
    }

    /**
     * Compiling the converted pattern runs regexFormat's output through Java's own regex engine.
     */
    private static Pattern pattern(String pattern) {
        return Pattern.compile(RegexParser.regexFormat(pattern));
    }
}
