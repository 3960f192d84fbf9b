/*
 * Checks CSPattern, built from include and exclude lists whose entries are exact names or prefixes
 * ending in ".*". The tests cover matching one name, deciding whether two patterns share any name,
 * and which lists the constructor refuses with IllegalArgumentException.
 */
package com.alibaba.configcenter.registry.common.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class CSPatternTest {

    /**
     * A null argument stands for an absent list.
     */
    private static CSPattern pattern(List<String> includes, List<String> excludes) {
        return new CSPattern(includes, excludes);
    }

    @Test
    void isMatchHonoursIncludesAndExcludes() {
        CSPattern p = pattern(Arrays.asList("a.*", "exact"), Arrays.asList("a.b.*"));
        assertTrue(p.isMatch("a.x"));
        assertTrue(p.isMatch("exact"));
        // An exclude wins over an include that also covers the name, and the exact entry "exact"
        // does not match the longer "exactly".
        assertFalse(p.isMatch("a.b.c"));
        assertFalse(p.isMatch("exactly"));
        // A name that no include covers is rejected even though no exclude applies.
        assertFalse(p.isMatch("b.x"));
        // empty includes mean "everything"
        CSPattern all = pattern(null, Arrays.asList("secret"));
        assertTrue(all.isMatch("anything"));
        assertFalse(all.isMatch("secret"));
    }

    @Test
    void isIntersectWithConsidersNestingAndExcludes() {
        CSPattern a = pattern(Arrays.asList("a.*"), null);
        // Intersection holds in both directions when one entry nests inside the other, whether it
        // is a prefix or an exact name.
        assertTrue(a.isIntersectWith(pattern(Arrays.asList("a.b.*"), null)));
        assertTrue(pattern(Arrays.asList("a.b.c"), null).isIntersectWith(a));
        assertFalse(a.isIntersectWith(pattern(Arrays.asList("b.*"), null)));
        // the only common part a.b.* is excluded on one side
        CSPattern aButNotAb = pattern(Arrays.asList("a.*"), Arrays.asList("a.b.*"));
        assertFalse(aButNotAb.isIntersectWith(pattern(Arrays.asList("a.b.*"), null)));
        // a.c lies in a.* without touching a.b.*, so the exclusion still leaves a shared name.
        assertTrue(aButNotAb.isIntersectWith(pattern(Arrays.asList("a.c"), null)));
    }

    @Test
    void constructorRefusesBadPatterns() {
        // An empty include list is refused, unlike null, which matches everything as shown above.
        List<String> none = Collections.emptyList();
        assertThrows(IllegalArgumentException.class, () -> pattern(none, null));
        // An exclude that covers an include entirely, whether wider or equal, is refused.
        assertThrows(IllegalArgumentException.class,
                () -> pattern(Arrays.asList("a.b.*"), Arrays.asList("a.*")));
        assertThrows(IllegalArgumentException.class,
                () -> pattern(Arrays.asList("a.*"), Arrays.asList("a.*")));
        // Wildcards other than a trailing ".*" are refused: ? and an inner * in includes, and a
        // leading * in an exclude.
        assertThrows(IllegalArgumentException.class, () -> pattern(Arrays.asList("a?"), null));
        assertThrows(IllegalArgumentException.class, () -> pattern(Arrays.asList("a*.b"), null));
        assertThrows(IllegalArgumentException.class, () -> pattern(null, Arrays.asList("*x")));
    }
}
