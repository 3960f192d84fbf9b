/* Stand-in for the absent com.taobao config library: own minimal implementation. */
package com.taobao.config.common.protocol.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class TransmitUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Returns the strings as a JSON array. */
    public static String toJSON(List<String> list) throws IOException {
        return MAPPER.writeValueAsString(list);
    }

    public static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try (GZIPOutputStream zout = new GZIPOutputStream(bout)) {
            zout.write(data);
        }
        return bout.toByteArray();
    }
}
