/*
 * Checks that SwizzleUtil.equals compares Swizzle payloads rather than identity, treats null as
 * unequal, and compares lists position by position, so lists of different sizes are unequal.
 */
package com.alibaba.configcenter.registry.common.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.taobao.config.common.protocol.Swizzle;

class SwizzleUtilTest {

    @Test
    void equalsComparesPayloads() {
        Swizzle a1 = new Swizzle("payload-a");
        Swizzle a2 = new Swizzle("payload-a");
        Swizzle b = new Swizzle("payload-b");

        assertTrue(SwizzleUtil.equals(a1, a2));
        assertFalse(SwizzleUtil.equals(a1, b));
        assertFalse(SwizzleUtil.equals(a1, (Swizzle) null));

        assertTrue(SwizzleUtil.equals(Arrays.asList(a1, b), Arrays.asList(a2, new Swizzle("payload-b"))));
        // The second elements differ, payload-b against payload-a, so the lists are unequal even
        // though both hold a payload-a.
        assertFalse(SwizzleUtil.equals(Arrays.asList(a1, b), Arrays.asList(a2, a1)));
        assertFalse(SwizzleUtil.equals(Arrays.asList(a1), Arrays.asList(a2, b)));
    }
}
