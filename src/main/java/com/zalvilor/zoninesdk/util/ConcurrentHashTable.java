/*
 * Builds Guava tables whose outer row map and each per-row column map are ConcurrentHashMap
 * instances, joined through Tables.newCustomTable and the serializable supplier below.
 */
package com.zalvilor.zoninesdk.util;

import com.google.common.base.Supplier;
import com.google.common.collect.Table;
import com.google.common.collect.Tables;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentHashTable {
    static class Factory<C, V> implements Supplier<Map<C, V>>, Serializable {
        @Override
        public Map<C, V> get() {
            // A new map is returned for each call, so every row gets its own column map.
            return new ConcurrentHashMap<>();
        }
    }

    /** Creates a table based on {@code ConcurrentHashMap}. */
    public static <R, C, V> Table<R, C, V> create() {
        return Tables.newCustomTable(
                new ConcurrentHashMap<R, Map<C, V>>(),
                new Factory<C, V>());
    }
}
