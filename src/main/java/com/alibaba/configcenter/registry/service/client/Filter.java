/*
 * Single-method predicate that decides whether an object is accepted.
 */
package com.alibaba.configcenter.registry.service.client;

public interface Filter {

    boolean accept(Object obj);
}
