/*
 * Stand-in for the maker's platform audit context, which cannot be had: the values of the calling
 * thread that AuditLogger adds to its records.
 */
package com.zallador.platform.audit.util;

import java.util.Map;
import java.util.TreeMap;

public final class AuditMDC {

    private static final ThreadLocal<Map<String, String>> CONTEXT = ThreadLocal.withInitial(TreeMap::new);

    private AuditMDC() {
    }

    public static void put(String key, String value) {
        CONTEXT.get().put(key, value);
    }

    public static Map<String, String> getContext() {
        return CONTEXT.get();
    }
}
