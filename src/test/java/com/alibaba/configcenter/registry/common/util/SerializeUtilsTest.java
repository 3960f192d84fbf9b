/*
 * Round-trips a map holding a string and a list through both the Hessian and the Java
 * serialization helpers. It then checks that each copy equals the original and that the two copies
 * equal each other, which relies on map and list equality by content.
 */
package com.alibaba.configcenter.registry.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SerializeUtilsTest {

    @Test
    void hessianAndJavaRoundTripsGiveEqualObjects() {
        Map<String, Object> map = new HashMap<>();
        map.put("name", "value");
        map.put("list", new ArrayList<>(Arrays.asList("x", "y", "z")));

        Object viaHessian = SerializeUtils.hessianDeserialize(SerializeUtils.hessianSerialize(map));
        Object viaJava = SerializeUtils.javaDeserialize(SerializeUtils.javaSerialize(map));

        assertEquals(map, viaHessian);
        assertEquals(map, viaJava);
        assertEquals(viaHessian, viaJava);
    }
}
