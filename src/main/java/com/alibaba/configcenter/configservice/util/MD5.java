/*
 * Hashes a string's UTF-8 bytes with MD5 and formats the 16-byte digest as 32 lower-case hex
 * digits. One shared instance is handed out, and each call takes a fresh MessageDigest, because a
 * digest keeps state between updates.
 */
package com.alibaba.configcenter.configservice.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a config's content, as 32 lower-case hex digits of its UTF-8 bytes.
 */
public class MD5 {

    private static final MD5 INSTANCE = new MD5();

    public static MD5 getInstance() {
        return INSTANCE;
    }

    public String getMD5String(String content) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
