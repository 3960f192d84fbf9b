/*
 * Checks that ConfigUtil.writeConfigFile writes new content in the given charset, keeps the old
 * content in a backup named after the file plus a second-resolution timestamp, and leaves no .tmp
 * file behind.
 */
package com.alibaba.configcenter.registry.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigUtilTest {

    @Test
    void writeConfigFileReplacesContentAndKeepsDatedBackup(@TempDir Path dir) throws Exception {
        Path conf = dir.resolve("app.conf");
        Files.write(conf, "old=1".getBytes(StandardCharsets.UTF_8));
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

        // The timestamp is read before and after the write, because the backup's name may come
        // from either second. For example, a write starting at 12-00-00.999 may name it 12-00-01.
        String before = fmt.format(new Date());
        ConfigUtil.writeConfigFile(conf.toFile(), "new=\u00e9", "UTF-8");
        String after = fmt.format(new Date());

        assertEquals("new=\u00e9", new String(Files.readAllBytes(conf), StandardCharsets.UTF_8));
        Path backup = dir.resolve("app.conf." + before);
        if (!Files.exists(backup)) {
            backup = dir.resolve("app.conf." + after);
        }
        assertTrue(Files.exists(backup), "no dated backup beside the file");
        assertEquals("old=1", new String(Files.readAllBytes(backup), StandardCharsets.UTF_8));
        assertFalse(new File(conf + ".tmp").exists());
    }
}
