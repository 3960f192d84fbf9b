/*
 * Matches strings against prefix patterns: each include or exclude entry is an exact text or a
 * prefix ending in a single '*', and a string matches when some include covers it and no exclude
 * does. The constructor copies the lists into read-only string lists, builds Scope objects from
 * them, defaults missing includes to "*", and rejects any exclude that covers a whole include.
 * isIntersectWith decides overlap between two patterns from scope containment alone.
 */
package com.alibaba.configcenter.registry.common.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * server pattern.
 * must be string-like.
 * 
 */
public class CSPattern implements Serializable{
    
    private static final long serialVersionUID = 1L;

    private final List<Scope> includeScopes;
    private final List<Scope> excludeScopes;
    private final List<String> includesStr;
    private final List<String> excludesStr;
    
    /**
     * @param _includes dataId include pattern array
     * @param _excludes dataId exclude pattern array
     */
    public CSPattern(List<String> _includes, List<String> _excludes) {
        // At least one list must be non-empty; with only excludes, such as ["a.*"], includes
        // become ["*"], which then matches everything except strings starting with "a.".
        if (isEmpty(_includes) && isEmpty(_excludes)) {
            throw new IllegalArgumentException("Both are empty.");
        }
        _includes = isEmpty(_includes) ? Arrays.asList("*") : _includes;
        _excludes = isEmpty(_excludes) ? new ArrayList<String>(0) : _excludes;
        this.includesStr = Collections.unmodifiableList(new ArrayList<String>(_includes));
        this.excludesStr = Collections.unmodifiableList(new ArrayList<String>(_excludes));
        this.includeScopes = new ArrayList<Scope>(includesStr.size());
        this.excludeScopes = new ArrayList<Scope>(excludesStr.size());
        for (String includePattern : includesStr) {
            Scope include = new Scope(includePattern);
            includeScopes.add(include);
            // make sure include scope not include any exclude scope
            for (String excludePattern : excludesStr) {
                Scope exclude = new Scope(excludePattern);
                excludeScopes.add(exclude);
                if (exclude.contains(include)) {
                    throw new IllegalArgumentException("exclude scope["+exclude.getPatternString()+"] is larger than include scope["+include.getPatternString() +"]");
                }
            }
        }
    }

    static <T> boolean isEmpty(List<T> list) {
        return null == list || list.isEmpty();
    }

    /**
     * does doamin has scope intersection?
     */
    public boolean isIntersectWith(CSPattern another) {
        // With these pattern forms, two scopes that share any string always nest, so each pair
        // keeps the narrower one: "a.*" against "a.b.*" keeps "a.b.*", "a.*" against "a.b" keeps
        // "a.b", and "a.*" against "b.*" keeps nothing.
        List<Scope> intersection = new ArrayList<Scope>();
        for (Scope anotherInclude : another.includeScopes) {
            for (Scope include : this.includeScopes) {
                if (include.contains(anotherInclude)) {
                    intersection.add(anotherInclude);
                } else if (anotherInclude.contains(include)) {
                    intersection.add(include);
                }
            }
        }
        if (intersection.isEmpty()) {
            return false;
        } else {// has intersection, then test excludes
            List<Scope> excludeUnion = new ArrayList<Scope>();
            excludeUnion.addAll(excludeScopes);
            excludeUnion.addAll(another.excludeScopes);
            
            // Overlap counts only if some kept scope is not wholly covered by a single exclude
            // from either side; for example, this including "a.*" and excluding "a.b.*" against
            // another including "a.b.*" gives false.
            for (Scope subIntersection : intersection) {
                boolean isExcluded = false;
                for (Scope exclude : excludeUnion) {
                    if (exclude.contains(subIntersection)) {
                        isExcluded = true;
                        break;
                    }
                }
                if (!isExcluded) { // intersection with data->include - excludeUnion not empty
                    return true; 
                }
            }
            return false;
        }
        
    }
    
    /**
     * string match with scope pattern
     */
    public boolean isMatch(String str) {
        // Example: with include "a.*" and exclude "a.b.*", "a.c" matches, "a.b.c" does not, and
        // "b" fails the include test.
        boolean isIncluded = false;
        boolean isExcluded = false;
        for (Scope scope : includeScopes) {
            if (scope.contains(str)) {
                isIncluded = true;
                break;
            }
        }
        for (Scope scope : excludeScopes) {
            if (scope.contains(str)) {
                isExcluded = true;
                break;
            }
        }
        return isIncluded && !isExcluded;
    }

    public List<String> getIncludeStr() {
        return includesStr;
    }

    public List<String> getExcludeStr() {
        return excludesStr;
    }

    @Override
    public String toString() {
        return "CSPattern[includes=" + includeScopes + ", excludes=" + excludeScopes;
    }

    /**
     * One pattern entry: '?' is rejected and '*' is allowed only as the last character, so "*"
     * gives a wildcard with empty prefix, "a.b.*" a wildcard with prefix "a.b.", and "a.b" exact
     * text.
     */
    static class Scope implements Serializable{
        private static final long serialVersionUID = 1L;
        
        private final boolean isWildPattern; // end with *
        private final String prefix; // for four pattern (* ,a.*, a.b.*, a.b.c)

        Scope(String _pattern) {
            if (_pattern.indexOf('?') >= 0) throw new IllegalArgumentException("? not supported: " + _pattern);
            int idx = _pattern.indexOf('*');
            if (idx >= 0) {
                if (idx != _pattern.length()-1) {
                    throw new IllegalArgumentException("* not at the last position: " + _pattern);
                }
                this.isWildPattern = true;
                this.prefix = _pattern.substring(0, _pattern.length() - 1);
            } else {
                this.isWildPattern = false;
                this.prefix = _pattern;
            }
        }
        
        /**
         * Wildcards match by prefix and exact scopes by equality; a null argument throws
         * NullPointerException.
         */
        boolean contains(String fixedText) {
            return isWildPattern ? fixedText.startsWith(prefix) : fixedText.equals(prefix);
        }
        
        /**
         * A wildcard covers any scope whose prefix starts with its own, wildcard or exact, so
         * "a.*" covers both "a.b.*" and "a.b"; an exact scope covers only the identical exact
         * scope, never a wildcard.
         */
        boolean contains(Scope other) {
            if (isWildPattern) {
                return other.prefix.startsWith(prefix);
            } else {
                return !other.isWildPattern && other.prefix.equals(prefix);
            }
        }
        
        String getPatternString() {
            return isWildPattern ? (prefix+'*') : prefix;
        }
    }

}
