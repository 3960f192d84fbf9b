/*
 * Serializes an object to a JSON string through one ObjectMapper that every call shares, which
 * Jackson supports for concurrent use once the mapper is configured.
 */
package com.alibaba.configcenter.configservice.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * JSON serialization of the admin API's results.
 */
public class JSONUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String serializeObject(Object obj) throws IOException {
        return MAPPER.writeValueAsString(obj);
    }
}
