/*
 * Stand-in for the maker's platform audit logger factory, which cannot be had.
 */
package com.zallador.platform.audit;

public final class AuditLoggerFactory {

    private AuditLoggerFactory() {
    }

    public static AuditLogger getAuditLogger(String component) {
        return new AuditLogger(component);
    }
}
