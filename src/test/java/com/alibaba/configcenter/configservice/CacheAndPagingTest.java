/*
 * Checks two behaviours through injected beans rather than HTTP. The first is when
 * CacheRepositoryManager fires change events through EventDispatcher. The second is how
 * ConfigAdvancedDAO's paged queries report their total size and page contents. The paging tests
 * store rows with the inherited publish helper and then query the DAO directly.
 */
package com.alibaba.configcenter.configservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import com.alibaba.configcenter.configservice.domain.ConfigInfo;
import com.alibaba.configcenter.configservice.domain.Page;
import com.alibaba.configcenter.configservice.persist.ConfigAdvancedDAO;
import com.alibaba.configcenter.configservice.service.CacheRepositoryManager;
import com.alibaba.configcenter.configservice.service.event.EventDispatcher;

/**
 * The md5 cache's change events, and the paging of the DAO's queries.
 */
class CacheAndPagingTest extends ConfigServiceHttpSupport {

    @Autowired
    private CacheRepositoryManager cache;

    @Autowired
    private ConfigAdvancedDAO advancedDao;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void onlyAChangedMd5OrARemovalFiresAChangeEvent() {
        List<String> fired = new CopyOnWriteArrayList<>();
        // The listener is registered globally and is never removed here, so it keeps only keys
        // with this test's prefix.
        EventDispatcher.addEventListener(event -> {
            if (event.getConfigKey().startsWith("cache.event.")) {
                fired.add(event.getConfigKey());
            }
        });

        cache.refreshCache("cache.event.a+G", "m1");
        // Refreshing with the md5 already cached must stay silent, so the list is still empty
        // after both calls.
        cache.refreshCache("cache.event.a+G", "m1");
        assertEquals(List.of(), fired);

        cache.refreshCache("cache.event.a+G", "m2");
        assertEquals("m2", cache.getContentMd5("cache.event.a+G"));
        // Removing a key that was never cached still fires an event, so it arrives second.
        cache.removeCache("cache.event.never+G");
        assertEquals(List.of("cache.event.a+G", "cache.event.never+G"), fired);

        // a key asked for is known from then on, so its first md5 is a change
        assertEquals("", cache.getContentMd5("cache.event.asked+G"));
        cache.refreshCache("cache.event.asked+G", "m1");
        assertEquals("cache.event.asked+G", fired.get(2));
    }

    @Test
    void pagesAreCountedPartialAtTheEndAndEmptyPastIt() throws Exception {
        for (int i = 1; i <= 5; i++) {
            publish("page.like." + i, "G", "c");
        }

        // Five matching rows with page size 2: pages 1 and 2 hold 2 rows each, page 3 holds the
        // last 1, and pages 4 and 0 are empty. The total stays 5 in every case.
        assertPage(advancedDao.findConfigInfoLike(1, 2, "page.like.*", null, null, null), 5, 2);
        assertPage(advancedDao.findConfigInfoLike(3, 2, "page.like.*", null, null, null), 5, 1);
        assertPage(advancedDao.findConfigInfoLike(4, 2, "page.like.*", null, null, null), 5, 0);
        assertPage(advancedDao.findConfigInfoLike(0, 2, "page.like.*", null, null, null), 5, 0);
        // these match dataId as a substring
        assertPage(advancedDao.findConfigInfoByDataIdAndGroup(3, 2, "age.like.", "G"), 5, 1);
    }

    @Test
    void findAllConfigInfoAnswersNullPastTheLastPage() throws Exception {
        publish("page.all", "G", "c");
        // config_info is shared with the other tests, so the total is read live rather than
        // assumed.
        int total = jdbcTemplate.queryForObject("select count(*) from config_info", Integer.class);
        // Ceiling division by the page size, e.g. a total of 7 gives (7+2)/3 = 3 pages, and the
        // last page holds 7 - 2*3 = 1 row.
        int lastPage = (total + 2) / 3;

        assertPage(advancedDao.findAllConfigInfo(lastPage, 3), total, total - (lastPage - 1) * 3);
        // Past the last page this query answers null, whereas findConfigInfoLike answers an empty
        // page.
        assertNull(advancedDao.findAllConfigInfo(lastPage + 1, 3));
        // a blank IP lists every config
        assertEquals(total, advancedDao.findPublishedConfigInfoByIp(1, 3, "").getTotalSize());
    }

    private static void assertPage(Page<ConfigInfo> page, int totalSize, int resultSize) {
        assertEquals(totalSize, page.getTotalSize());
        assertEquals(resultSize, page.getResult().size());
    }
}
