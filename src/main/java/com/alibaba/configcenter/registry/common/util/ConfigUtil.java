/*
 * Small helpers: a host id built from a connection's remote address and port, a random UUID with
 * its hyphens stripped, and a config file writer that stages new content in a temporary file
 * before swapping it in.
 */
package com.alibaba.configcenter.registry.common.util;

import com.taobao.remoting.Connection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class ConfigUtil {

    public static String generateHostId(Connection c) {
        if (null == c) {
            return null;
        }
        return c.getRemoteAddress() + ":" + c.getRemotePort();
    }
    
    public static String getUUID() {
        String uuid = UUID.randomUUID().toString();
        // Removing the four hyphens leaves 32 hex characters.
        return uuid.replaceAll("-", "");
    }

    /**
     * Writes content to "<path>.tmp", renames the current file to "<path>.<yyyy-MM-dd-HH-mm-ss>"
     * as a backup, then renames the temp file to the original name; any earlier backup with the
     * same second-resolution name is deleted first so the rename can take its place.
     */
    public static void writeConfigFile(File confFile, String content, String ENCODING) throws IOException {
        File tmpConfFile = new File(confFile.getAbsolutePath() + ".tmp");

        // 备份数据
        SimpleDateFormat sdf_bakRevision = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        File bakFile = new File(confFile.getAbsoluteFile() + "." + sdf_bakRevision.format(new Date()));
        bakFile.delete();

        FileOutputStream stream = new FileOutputStream(tmpConfFile);
        try {
            stream.write(content.getBytes(ENCODING));
            stream.flush();
        } finally {
            stream.close();
        }
        confFile.renameTo(bakFile);
        tmpConfFile.renameTo(confFile);
    }

}
